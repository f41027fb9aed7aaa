package neo.nursery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Category;
import org.apache.log4j.lf5.util.StreamUtils;

/**
 * This class is for retrieving Java properties read by the 
 * {@link java.util.Properties#load(java.io.InputStream)} method
 * and uses a Depot to locate the properties file components.
 */
public class PropertyFileConfigurator implements DepotConfigurator, AcceptsBusEventAggregator {
  private Depot depot;
  /**
   * Assigned in the static block after logging is set up, so the logger uses that configuration.
   */
  private static final Category LOGGER;
  private BusEventAggregator mBusEventAggregator;

  static {
    Log4j.initialize();
    LOGGER = Category.getInstance(PropertyFileConfigurator.class);
  }
  
  /**
   * Creates a PropertyFileConfigurator
   */
  public PropertyFileConfigurator() {
  }
  
  /**
   * Creates a PropertyFileConfigurator around
   * a depot or a set of depots
   * @param depot the depot.
   * @exception NullPointerException if the parameter is null
   */
  public PropertyFileConfigurator(Depot depot) {
    if (depot == null)
      throw new NullPointerException("Depot cannot be null");
    this.depot = depot;
  }
  
  /**
   * Sets the depot
   * @param depot the new depot
   * @exception NullPointerException if you pass in a null value.
   */
  public void setDepot(Depot depot) {
    if (depot == null)
      throw new NullPointerException("Depot cannot be null");
    LOGGER.debug(depot);
    this.depot = depot;
    propagateBusEventAggregator();
  }

  /**
   * The aggregator only reaches a depot that accepts it; otherwise getPropertiesFor reports reads
   * itself.
   */
  private void propagateBusEventAggregator() {
    if ((mBusEventAggregator != null) && (depot instanceof AcceptsBusEventAggregator)) {
      ((AcceptsBusEventAggregator) depot).setBusEventAggregator(mBusEventAggregator);
    }
  }
  
  @Override
  public Depot getDepot() {
    return depot;
  }
  
  @Override
  public Properties getPropertiesFor(String name) throws BusException {
    Properties ret = new Properties();
    InputStream is = null;
    try {
      if (depot == null) {
        throw new BusException("A property file configurator has been " +
        "set up without a working depot.  Check your depot configuration " +
        "for errors.");
      }
      is = depot.getInputStreamFor(name, "properties");
      if (is == null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Component " + name + " did not exist");
        }
        return ret;
      }
      try {
        // Read into a byte array so the same content can be both parsed and reported as text.
        byte[] bytes = StreamUtils.getBytes(is);
        ret.load(new ByteArrayInputStream(bytes));
        // Depots that accept the aggregator report their own reads, so reporting here too would
        // duplicate the event.
        if ((mBusEventAggregator != null) && !(depot instanceof AcceptsBusEventAggregator)) {
          // Decoded as ISO 8859-1, the charset Properties.load reads the bytes with.
          mBusEventAggregator.configurationRead(name, depot.describe(name, "properties"), new String(bytes, "ISO-8859-1"));
        }
      } finally {
        IOUtils.closeQuietly(is);
      }
    } catch (IOException e) {
      LOGGER.warn("Error retrieving properties for '" + name + "': " + e);
      LOGGER.debug("Exception details: ", e);
      throw new BusException("Error retrieving properties for '" + name + "'",
                             e);
    }
    return ret;
  }

  @Override
  public String toString() {
    return String.valueOf(getDepot());
  }

  @Override
  public void setBusEventAggregator(BusEventAggregator pBusEventAggregator) {
    mBusEventAggregator = pBusEventAggregator; 
    propagateBusEventAggregator();
  }

}
