import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.module.UnixLoginModule;

import neo.nursery.auth.LoginModuleFactory;

/**
 * The example's LoginModuleFactory: logs in as the user running the JVM.
 */
public class UnixLoginModuleFactory implements LoginModuleFactory {

	/**
	 * Returns a new module on every call.
	 */
	public LoginModule createLoginModule() {
		return new UnixLoginModule();
	}
}
