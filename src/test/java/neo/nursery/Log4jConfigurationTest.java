/*
 * Checks that initialize reads the file named by the log4j.configuration system property and
 * applies both levels in it: INFO for the root logger and TRACE for the configured category.
 */
package neo.nursery;

import static neo.nursery.TestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 10: the log4j.configuration property naming a file.
 */
class Log4jConfigurationTest {

	@TempDir
	File mDir;

	@Test
	void initializesFromTheConfiguredFile() throws Exception {
		File file = write(new File(mDir, "configured.properties"), "log4j.rootCategory=INFO", "log4j.category.configured=TRACE");
		// Must be set before initialize runs, and it stays set for the rest of the JVM.
		System.setProperty("log4j.configuration", file.getAbsolutePath());
		Log4j.initialize();

		assertEquals(Level.TRACE, Logger.getLogger("configured").getLevel());
		assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
	}
}
