/*
 * Creates the LoginModule that NurseryLoginModule delegates to; it is called once per initialize.
 */
package neo.nursery.auth;

import javax.security.auth.spi.LoginModule;

public interface LoginModuleFactory {

    LoginModule createLoginModule();

}
