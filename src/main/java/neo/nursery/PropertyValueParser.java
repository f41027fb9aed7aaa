package neo.nursery;

import javax.naming.Context;

/**
 * This interface is meant to be implemented so as the Configurator instance
 * used (probably via Bus) can create PropertyValue instances that parse raw 
 * properties values (probably <code>String</code>s) into PropertyValue 
 * instances.
 * 
 *
 */
public interface PropertyValueParser
{
	/**
	 * Parses pValue and creates a <code>PropertyValue</code> instance.
     * <p><em>And:</em> According to the 
     * {@link PropertyValueParserFactory#MIN_LENGTH_UNPARSED_VALUE} and 
     * {@link PropertyValueParserFactory#MAX_LENGTH_UNPARSED_VALUE} fields, 
     * <code> pValue.length()</code> must be within reasonable limits:
     * <br> <code> PropertyValueParserFactory.MIN_LENGTH_UNPARSED_VALUE <=
     * pValue.length() 
     * <= PropertyValueParserFactory.MAX_LENGTH_UNPARSED_VALUE </code>. 
	 * 
	 * @param pComponentName used to fetch the property
	 * @param pValue the value that will be parsed
	 * @param pConfigurator used to get the value of the property named
	 * pComponentName
	 * 
	 * @return a <code>PropertyValue</code> instance; <code>null</code> if 
	 * parsing yields no elements.
	 * 
	 * @throws IllegalArgumentException if <code>pValue</code> 
	 * or pComponentName is <code>null</code>, if 
	 * <code>pConfigurator == null</code> or if 
	 * <code> PropertyValueParserFactory.MIN_LENGTH_UNPARSED_VALUE <=
     * pValue.length() 
     * <= PropertyValueParserFactory.MAX_LENGTH_UNPARSED_VALUE </code> is 
     * <code>false</code>
	 * 
	 * @throws BusException if finding <code>pComponentName</code> fails.
	 */
    public PropertyValue parse(String pComponentName, String pValue, Configurator pConfigurator) throws BusException;
        
    /**
     * Parses a property value into a PropertyValue instance. pContext is 
     * used for the JNDI lookups of <code>jndi:</code> references.
     * <p>See {@link #parse(String, String, Configurator)} for more information 
     * about details such as exceptions thrown.
     * 
     * @param pContext if <code>not null</code> it is used for JNDI lookups; 
     * if <code>null</code> a new <code>InitialContext</code> is used.
     */
    public PropertyValue parse(String pComponentName, String pPropertyValue, Configurator pConfigurator, Context pContext) throws BusException;
    
    /**
     * Sets the nr of expansion levels
     * @param pExpansionLevels the nr of expansion levels. 
     * pExpansionLevels should be between 
     * {@link PropertyValueParserFactory#MIN_EXPANSION_LEVELS} and 
     * {@link PropertyValueParserFactory#MAX_EXPANSION_LEVELS}.
     * @throws BusException if pExpansionLevels is out of range or setting 
     * the property fails
     */
    public void setExpansionLevels(int pExpansionLevels) throws BusException;
    
    /**
     * Gets the nr of expansion levels.
     * @return the nr of expansion levels
     * @throws BusException if getting the property fails.
     */
    public int getExpansionLevels() throws BusException;
        

}
