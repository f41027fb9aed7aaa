package neo.nursery;

import java.util.Properties;

/**
 * <p>
 * Configurators are placed in the Bus, connecting components in the Bus with the configuration
 * stored by configurator.
 * </p>
 */
public interface Configurator {
    /**
     * @param pComponentName
     *            The name of the component (the directory).
     * @return Returns the properties for a given component.
     * @throws BusException
     *             If a configuration can not be found.
     */
    Properties getPropertiesFor(String pComponentName) throws BusException;
}
