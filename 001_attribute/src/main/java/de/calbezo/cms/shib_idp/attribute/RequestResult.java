package de.calbezo.cms.shib_idp.attribute;

import java.util.List;

/**
 * Class to collect all experienced Attributes of WebService request
 *
 */
public class RequestResult {

	/**
	 * Holds one affiliation, taken from the OKZ and name children of an affiliation element. Its
	 * fields are public and mutable.
	 */
	public static class Affiliation {

		public String OKZ;
		public String name;

		public Affiliation(String okz, String name) {
			this.OKZ = okz;
			this.name = name;
		}
	}

	/**
	 * Holds the ns, key and value children of one personalUniqueCode element. Its fields are
	 * public and mutable.
	 */
	public static class PersonalUniqueCode {

		public String ns;
		public String key;
		public String value;

		public PersonalUniqueCode(String ns, String key, String value) {
			this.ns = ns;
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * All fields start null. The parser in RequestUtils sets every one, and it sets lists to empty
	 * rather than null when no matching element exists.
	 */
	private String displayName;
	private String cn;
	private String sn;
	private String givenName;
	private String dateOfBirth;
	private String uid;
	private String targetedId;
	private List<String> mail;
	private List<String> accountRole;
	private String organizationalNameLong;
	private String organizationalNameShort;
	private List<PersonalUniqueCode> personalUniqueCode;
	private List<Affiliation> affiliation;

	/**
	 * @return the accountRole
	 */
	public List<String> getAccountRole() {
		// Returns the stored list itself, so changes made by the caller show up in this result.
		return accountRole;
	}

	/**
	 * @return the affiliation
	 */
	public List<Affiliation> getAffiliation() {
		return affiliation;
	}

	/**
	 * @return the cn
	 */
	public String getCn() {
		return cn;
	}

	/**
	 * @return the dateOfBirth
	 */
	public String getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the givenName
	 */
	public String getGivenName() {
		return givenName;
	}

	/**
	 * @return the mail
	 */
	public List<String> getMail() {
		return mail;
	}

	/**
	 * @return the organizationalNameLong
	 */
	public String getOrganizationalNameLong() {
		return organizationalNameLong;
	}

	/**
	 * @return the organizationalNameShort
	 */
	public String getOrganizationalNameShort() {
		return organizationalNameShort;
	}

	/**
	 * @return the personalUniqueCode
	 */
	public List<PersonalUniqueCode> getPersonalUniqueCode() {
		return personalUniqueCode;
	}

	/**
	 * @return the sn
	 */
	public String getSn() {
		return sn;
	}

	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @return the targetedId
	 */
	public String getTargetedId() {
		return targetedId;
	}

	/**
	 * @param accountRole
	 *            the accountRole to set
	 */
	public void setAccountRole(List<String> accountRole) {
		this.accountRole = accountRole;
	}

	/**
	 * @param affiliation
	 *            the affiliation to set
	 */
	public void setAffiliation(List<Affiliation> affiliation) {
		this.affiliation = affiliation;
	}

	/**
	 * @param cn
	 *            the cn to set
	 */
	public void setCn(String cn) {
		this.cn = cn;
	}

	/**
	 * @param dateOfBirth
	 *            the dateOfBirth to set, "UNKNOWN" if null or empty
	 */
	public void setDateOfBirth(String dateOfBirth) {
		// Null and empty both become "UNKNOWN", so after this setter has run getDateOfBirth never
		// returns null or empty.
		if (dateOfBirth == null || dateOfBirth.isEmpty()) {
			this.dateOfBirth = "UNKNOWN";
		} else {
			this.dateOfBirth = dateOfBirth;
		}
	}

	/**
	 * @param displayName
	 *            the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @param givenName
	 *            the givenName to set
	 */
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	/**
	 * @param mail
	 *            the mail to set
	 */
	public void setMail(List<String> mail) {
		this.mail = mail;
	}

	/**
	 * @param organizationalNameLong
	 *            the organizationalNameLong to set
	 */
	public void setOrganizationalNameLong(String organizationalNameLong) {
		this.organizationalNameLong = organizationalNameLong;
	}

	/**
	 * @param organizationalNameShort
	 *            the organizationalNameShort to set
	 */
	public void setOrganizationalNameShort(String organizationalNameShort) {
		this.organizationalNameShort = organizationalNameShort;
	}

	/**
	 * @param personalUniqueCode
	 *            the personalUniqueCode to set
	 */
	public void setPersonalUniqueCode(
			List<PersonalUniqueCode> personalUniqueCode) {
		this.personalUniqueCode = personalUniqueCode;
	}

	/**
	 * @param sn
	 *            the sn to set
	 */
	public void setSn(String sn) {
		this.sn = sn;
	}

	/**
	 * @param uid
	 *            the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @param targetedId
	 *            the targetedId to set
	 */
	public void setTargetedId(String targetedId) {
		this.targetedId = targetedId;
	}

}
