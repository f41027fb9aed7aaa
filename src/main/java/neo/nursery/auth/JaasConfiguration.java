/*
 * Installs itself as the JVM-wide JAAS Configuration while the service runs, keeping the
 * configuration that was installed before and putting it back on stop. Lookups ask that earlier
 * configuration first. Only when it has no entries for a name do they fall back to the builders
 * registered through addConfiguration, building fresh entries on every lookup. doStartService must
 * run before getAppConfigurationEntry, because mWrappedConfiguration stays null until then.
 */
package neo.nursery.auth;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import neo.nursery.NurseryService;

public class JaasConfiguration extends Configuration implements NurseryService {

    public interface AppConfigurationEntryBuilder {
        AppConfigurationEntry build();
    }

    /**
     * TreeMap keeps application names sorted. Registering the same name again replaces its earlier
     * builders.
     */
    private Map<String, AppConfigurationEntryBuilder[]> mConfigurationMap = new TreeMap<>();
    private Configuration mWrappedConfiguration;

    public void addConfiguration(String pName, AppConfigurationEntryBuilder[] pEntries) {
        mConfigurationMap.put(pName, pEntries);
    }

    public Map<String, AppConfigurationEntryBuilder[]> getConfigurationMap() {
        return Collections.unmodifiableMap(mConfigurationMap);
    }

    @Override
    public void doStartService() throws Exception {
        mWrappedConfiguration = Configuration.getConfiguration();
        Configuration.setConfiguration(this);
    }

    @Override
    public void doStopService() throws Exception {
        Configuration.setConfiguration(mWrappedConfiguration);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String pName) {
        // The earlier configuration takes precedence. If it returns one entry for "x", any
        // builders registered under "x" are ignored.
        AppConfigurationEntry[] entries = mWrappedConfiguration.getAppConfigurationEntry(pName);
        if (entries == null || entries.length == 0) {
            AppConfigurationEntryBuilder[] builders = mConfigurationMap.get(pName);
            if (builders != null) {
                entries = new AppConfigurationEntry[builders.length];
                for (int i = 0; i < builders.length; i++) {
                    entries[i] = builders[i].build();
                }
            }
        }
        // Yields null when the earlier configuration returns null and no builders exist. Yields
        // its empty array when it returned an empty one and no builders exist.
        return entries;
    }

}
