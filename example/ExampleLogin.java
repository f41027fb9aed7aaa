import java.security.Principal;

import javax.security.auth.login.LoginContext;

import neo.nursery.GlobalBus;

/**
 * Boots the global bus, which installs the JAAS configuration, then logs in through it.
 */
public class ExampleLogin {

	public static void main(String[] pArgs) throws Exception {
		// The lookup is made only for its side effect: booting the bus installs the JAAS
		// configuration that the login below reads.
		GlobalBus.getGlobalBus();
		LoginContext context = new LoginContext("Example");
		context.login();
		for (Principal principal : context.getSubject().getPrincipals()) {
			System.out.println(principal.getClass().getSimpleName() + ": " + principal.getName());
		}
		context.logout();
	}
}
