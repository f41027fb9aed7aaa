/*
 * Sets the noinit system property to true, then checks that neither initialize nor initializeClean
 * swaps in the CachingLoggerRepository.
 */
package neo.nursery;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.log4j.LogManager;
import org.junit.jupiter.api.Test;

/**
 * Job 10: com.drasatia.log4j.noinit leaves log4j as it was.
 */
class Log4jNoInitTest {

	@Test
	void noinitTurnsInitializationOff() {
		System.setProperty("com.drasatia.log4j.noinit", "true");
		Log4j.initialize();
		Log4j.initializeClean();

		assertFalse(LogManager.getLoggerRepository() instanceof CachingLoggerRepository);
	}
}
