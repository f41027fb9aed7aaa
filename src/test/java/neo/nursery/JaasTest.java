/*
 * Runs JAAS logins through the global bus, which installs its /Jaas component as the JVM's
 * Configuration. Each login name maps to an entry component whose builder names a
 * LoginModuleFactory path. The modules those factories create record each lifecycle call in
 * EVENTS, so the test can check their order. The second test installs its own Configuration first,
 * expects the bus's one to answer from it before using its own entries, and expects clear failures
 * for a missing or blank factory path.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static org.junit.jupiter.api.Assertions.*;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import neo.nursery.auth.LoginModuleFactory;
import neo.nursery.auth.NurseryLoginModule;

import org.junit.jupiter.api.Test;

/**
 * Job 9: JAAS login through the global bus.
 */
class JaasTest {

	/**
	 * Shared by every module the factories create, and static because the bus builds the
	 * factories; the exact list asserted in the first test assumes nothing else added to it.
	 */
	static final List<String> EVENTS = new ArrayList<String>();

	/**
	 * With deny=true every module it creates refuses login, so JAAS calls abort instead of commit.
	 */
	public static class Factory implements LoginModuleFactory {
		private boolean mDeny;

		public void setDeny(boolean pDeny) {
			mDeny = pDeny;
		}

		public LoginModule createLoginModule() {
			return new LoginModule() {
				private Subject mSubject;
				// One principal per module, so logout removes exactly what commit added.
				private final Principal mPrincipal = () -> "tester";

				public void initialize(Subject pSubject, CallbackHandler pHandler, Map<String, ?> pState, Map<String, ?> pOptions) {
					mSubject = pSubject;
					// The path option carries the factory's component path, as the asserted event
					// strings show.
					EVENTS.add("initialize " + pOptions.get("path"));
				}

				public boolean login() throws LoginException {
					EVENTS.add("login");
					if (mDeny) {
						throw new FailedLoginException("denied");
					}
					return true;
				}

				public boolean commit() {
					EVENTS.add("commit");
					// Returns whether the principal set changed.
					return mSubject.getPrincipals().add(mPrincipal);
				}

				public boolean abort() {
					EVENTS.add("abort");
					return true;
				}

				public boolean logout() {
					EVENTS.add("logout");
					return mSubject.getPrincipals().remove(mPrincipal);
				}
			};
		}
	}

	/**
	 * The builder turns a control flag and a factory path into a login configuration entry.
	 */
	private static final String BUILDER = "$class=" + NurseryLoginModule.NurseryLoginModuleConfigurationBuilder.class.getName();

	private static MemoryConfigurator configuration() {
		// Deny and Missing have the same flag as Test but point at a refusing factory and at a
		// path with no component; /BlankEntry holds only a space for its path and is not listed
		// under /Jaas.
		return memory(
			"/Jaas", props("$class=neo.nursery.auth.JaasConfiguration", "configuration.Test=/Entry",
				"configuration.Deny=/DenyEntry", "configuration.Missing=/MissingEntry"),
			"/Entry", props(BUILDER, "loginModuleControlFlag=REQUIRED", "loginModuleFactoryPath=/Factory"),
			"/DenyEntry", props(BUILDER, "loginModuleControlFlag=REQUIRED", "loginModuleFactoryPath=/DenyFactory"),
			"/MissingEntry", props(BUILDER, "loginModuleControlFlag=REQUIRED", "loginModuleFactoryPath=/NoFactory"),
			"/BlankEntry", props(BUILDER, "loginModuleControlFlag=REQUIRED", "loginModuleFactoryPath= "),
			"/Factory", props("$class=" + Factory.class.getName()),
			"/DenyFactory", props("$class=" + Factory.class.getName(), "deny=true"));
	}

	@Test
	void logsInThroughTheBus() throws Exception {
		Configuration previous = Configuration.getConfiguration();
		GlobalBus.createTestBus(configuration());
		// Creating the test bus installs /Jaas as the JVM-wide Configuration.
		assertSame(GlobalBus.lookup("/Jaas"), Configuration.getConfiguration());

		LoginContext context = new LoginContext("Test");
		context.login();
		assertEquals(List.of("tester"), context.getSubject().getPrincipals().stream().map(Principal::getName).toList());
		context.logout();
		assertTrue(context.getSubject().getPrincipals().isEmpty());
		assertThrows(LoginException.class, () -> new LoginContext("Deny").login());
		// The successful login runs initialize, login, commit and later logout; the denied one
		// stops at abort after login fails.
		assertEquals(List.of("initialize /Factory", "login", "commit", "logout", "initialize /DenyFactory", "login", "abort"), EVENTS);

		BusFactory.destroyBus();
		// Destroying the bus puts back the Configuration that was in place before it.
		assertSame(previous, Configuration.getConfiguration());
	}

	@Test
	void wrappedConfigurationFirstAndClearFailures() throws Exception {
		Configuration previous = Configuration.getConfiguration();
		// An entry that only the outside Configuration knows, under the name Test.
		AppConfigurationEntry wrapped = new AppConfigurationEntry("Wrapped", AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, Map.of());
		Configuration.setConfiguration(new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String pName) {
				return "Test".equals(pName) ? new AppConfigurationEntry[] {wrapped} : null;
			}
		});
		GlobalBus.createTestBus(configuration());
		Configuration jaas = (Configuration) GlobalBus.lookup("/Jaas");

		// For Test the outside entry comes back; for Deny, which the outside Configuration does
		// not know, the bus builds an entry for NurseryLoginModule.
		assertSame(wrapped, jaas.getAppConfigurationEntry("Test")[0]);
		AppConfigurationEntry entry = jaas.getAppConfigurationEntry("Deny")[0];
		assertEquals(NurseryLoginModule.class.getName(), entry.getLoginModuleName());
		assertEquals(AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, entry.getControlFlag());
		// A name that neither Configuration knows gives null.
		assertNull(jaas.getAppConfigurationEntry("Unknown"));

		// The missing factory surfaces as a LoginException whose message names the type and the
		// path.
		LoginException e = assertThrows(LoginException.class, () -> new LoginContext("Missing").login());
		assertTrue(e.getMessage().contains("Missing nursery component of type LoginModuleFactory at /NoFactory"), e.getMessage());
		// A blank factory path marks the entry component as failed instead of making its lookup
		// throw.
		assertTrue(((AbstractNurseryService) GlobalBus.lookup("/BlankEntry")).isServiceFailed());
		BusFactory.destroyBus();
		// The custom Configuration was installed after previous was saved, so previous is put back
		// by hand.
		Configuration.setConfiguration(previous);
	}
}
