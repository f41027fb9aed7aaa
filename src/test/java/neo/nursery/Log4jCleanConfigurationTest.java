/*
 * Checks that initializeClean, with the log4j.configuration system property naming a file, takes
 * the root level from that file: the file sets WARN and the test expects WARN rather than FATAL.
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
 * Job 10: initializeClean with the log4j.configuration property naming a file.
 */
class Log4jCleanConfigurationTest {

	@TempDir
	File mDir;

	@Test
	void cleanInitializationReadsTheConfiguredFile() throws Exception {
		File file = write(new File(mDir, "configured.properties"), "log4j.rootCategory=WARN");
		// Set before initializing so that initializeClean can read it; it stays set for the rest
		// of the JVM.
		System.setProperty("log4j.configuration", file.getAbsolutePath());
		Log4j.initializeClean();

		assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
	}
}
