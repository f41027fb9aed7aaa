/*
 * A JAAS login module, created by JAAS from its class name, that forwards every call to a module
 * made by a factory looked up on the GlobalBus. The lookup uses the path given in the "path"
 * option. The nested builder produces configuration entries naming this class with that option,
 * and JaasConfiguration hands them out. The chain runs from builder to entry, then JAAS creates
 * this class, initialize resolves the factory, and login, commit, abort and logout delegate.
 * initialize must run first, since mWrapped is set only there.
 */
package neo.nursery.auth;

import com.drasatia.nursery.Inject;

import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import neo.nursery.AbstractNurseryService;
import neo.nursery.BusException;
import neo.nursery.GlobalBus;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class NurseryLoginModule implements LoginModule {

    private LoginModule mWrapped;

    @Override
    public void initialize(Subject pSubject, CallbackHandler pCallbackHandler, Map<String, ?> pSharedState, Map<String, ?> pOptions) {
        // "path" is the option key the nested builder writes. If it is absent, Validate.notNull
        // throws IllegalArgumentException.
        Object path = pOptions.get("path");
        Validate.notNull(path);
        try {
            // Only BusException is turned into IllegalStateException. A bus object of another type
            // surfaces as ClassCastException.
            LoginModuleFactory factory = (LoginModuleFactory) GlobalBus.lookup(path.toString());
            mWrapped = factory.createLoginModule();
        } catch (BusException e) {
            throw new IllegalStateException(String.format("Missing nursery component of type LoginModuleFactory at %s", path), e);
        }
        // The delegate receives the same options map, including the "path" entry.
        mWrapped.initialize(pSubject, pCallbackHandler, pSharedState, pOptions);
    }

    @Override
    public boolean login() throws LoginException {
        return mWrapped.login();
    }

    @Override
    public boolean commit() throws LoginException {
        return mWrapped.commit();
    }

    @Override
    public boolean abort() throws LoginException {
        return mWrapped.abort();
    }

    @Override
    public boolean logout() throws LoginException {
        return mWrapped.logout();
    }

    /**
     * Injected with a control flag and a factory path. startService rejects a null flag or a blank
     * path before entries are built from them.
     */
    public static class NurseryLoginModuleConfigurationBuilder extends AbstractNurseryService implements JaasConfiguration.AppConfigurationEntryBuilder {

        @Inject
        private AppConfigurationEntry.LoginModuleControlFlag mLoginModuleControlFlag;
        @Inject
        private String mLoginModuleFactoryPath;

        @Override
        protected void startService() throws Exception {
            validateNotNull(mLoginModuleControlFlag, "Control flag may not be null");
            validateIsTrue(StringUtils.isNotBlank(mLoginModuleFactoryPath), "Login module factory Path may not be null");
        }

        @Override
        protected void stopService() throws Exception {
        }

        @Override
        public AppConfigurationEntry build() {
            // Every call creates a new entry whose only option is "path", read back by initialize
            // above.
            return new AppConfigurationEntry(NurseryLoginModule.class.getName(), mLoginModuleControlFlag, Collections.singletonMap("path", mLoginModuleFactoryPath));
        }
    }

}
