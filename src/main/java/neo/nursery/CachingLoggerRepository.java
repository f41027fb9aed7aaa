/*
 * Wraps a log4j LoggerRepository so that repeated getLogger calls for the same name are answered
 * from a ConcurrentHashMap instead of the wrapped repository. Every other operation is forwarded
 * unchanged. shutdown and resetConfiguration also empty the cache, so later lookups reach the
 * wrapped repository again.
 */
package neo.nursery;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.HierarchyEventListener;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.log4j.spi.LoggerRepository;

/**
 * A {@link LoggerRepository} that caches loggers by name and delegates
 * everything else to the wrapped repository.
 */
class CachingLoggerRepository implements LoggerRepository {
    private LoggerRepository mWrapped;
    /**
     * Loggers are keyed by name only, and both getLogger overloads share this map, so a logger
     * first obtained with one factory is returned for the same name whatever factory is passed
     * later.
     */
    private ConcurrentHashMap<String, Logger> mCache;

    CachingLoggerRepository(LoggerRepository pWrapped) {
        mWrapped = pWrapped;
        mCache = new ConcurrentHashMap<String, Logger>();
    }

    @Override
    public void addHierarchyEventListener(HierarchyEventListener pHierarchyEventListener) {
        mWrapped.addHierarchyEventListener(pHierarchyEventListener);
    }

    @Override
    public boolean isDisabled(int pLevel) {
        return mWrapped.isDisabled(pLevel);
    }

    @Override
    public void setThreshold(Level pLevel) {
        mWrapped.setThreshold(pLevel);
    }

    @Override
    public void setThreshold(String pThreshold) {
        mWrapped.setThreshold(pThreshold);
    }

    @Override
    public void emitNoAppenderWarning(Category pCategory) {
        mWrapped.emitNoAppenderWarning(pCategory);
    }

    @Override
    public Level getThreshold() {
        return mWrapped.getThreshold();
    }

    @Override
    public Logger getLogger(String pName) {
        // On a cache miss the wrapped repository is asked and its logger is stored under the name,
        // so the next call for that name skips the wrapped repository.
        Logger logger = mCache.get(pName);
        if (logger == null) {
            logger = mWrapped.getLogger(pName);
            mCache.put(pName, logger);
        }
        return logger;
    }

    @Override
    public Logger getLogger(String pName, LoggerFactory pLoggerFactory) {
        Logger logger = mCache.get(pName);
        if (logger == null) {
            logger = mWrapped.getLogger(pName, pLoggerFactory);
            mCache.put(pName, logger);
        }
        return logger;
    }

    @Override
    public Logger getRootLogger() {
        return mWrapped.getRootLogger();
    }

    @Override
    public Logger exists(String pName) {
        // exists bypasses the cache and reports only what the wrapped repository knows.
        return mWrapped.exists(pName);
    }

    @Override
    public void shutdown() {
        // The cache is emptied before the wrapped repository shuts down, so no logger stays cached
        // in this map afterwards.
        mCache.clear();
        mWrapped.shutdown();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumeration getCurrentLoggers() {
        return mWrapped.getCurrentLoggers();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumeration getCurrentCategories() {
        return mWrapped.getCurrentCategories();
    }

    @Override
    public void fireAddAppenderEvent(Category pCategory, Appender pAppender) {
        mWrapped.fireAddAppenderEvent(pCategory, pAppender);
    }

    @Override
    public void resetConfiguration() {
        // After a reset the cache is cleared, so later getLogger calls fetch their loggers from
        // the reset repository.
        mWrapped.resetConfiguration();
        mCache.clear();
    }
}
