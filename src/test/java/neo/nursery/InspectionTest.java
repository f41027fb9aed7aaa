/*
 * Builds a bus, then reads and changes a live component's properties and writes the events
 * recorded while a component was built. It also dumps the whole configuration and gives a child
 * bus its own display name and identifier. The /Many container, with 120 item keys, overflows the
 * event record.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;

/**
 * Job 8: inspecting a bus and changing its components while it runs.
 */
class InspectionTest {

	@Test
	void inspectsAndChangesComponents() throws Exception {
		Properties many = props("$class=" + Container.class.getName());
		// 120 entries produce more than the 100 events the record keeps.
		for (int i = 0; i < 120; i++) {
			many.setProperty("item.k" + i, "v");
		}
		MemoryConfigurator configurator = memory("/Named", props("$class=" + BusLookupTest.Plain.class.getName(), "name=first"), "/Many", many);
		Bus bus = BusFactory.createBus(configurator);
		BusLookupTest.Plain named = (BusLookupTest.Plain) bus.lookup("/Named");

		Bus.Property name = bus.getProperties("/Named").stream().filter(p -> p.getName().equals("name")).findFirst().get();
		assertEquals(String.class, name.getPropertyType());
		assertEquals("first", name.getValue());
		// Setting through the Property handle and through bus.setProperty both reach the live
		// component's setter.
		name.setValue("second");
		assertEquals("second", named.getName());
		bus.setProperty("/Named", "name", "third");
		assertEquals("third", named.getName());

		StringWriter record = new StringWriter();
		bus.writeConfigurationFor("/Named", record);
		assertTrue(record.toString().startsWith("<ul><li class=\"CONFIGURATION_READ\">"), record.toString());
		assertTrue(record.toString().contains("<li class=\"COMPONENT_CREATED\"><span class=\"component\">/Named</span></li>"));
		bus.lookup("/Many");
		StringWriter capped = new StringWriter();
		bus.writeConfigurationFor("/Many", capped);
		// 100 kept events plus one closing IGNORED_OPERATION entry give 101 list items.
		assertEquals(101, StringUtils.countMatches(capped.toString(), "<li "));
		assertTrue(capped.toString().endsWith("<li class=\"IGNORED_OPERATION\"><span class=\"message\">Only 100 events recorded; some additional events ignored.</span></li></ul>"));

		StringWriter configuration = new StringWriter();
		bus.writeConfiguration(configuration);
		// The dump matches the configurator's own toString output.
		assertEquals(configurator.toString(), configuration.toString());

		// Created with the first bus as its parent and with a display name, which the root bus
		// does not have.
		Bus child = BusFactory.createBus(configurator, bus, null, "child");
		assertEquals("child", child.getDisplayName());
		assertNull(bus.getDisplayName());
		assertNotEquals(bus.getIdentifier(), child.getIdentifier());
	}
}
