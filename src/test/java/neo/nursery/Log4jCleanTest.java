/*
 * Checks that after initializeClean the root logger stays at FATAL, even when a bus is built and a
 * container with a dangling reference is looked up.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static org.junit.jupiter.api.Assertions.*;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * Job 10: initializeClean leaves FATAL-only logging in force while buses are used.
 */
class Log4jCleanTest {

	@Test
	void cleanInitializationStaysInForce() throws Exception {
		Log4j.initializeClean();
		// The reference to /Missing gives the bus something to log while it builds the container.
		Bus bus = BusFactory.createBus(memory("/Container", props("$class=" + Container.class.getName(), "item.missing=/Missing")));
		bus.lookup("/Container");

		assertEquals(Level.FATAL, Logger.getRootLogger().getLevel());
	}
}
