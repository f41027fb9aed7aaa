package neo.nursery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PropertyValueCompositeImpl can be used to create a composite
 * {@link PropertyValue PropertyValues}.
 * 
 *  <p>Imagine that there is a property like:
 *  <p>/component.property.value = 
 *  <code> ${env:VERSION} ${/foo.property2} </code>
 *  
 *  We now want to treat this as one complete PropertyValue without depending
 *  on what the bits and pieces we are building it from.
 * 
 */
class PropertyValueCompositeImpl extends PropertyValueAbstractImpl
{
    /**
     * Components keep insertion order; meaningless values are never stored here, so an empty list
     * is the only way this composite becomes meaningless.
     */
    private final List<PropertyValue> mComponents = new ArrayList<PropertyValue>();
    private final boolean mUseFirstValue;

    /**
     * Constructs a PropertyValueComposite instance.
     * 
     * @param pPropertyValue the raw <code>String</code> property value, not
     * expanded.
     * @param pUseFirstValue decides the behaviour of the class:
     * <ul>
     *  <li><code>pUseFirstValue == false</code> => all the added 
     *  <code>PropertyValue</code>s values are <em>concatenated</em>, in the 
     *  other words, {@link #getExpandedObject()} and {@link #getExpandedValue()}
     *  return all of them concatenated.
     *  <li><code>pUseFirstValue == true</code> => the first 
     *  <code>PropertyValue</code> with a non-null value is used. 
     * </ul>
     */
    public PropertyValueCompositeImpl(String pPropertyValue, boolean pUseFirstValue) throws BusException
    {
        super(pPropertyValue);
        mUseFirstValue = pUseFirstValue;
    }

    /**
     * Adds aValue to the {@link PropertyValue PropertyValues} that this
     * class looks after.
     * 
     * <p>Objects that are meaningless (ie {@link PropertyValue#isMeaningless()}
     * returns <code>true</code>) are discarded.
     * 
     * @param aValue the property value instance to add.
     * @throws BusException if checking whether the added value is meaningless 
     * fails
     */
    public void addPropertyValue(PropertyValue aValue) throws BusException
    {
        // Don't add any nulls or empty Strings
        if(!aValue.isMeaningless())
        {
            mComponents.add(aValue);
        }
    }

    /**
     * Wraps the whole list in one concatenating composite and adds that as a single component, so
     * in first-value mode the list counts as one candidate. An empty or all-meaningless list
     * yields a meaningless composite, which is then discarded.
     */
    public void addPropertyValue(List<PropertyValue> pList, String pPropertyValue) throws BusException
    {
        PropertyValueCompositeImpl composite = new PropertyValueCompositeImpl(pPropertyValue, false);
        for (Iterator<PropertyValue> it = pList.iterator(); it.hasNext(); ) 
        {
            PropertyValue item  = it.next();
            composite.addPropertyValue(item);
        }
        addPropertyValue(composite);
    }

    /**
     * Has the same effect as calling {@link #getExpandedObject()}, ie the 
     * value and the components added to this class have already been expanded.
     *   
     * @inherit
     */
    public Object getObject() throws BusException
    {
        return getExpandedObject();
    }

    /**
     * @inherit
     */
    public Object getExpandedObject() throws BusException
    {
        if(isMeaningless())
        {
            return null;
        }

        // if just one element, save us some string append..
        if (mComponents.size() == 1) {
        	// With a single component its object is returned as is, not turned into a string, in
        	// either mode.
        	return mComponents.get(0).getExpandedObject();
        }
        
        // composite mode
        if (mUseFirstValue) {
            for (Iterator<PropertyValue> it = mComponents.iterator(); it.hasNext(); ) 
            {
                PropertyValue propertyValue = it.next();
                try {
                	// A component that returns null or throws is skipped; the first non-null
                	// object wins. If every component fails or is null the result is null.
                	Object object = propertyValue.getExpandedObject();
                	if (null == object) 
                	{
                		// continue until we get a value for this
                		continue;
                	}
                    return object;
                } catch (BusException e) {
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug("Ignoring BusException, going to the next PropertyValue", e);
                    }
                }
            }
            
            return null;
            
        } else {
            // Concatenation uses getValue(), so each part becomes a string; for example components
            // "a", "b" and "c" give "abc". A BusException from any component propagates.
            StringBuilder sb = new StringBuilder();
            for (Iterator<PropertyValue> it = mComponents.iterator(); it.hasNext(); ) 
            {
                PropertyValue propertyValue = it.next();
                sb.append(propertyValue.getValue());
            }
            return sb.toString();
        }
    }

    /**
     * @inherit
     */
    public String getValue() throws BusException
    {
        return getExpandedValue();
    }

    /**
     * @inherit
     */
    public String getExpandedValue() throws BusException
    {
        if(isMeaningless())
        {
            // Empty composites and composites whose expanded object is null both read as the empty
            // string, never null.
            return "";
        }

		Object object = getExpandedObject();
		return object == null ? "" : object.toString();
    }

    /**
     * @inherit
     */
    public boolean isMeaningless() throws BusException
    {
        // True only when no component was added.
        return mComponents.size() < 1;
    }

}
