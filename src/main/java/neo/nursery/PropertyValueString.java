/*
 * Wraps a literal string as a property value. There is nothing to expand, so the raw, expanded,
 * object and string forms all return the same stored string.
 */
package neo.nursery;

class PropertyValueString extends PropertyValueAbstractImpl
{
    private final String mPropertyValue;

    public PropertyValueString(String pPropertyValue) throws BusException
    {
        super(pPropertyValue);
        mPropertyValue = pPropertyValue;
    }

    /**
     * @inherit
     */
    public Object getObject() throws BusException
    {
        return mPropertyValue;
    }

    public Object getExpandedObject() throws BusException
    {
        return mPropertyValue;
    }

    public String getValue() throws BusException
    {
        return mPropertyValue;
    }

    public String getExpandedValue() throws BusException
    {
        return mPropertyValue;
    }

    public boolean isMeaningless() throws BusException
    {
        // Null and empty both count as meaningless, which makes a composite drop this value when
        // it is added.
        return mPropertyValue == null || mPropertyValue.length() < 1;
    }

}
