package neo.nursery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Simple container component.
 */
public class Container {

    /** Category to use for logging in this class. */
    public static final Category LOGGER = Category.getInstance(Initial.class);

    /**
     * Keyed by item name; adding an existing name replaces the earlier item.
     */
    private Map items;

    /**
     * Default constructor.
     */
    public Container() {
        items = new HashMap();
    }

    /**
     * Setter method for items.
     * 
     * @param name
     *            the name of the item.
     * @param item
     *            the item.
     */
    public void addItem(String name, Object item) {
        LOGGER.info("Container component successfully loaded item '" + name + "'.");
        items.put(name, item);
    }

    /**
     * Getter method for the loaded items.
     * 
     * @param name
     *            the name of the item to fetch.
     * @return the item fetched from the internal hashmap.
     */
    public Object getItem(String name) {
        return items.get(name);
    }

    /**
     * Getter method for the loaded items names.
     * 
     * @return the list of item names fetched from the internal hashmap.
     */
    public Set getItemNames() {
        // Read-only view backed by the map, so later additions show up in it.
        return Collections.unmodifiableSet(items.keySet());
    }

	/**
	 * @return The size of the items map.
	 */
	public int getSize() {
		return items.size();
	}

	/**
	 * @return The size of the named item map and the set of item names.
	 */
	public String toString() {
		return this.getClass().getName() + " of " + getSize() + " items: " + getItemNames();
	}
}
