package de.calbezo.cms.shib_idp.auth;

import org.opensaml.messaging.context.BaseContext;

/**
 * Carries the one-time password from {@link ExtractOneTimePasswordFromForm} to
 * {@link VerifyOneTimePasswordAgainstHUIAM}.
 */
public class OneTimePasswordContext extends BaseContext {

    /** The one-time password, or null while none is extracted. */
    private String oneTimePassword;

    public String getOneTimePassword() {
        return oneTimePassword;
    }

    public void setOneTimePassword(final String oneTimePassword) {
        this.oneTimePassword = oneTimePassword;
    }
}
