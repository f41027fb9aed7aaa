package neo.nursery;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class caches every properties response coming from the
 * {@link #getPropertiesFor(String)} of a configurator and returns a
 * copy of the cached entry rather than invoking the configurator again.
 * 
 */
public class CachingConfigurator implements Configurator {
    private Configurator mNotCachedConfigurator;
    private ConcurrentHashMap<String, Properties> mCache;

    public CachingConfigurator(Configurator pNotCachedConfigurator) {
        mNotCachedConfigurator = pNotCachedConfigurator;
        mCache = new ConcurrentHashMap<String, Properties>();
    }

    @Override
    public Properties getPropertiesFor(String name) throws BusException {
        // On a miss two threads may both call the wrapped configurator; putIfAbsent keeps the
        // first result, so all callers see one cached entry.
        Properties config = mCache.get(name);
        if (config == null) {
            config = mNotCachedConfigurator.getPropertiesFor(name);
            mCache.putIfAbsent(name, config);
            config = mCache.get(name);
        }
        // A fresh copy is returned each time, so callers may change it without altering the cache.
        Properties toReturn = new Properties();
        toReturn.putAll(config);
        return toReturn;
    }
}
