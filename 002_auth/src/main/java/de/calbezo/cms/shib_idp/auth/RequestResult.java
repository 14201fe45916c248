package de.calbezo.cms.shib_idp.auth;

/**
 * Outcome of one web service call: a success flag plus the principal or the failure cause.
 */
public class RequestResult {

    private final boolean success;

    /**
     * Contains successful callee user principal or cause of exception, respectively.
     */
    private final String result;

    public RequestResult(final String success, final String result) {
        // Only "true", in any letter case, gives true. null and any other text give false.
        this.success = Boolean.parseBoolean(success);
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

}
