package neo.nursery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Holds component properties in memory, keyed by component name; a later add for the same name
 * replaces the earlier set.
 */
public class MemoryConfigurator implements Configurator, AcceptsBusEventAggregator {
  private Map components = new HashMap();
  private static final Category LOGGER =
    Category.getInstance(MemoryConfigurator.class);

  private BusEventAggregator mBusEventAggregator;

  /**
   * Gets the properties for a component from memory
   * 
   * @param name the name of the component
   * @return a Properties object
   */
  @Override
  public Properties getPropertiesFor(String name) throws BusException {
    // A copy is handed out, so callers may change it; an unknown component gets an empty one.
    Properties result = new Properties();
    if (components.containsKey(name)) {
      result.putAll((Properties) components.get(name));
    }
    // Text form of the properties, reported to the event aggregator
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      result.store(outputStream, "Memory Configuration");
    } catch (IOException e) {
    }

    if (mBusEventAggregator != null) {
      String textRepresentation = null;
      try {
        // Properties.store writes ISO 8859-1, so the bytes are decoded with the same encoding.
        textRepresentation = outputStream.toString("8859_1");
      } catch (UnsupportedEncodingException e) {
        // Every Java platform must support ISO 8859-1, so this is treated as a fatal error.
        throw new Error("ISO 8859-1 encoding not supported", e);
      }
      mBusEventAggregator.configurationRead(name, "In-memory representation", textRepresentation);
    }

    return result;
  }
  
  /**
   * Adds a set of properties for a certain component
   * 
   * @param componentName the name of the component 
   */
  public void add(String componentName, Properties props) {
    components.put(componentName, props);
  }

  public void add(String componentName, String name1, String property1) {
    Properties p = new Properties();
    p.put(name1, property1);
    add(componentName, p);
  }

  public void add(String componentName, String name1, String property1, String name2, String property2) {
    Properties p = new Properties();
    p.put(name1, property1);
    p.put(name2, property2);
    add(componentName, p);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("MemoryConfigurator: ");

    Set componentSet = components.entrySet();
    boolean first = true;
    for (Iterator iter = componentSet.iterator(); iter.hasNext();) {
      Map.Entry componentEntry = (Map.Entry) iter.next();
      if (first) {
        sb.append("(");
        first = false;
      } else {
        sb.append(", (");
      }
      sb.append(componentEntry.getKey());
      sb.append("=");
      sb.append(componentEntry.getValue());
      sb.append(")");
    }
    return sb.toString();
  }

  @Override
  public void setBusEventAggregator(BusEventAggregator pBusEventAggregator) {
    mBusEventAggregator = pBusEventAggregator;
  }

}
