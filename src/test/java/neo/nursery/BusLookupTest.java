/*
 * Builds buses from in-memory configurations and checks how a component path is resolved. The
 * first lookup builds and configures the component, and later lookups of a shared component return
 * that same object. Unknown, unbuildable and circular names fail. The nested classes give one
 * component for each construction route: a public no-argument constructor with a setter, a static
 * getInstance method, and a private constructor alone.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 1: component lookup.
 */
class BusLookupTest {

	/**
	 * Built through its public constructor; the name property reaches it through setName.
	 */
	public static class Plain {
		private String mName;

		public void setName(String pName) {
			mName = pName;
		}

		public String getName() {
			return mName;
		}
	}

	/**
	 * Has no public constructor; the test expects the bus to hand back INSTANCE, the object that
	 * getInstance returns.
	 */
	public static class Single {
		static final Single INSTANCE = new Single();

		private Single() {
		}

		public static Single getInstance() {
			return INSTANCE;
		}
	}

	/**
	 * Has only a private constructor, yet the test expects a lookup to yield an instance of it.
	 */
	public static class Hidden {
		private Hidden() {
		}
	}

	@Test
	void looksUpConfiguredComponents() throws Exception {
		Bus bus = BusFactory.createBus(memory("/a/Plain", props("$class=" + Plain.class.getName(), "name=plain")));

		Plain plain = (Plain) bus.lookup("/a/Plain");
		assertEquals("plain", plain.getName());
		// A second lookup must return the very same object, so a default component is kept after
		// its first build.
		assertSame(plain, bus.lookup("/a/Plain"));
		assertTrue(bus.isAvailable("/a/Plain"));
		assertEquals("/a/Plain", bus.getComponentNameFor(plain));
		assertEquals(List.of("/a/Plain"), names(bus));

		// An unknown name makes lookup throw, while lookupSafe returns null and isAvailable
		// returns false; an object the bus never built has no component name.
		assertThrows(BusException.class, () -> bus.lookup("/Unknown"));
		assertNull(bus.lookupSafe("/Unknown"));
		assertFalse(bus.isAvailable("/Unknown"));
		assertNull(bus.getComponentNameFor(new Object()));
	}

	@Test
	void buildsThroughEachStrategyAndPolicy() throws Exception {
		Bus bus = BusFactory.createBus(memory(
			"/Single", props("$class=" + Single.class.getName()),
			"/Hidden", props("$class=" + Hidden.class.getName()),
			"/Proto", props("$class=" + Plain.class.getName(), "$policy=prototype"),
			"/NoClass", props("name=x"),
			"/BadClass", props("$class=no.such.Clazz")));

		assertSame(Single.INSTANCE, bus.lookup("/Single"));
		assertTrue(bus.lookup("/Hidden") instanceof Hidden);
		// The configurator's properties survive the first build, so a prototype is built again.
		Object first = bus.lookup("/Proto");
		assertNotSame(first, bus.lookup("/Proto"));
		// A prototype never counts as available, even after it has been built twice.
		assertFalse(bus.isAvailable("/Proto"));

		// A component without $class and one whose class cannot be loaded both fail with
		// BusException rather than yielding null.
		assertThrows(BusException.class, () -> bus.lookup("/NoClass"));
		assertThrows(BusException.class, () -> bus.lookup("/BadClass"));
	}

	@Test
	void circularReferenceIsRefused() {
		// Two aliases that point at each other, so resolving /A reaches /B and then /A again.
		Bus bus = BusFactory.createBus(memory("/A", props("$alias=/B"), "/B", props("$alias=/A")));

		// The loop surfaces as the RecursiveBusException subtype.
		assertThrows(RecursiveBusException.class, () -> bus.lookup("/A"));
	}

	/**
	 * Drains the bus's name iterator into a list so its contents can be compared with List.equals,
	 * in iteration order.
	 */
	static List<Object> names(Bus pBus) {
		List<Object> result = new ArrayList<Object>();
		pBus.getComponentNames().forEachRemaining(result::add);
		return result;
	}
}
