/*
 * Takes the username, password, one-time password and service provider entity ID from the command
 * line and feeds them through one ProfileRequestContext. The credentials go into a
 * UsernamePasswordContext. The principal from the password step is copied into the SubjectContext
 * for the one-time password check, and the one-time password itself arrives in a mock form post.
 * The run helper prints the outcome of each step and tells main whether to go on. After all steps
 * succeed, the resolved attributes are printed one per line, with one line for each affiliation
 * and each personal unique code.
 */
package de.calbezo.cms.shib_idp.example;

import de.calbezo.cms.shib_idp.attribute.RequestResult;
import de.calbezo.cms.shib_idp.attribute.ResolveAttributesAgainstHUIAM;
import de.calbezo.cms.shib_idp.auth.ExtractOneTimePasswordFromForm;
import de.calbezo.cms.shib_idp.auth.ValidateUsernamePasswordAgainstHUIAM;
import de.calbezo.cms.shib_idp.auth.VerifyOneTimePasswordAgainstHUIAM;

import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.context.SubjectContext;
import net.shibboleth.idp.authn.context.UsernamePasswordContext;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;

import org.opensaml.profile.action.ProfileAction;
import org.opensaml.profile.context.EventContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Does the IdP's part of a login with the plug-ins, which the IdP would otherwise do: password
 * login, one-time password from a form post and its check, then the user's attributes for a
 * service provider. It stops after the first step that ends with an event.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class LoginExample {

    // Not meant to be instantiated; only main is used.
    private LoginExample() {
    }

    public static void main(final String[] args) throws Exception {
        // Exactly four arguments are needed; anything else prints the usage line and exits with
        // status 2.
        if (args.length != 4) {
            System.err.println("usage: LoginExample username password one-time-password service-provider-entity-id");
            System.exit(2);
        }
        // Raw types, allowed by the class's SuppressWarnings, so one run helper can take every
        // action.
        final ProfileRequestContext profileRequestContext = new ProfileRequestContext();
        final AuthenticationContext authenticationContext =
                profileRequestContext.getSubcontext(AuthenticationContext.class, true);
        final UsernamePasswordContext credentials =
                authenticationContext.getSubcontext(UsernamePasswordContext.class, true);
        credentials.setUsername(args[0]);
        credentials.setPassword(args[1]);
        // A login that raised an event stops the program, and run has already printed that event.
        if (!run("password login", new ValidateUsernamePasswordAgainstHUIAM(), profileRequestContext)) {
            return;
        }

        // The IdP's canonicalization: the principal of the login becomes the subject's name.
        final String principal = principal(authenticationContext);
        profileRequestContext.getSubcontext(SubjectContext.class, true).setPrincipalName(principal);

        // A mock request stands in for the servlet form post, so no web container is needed.
        final MockHttpServletRequest form = new MockHttpServletRequest("POST", "/idp/Authn/otp");
        form.addParameter("j_otpassword", args[2]);
        final ExtractOneTimePasswordFromForm extract = new ExtractOneTimePasswordFromForm();
        extract.setHttpServletRequest(form);
        // The || stops at the first failed step, so the check only runs when the extraction raised
        // no event.
        if (!run("one-time password from the form", extract, profileRequestContext)
                || !run("one-time password check", new VerifyOneTimePasswordAgainstHUIAM(), profileRequestContext)) {
            return;
        }

        // Passes the principal returned by the service, not args[0]; any exception from resolve
        // ends main with that exception.
        final RequestResult attributes = new ResolveAttributesAgainstHUIAM().resolve(principal, args[3]);
        System.out.println("uid: " + attributes.getUid());
        System.out.println("displayName: " + attributes.getDisplayName());
        System.out.println("sn: " + attributes.getSn());
        System.out.println("cn: " + attributes.getCn());
        System.out.println("givenName: " + attributes.getGivenName());
        System.out.println("targetedId: " + attributes.getTargetedId());
        System.out.println("dateOfBirth: " + attributes.getDateOfBirth());
        System.out.println("organizationalNameLong: " + attributes.getOrganizationalNameLong());
        System.out.println("organizationalNameShort: " + attributes.getOrganizationalNameShort());
        // Lists print in List.toString form, such as "[a, b]".
        System.out.println("mail: " + attributes.getMail());
        System.out.println("accountRole: " + attributes.getAccountRole());
        for (RequestResult.Affiliation affiliation : attributes.getAffiliation()) {
            System.out.println("affiliation: OKZ " + affiliation.OKZ + ", name " + affiliation.name);
        }
        for (RequestResult.PersonalUniqueCode code : attributes.getPersonalUniqueCode()) {
            System.out.println("personalUniqueCode: ns " + code.ns + ", key " + code.key + ", value " + code.value);
        }
    }

    /** Runs one step and prints its event, else the principal of its authentication result. */
    private static boolean run(final String step, final ProfileAction action,
            final ProfileRequestContext profileRequestContext) {
        final AuthenticationContext authenticationContext =
                (AuthenticationContext) profileRequestContext.getSubcontext(AuthenticationContext.class);
        // Clearing the result first means a printed principal always comes from this step; a step
        // that sets no result prints "done".
        authenticationContext.setAuthenticationResult(null);
        action.execute(profileRequestContext);
        // The event context is never removed, but main stops at the first event, so a later step
        // never sees an earlier step's event.
        final EventContext event = (EventContext) profileRequestContext.getSubcontext(EventContext.class);
        if (event != null) {
            System.out.println(step + ": " + event.getEvent());
            return false;
        }
        System.out.println(step + ": "
                + (authenticationContext.getAuthenticationResult() == null ? "done" : principal(authenticationContext)));
        return true;
    }

    private static String principal(final AuthenticationContext authenticationContext) {
        // Only called after a step that set a result; it takes the name of the first
        // UsernamePrincipal of the result's subject.
        return authenticationContext.getAuthenticationResult().getSubject().getPrincipals(UsernamePrincipal.class)
                .iterator().next().getName();
    }
}
