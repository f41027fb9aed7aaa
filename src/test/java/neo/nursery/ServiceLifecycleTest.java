/*
 * Checks the service lifecycle on a bus built from five in-memory entries of one Service class,
 * whose start, idle-stop and stop hooks append to the shared EVENTS list. Each test clears EVENTS,
 * builds the bus, looks services up, destroys the bus and then compares the recorded list, so the
 * order of entries is the evidence for start and stop order.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.drasatia.nursery.Inject;

/**
 * Job 6: services started by the bus and stopped when it is destroyed, with GenericService's rules.
 */
class ServiceLifecycleTest {

	/**
	 * Static and shared by both tests and not synchronized, so each test clears it before building
	 * its bus.
	 */
	static final List<String> EVENTS = new ArrayList<String>();

	public static class Service extends AbstractNurseryService {
		@Inject String mName;
		@Inject String mMode;
		@Inject Object mOther;

		protected void startService() {
			// The test expects this IllegalStateException to leave the service idle, while the
			// IllegalArgumentException below leaves it failed.
			if ("idle".equals(mMode)) {
				throw new IllegalStateException("not now");
			}
			if ("invalid".equals(mMode)) {
				throw new IllegalArgumentException("no mode");
			}
			EVENTS.add("start " + mName);
		}

		protected void stopIdleService() {
			EVENTS.add("stopIdle " + mName);
		}

		protected void stopService() {
			EVENTS.add("stop " + mName);
		}
	}

	private static Bus bus() {
		// $class names the class to create; the other keys fill the @Inject fields, e.g.
		// name=first fills mName, and other=/First makes /Second refer to /First.
		String service = "$class=" + Service.class.getName();
		return BusFactory.createBus(memory(
			"/First", props(service, "name=first"),
			"/Second", props(service, "name=second", "other=/First"),
			"/Disabled", props(service, "name=disabled", "serviceEnabled=false"),
			"/Idle", props(service, "name=idle", "mode=idle"),
			"/Invalid", props(service, "name=invalid", "mode=invalid")));
	}

	@Test
	void startsAfterPropertiesAndStopsInReverseOrder() throws Exception {
		EVENTS.clear();
		Bus bus = bus();
		Service second = (Service) bus.lookup("/Second");
		Service disabled = (Service) bus.lookup("/Disabled");
		assertTrue(second.isServiceRunning());
		assertFalse(disabled.isServiceRunning());

		BusFactory.destroyBus(bus);
		// /Second refers to /First, so first starts before second and stops after it; this test
		// never looks up /Idle or /Invalid, and the list has no entries for them.
		assertEquals(List.of("start first", "start second", "stop second", "stop first"), EVENTS);
		assertTrue(second.isServiceStopped());
		// A second destroy and any lookup after destruction are both expected to throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> ((BusImpl) bus).destroy());
		assertThrows(IllegalStateException.class, () -> bus.lookup("/First"));
	}

	@Test
	void idleFailedAndRestartedServices() throws Exception {
		EVENTS.clear();
		Bus bus = bus();
		Service first = (Service) bus.lookup("/First");
		// Starting a running service throws; after an explicit stop it starts again, which adds a
		// second "start first".
		assertThrows(IllegalStateException.class, first::doStartService);
		first.doStopService();
		first.doStartService();
		assertTrue(first.isServiceRunning());

		Service idle = (Service) bus.lookup("/Idle");
		assertTrue(idle.isServiceIdle());
		Service invalid = (Service) bus.lookup("/Invalid");
		assertTrue(invalid.isServiceFailed());
		assertTrue(invalid.getServiceMessage().endsWith("java.lang.IllegalArgumentException: no mode"), invalid.getServiceMessage());

		BusFactory.destroyBus(bus);
		// The idle service gets stopIdle rather than stop on destroy, and it is recorded before
		// first's final stop.
		assertEquals(List.of("start first", "stop first", "start first", "stopIdle idle", "stop first"), EVENTS);
		assertTrue(idle.isServiceStopped());
	}
}
