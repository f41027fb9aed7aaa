/*
 * Boots the process-wide bus from the bootstrap configuration on the test class path, checks
 * lookups through GlobalBus's static methods, then destroys the bus and boots it again under a
 * named entry. A second test loads GlobalBus in a separate class loader that cannot see that
 * configuration, so its lookup has to fail.
 */
package neo.nursery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * Job 5: the global bus, booted from the test class path's bootstrap configuration.
 */
class GlobalBusTest {

	/**
	 * The counters are static because the bus, not the test, creates the instance; they carry over
	 * across both boots in the first test.
	 */
	public static class Started {
		static int sStarts;
		static int sStops;
		static boolean sOtherThreadWaited;

		public void doStartService() throws InterruptedException {
			sStarts++;
			// Another thread asking for the global bus waits until it is initialized.
			Thread other = new Thread(() -> GlobalBus.getComponentNameFor(this));
			other.setDaemon(true);
			other.start();
			other.join(500);
			sOtherThreadWaited = other.isAlive();
		}

		public void doStopService() {
			sStops++;
		}
	}

	@Test
	void bootsFromTheBootstrapConfiguration() throws Exception {
		GlobalBus.main(new String[0]);
		Initial initial = (Initial) GlobalBus.lookup("/Initial");
		assertSame(GlobalBus.lookup("/Started"), initial.getServices().get("started"));
		assertEquals(1, Started.sStarts);
		assertTrue(Started.sOtherThreadWaited);
		assertEquals("/Initial", GlobalBus.getComponentNameFor(initial));
		assertNull(GlobalBus.lookupSafe("/Missing"));
		// A test bus cannot be created while the global bus is running.
		assertThrows(BusException.class, () -> GlobalBus.createTestBus(new MemoryConfigurator()));

		// Destroying the bus stops each started service once.
		BusFactory.destroyBus();
		assertEquals(1, Started.sStops);

		// Booting with /Named starts Started again, and /Initial is not available in that
		// configuration.
		GlobalBus.main(new String[] {"/Named"});
		assertEquals(2, Started.sStarts);
		assertFalse(GlobalBus.getGlobalBus().isAvailable("/Initial"));
		BusFactory.destroyBus();
	}

	@Test
	void withoutBootstrapConfigurationLookupsFail() throws Exception {
		// Only the code locations of GlobalBus and its libraries, over the platform loader, so
		// test resources such as the bootstrap configuration stay out of sight.
		URL[] urls = {location(GlobalBus.class), location(Logger.class), location(StringUtils.class), location(IOUtils.class),
			location(nu.xom.Element.class)};
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Method lookup = loader.loadClass(GlobalBus.class.getName()).getMethod("lookup", String.class);
			// Reflection wraps the thrown exception, and its class is compared by name because it
			// was loaded by the other loader.
			InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> lookup.invoke(null, "/Initial"));
			assertEquals(BusException.class.getName(), e.getCause().getClass().getName());
		} finally {
			System.setErr(err);
		}
		// The failure is also reported on System.err, which was captured above.
		assertTrue(printed.toString().contains("Nursery is not initialized."), printed.toString());
	}

	private static URL location(Class<?> pClass) {
		return pClass.getProtectionDomain().getCodeSource().getLocation();
	}
}
