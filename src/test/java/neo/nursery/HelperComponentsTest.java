/*
 * Configures helper components from prefixed keys: the part after the prefix names an entry, and
 * the value is either plain text or a component path. The test checks that paths resolve to the
 * referenced components, that text stays text, and that entries come back sorted by name or
 * number.
 */
package neo.nursery;

import static neo.nursery.TestSupport.memory;
import static neo.nursery.TestSupport.props;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import neo.nursery.util.PropertiesMap;

import org.junit.jupiter.api.Test;

/**
 * Job 11: the helper components, configured from properties.
 */
class HelperComponentsTest {

	@Test
	void helpersCollectWhatTheirEntriesName() throws Exception {
		Bus bus = BusFactory.createBus(memory(
			"/Initial", props("$class=neo.nursery.Initial", "service.b=/Container", "service.a=/Map"),
			"/Container", props("$class=neo.nursery.Container", "item.ref=/Map", "item.text=plain"),
			"/Setter", props("$class=neo.nursery.SystemPropertySetter", "property.helper.test=set"),
			"/Map", props("$class=neo.nursery.util.PropertiesMap", "value.key=plain", "value.ref=/Setter"),
			"/Boot", props("$class=neo.nursery.Bootstrapper", "layer.2=/Second", "layer.1=/First"),
			"/First", props("$class=neo.nursery.MultipleConfigurator"),
			"/Second", props("$class=neo.nursery.MultipleConfigurator")));

		Initial initial = (Initial) bus.lookup("/Initial");
		// Configured as service.b before service.a, yet the names come back sorted.
		assertArrayEquals(new String[] {"a", "b"}, initial.getServiceNames());
		Container container = (Container) bus.lookup("/Container");
		// item.ref holds a path, so the item is the /Map component itself, while item.text keeps
		// its plain text.
		assertSame(bus.lookup("/Map"), container.getItem("ref"));
		assertEquals(Set.of("ref", "text"), container.getItemNames());
		assertEquals("plain", container.getItem("text"));
		// Building /Setter sets the system property helper.test from the property.helper.test key.
		bus.lookup("/Setter");
		assertEquals("set", System.getProperty("helper.test"));
		PropertiesMap map = (PropertiesMap) bus.lookup("/Map");
		assertEquals("plain", map.getValue("key"));
		assertSame(bus.lookup("/Setter"), map.getValue("ref"));
		// layer.2 is listed before layer.1, yet the layers come back in number order.
		assertEquals(List.of(bus.lookup("/First"), bus.lookup("/Second")), ((Bootstrapper) bus.lookup("/Boot")).getAllLayers());
	}
}
