package neo.nursery;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The bus; all requests start by asking the bus for an object, which
 * is found using the configuration available to the bus.
 */
public interface Bus {
    /**
     * The name of the property for the <em>instance class</em>.
     */
    static final String instanceClassNamePropertyName = "instanceClass";

    /**
     * The name of the property for the <em>instance name</em>.
     */
    static final String instanceNamePropertyName = "instanceName";

    /**
     * The name of the object in the bus pertaining to the description of this
     * particular bus instance.
     */
    static final String instanceDescriptionObjectName = "InstanceDescription";

    /**
     * The full object path of the {@link #instanceDescriptionObjectName}
     * component.
     */
    static final String instanceDescriptionObjectPath = "/" + instanceDescriptionObjectName;
    
    /**
     * Look up the given object by name.
     *
     * @param pName          the name of the object to look up.
     * @return               the requested object.
     * @exception BusException if an error occurs while trying to
     *                         construct the requested object.
     */
    Object lookup(String pName) throws BusException;

    /**
     * Look up the given object without throwing an exception regardless of
     * whether the component could be resolved, or not.
     * 
     * @param pName          the name of the object to look up.
     * @return               the requested object, or null.
     */
    Object lookupSafe(String pName);

    /**
     * Given an object, return the component name for it, or null if there is
     * no known name for the given object.
     * 
     * @param pService the component to find the name for.
     * @return the name of the given pService, or null.
     */
    String getComponentNameFor(Object pService);

    /**
     * Set a property on a component in the bus.
     * 
     * @param pConfigurationName The name of the component.
     * @param pPropertyName The name of the object property, that is the
     * name used by the setter/getter. For <code>setFoo()</code> and
     * <code>getFoo()</code>, the property name is <code>Foo</code>.
     * @param pValue The new value of the property.
     */
    void setProperty(String pConfigurationName, String pPropertyName, String pValue)
            throws BusException;
    
    /**
     * Determine whether the given component can be looked up.
     * 
     * @param pName the name of the component to find configuration
     * for.
     * @return true if the given component can be looked up, false
     * otherwise.
     */
    boolean isAvailable(String pName);

    /**
     * Return the names of the components known to the bus.
     *
     * @return an iterator that walks over the component names.
     */
    Iterator getComponentNames();

    /**
     * @param pComponentName        the name of the component whose configuration
     *                              values should be written.
     * @param pWriter               the <code>pWriter</code> to write the
     *                              configuration to.
     */
    void writeConfigurationFor(String pComponentName, Writer pWriter) throws IOException;

    /**
     * @param pWriter The <code>pWriter</code> to write the
     *                configuration to.
     */
    void writeConfiguration(Writer pWriter) throws IOException;

    /**
     * The {@link UUID identifier} of the bus instance, by which it is possible to
     * uniquely identify the bus instance without requiring a name.
     * 
     * @return The unique identifier of the bus instance.
     */
    UUID getIdentifier();
    
    /**
     * The name of the instance of the bus.
     * 
     * @return the instance name, or null if the instance is unnamed.
     */
    String getDisplayName();

    /**
     * Return the sub-buses created with this bus as their parent.
     * 
     * @return the sub-buses of the given bus.
     */
    Collection<Bus> getChildren();

    /**
     * Return the {@link Property properties} of the component identified by
     * <code>componentName</code>.
     */
    List<Property> getProperties(String componentName) throws BusException;

    /**
     * A property of a bus component as exposed by getProperties; values are set from strings.
     */
    interface Property {
        String getName();
        Class getPropertyType();
        boolean isWritable();
        boolean isReadable();
        /**
         * The value is given as a string, as in Bus.setProperty.
         */
        void setValue(String value) throws BusException;
        Object getValue() throws Exception;
    }
}
