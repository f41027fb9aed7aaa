/*
 * Checks that initialize with a class loader reads trace.properties from that loader, applies its
 * levels and installs a CachingLoggerRepository.
 */
package neo.nursery;

import static neo.nursery.TestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 10: log4j set up from a class loader's trace.properties, through the caching repository.
 */
class Log4jTest {

	@TempDir
	File mDir;

	@Test
	void initializesFromTheClassLoadersTraceProperties() throws Exception {
		write(new File(mDir, "trace.properties"), "log4j.rootCategory=WARN", "log4j.category.traced=DEBUG");
		// With a null parent only the temp folder is searched, so its trace.properties is the one
		// found; the call without a loader that follows must leave those levels in place.
		Log4j.initialize(new URLClassLoader(new URL[] {mDir.toURI().toURL()}, null));
		Log4j.initialize();

		assertEquals(Level.DEBUG, Logger.getLogger("traced").getLevel());
		assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
		assertTrue(LogManager.getLoggerRepository() instanceof CachingLoggerRepository);
		// The repository hands out the same logger object that Logger.getLogger returns.
		assertSame(Logger.getLogger("traced"), LogManager.getLoggerRepository().getLogger("traced"));
	}
}
