package neo.nursery;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Category;

/**
 * Simple bootstrapping component. Being placed in a container element in the
 * Bus context, components can add their name to it, and be part of the
 * initialization of them. The loading can be empty (contain no components).
 */
public class Initial {
	/**
	 * Category to use for logging in this class.
	 */
	public static final Category LOGGER = Category.getInstance(Initial.class);

	/**
	 * The initial services loaded by the bootstrapper component.
	 */
	private Map services;

	/**
	 * Constructor.
	 */
	public Initial() {
		// A TreeMap, so service names come out sorted; getServices casts to SortedMap and relies
		// on this.
		services = new TreeMap();

		// we want the BusImpl to follow the level of this LOGGER
		Category.getInstance(BusImpl.class).setPriority(LOGGER.getPriority());
	}

	/**
	 * Setter method for bootstrapping services.
	 * 
	 * @param name
	 *            the name of the service.
	 * @param service
	 *            the service.
	 */
	public void addService(String name, Object service) {
		LOGGER.info("Initial component successfully bootstrapped service '"
				+ name + "'.");
		services.put(name, service);
	}

	/**
	 * @return all service names as a String array.
	 */
	public String[] getServiceNames() {
		String[] strings = new String[services.size()];
		return (String[]) services.keySet().toArray(strings);
	}

	/**
	 * @return the services name to value mapping used to bootstrap the Nursery.
	 */
	public Map getServices() {
		return Collections.unmodifiableSortedMap((SortedMap) services);
	}
}
