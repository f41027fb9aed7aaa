package neo.nursery;

public interface PropertyValueParserFactory
{
	/**
	 * Bounds checked by setExpansionLevels and setDefaultExpansionLevels; a level is one nested
	 * expansion step in the parser.
	 */
	public final static int MIN_EXPANSION_LEVELS = 1;
	public final static int MAX_EXPANSION_LEVELS = 100;
	
	public final static int MIN_LENGTH_COMPONENT_NAME = 1;
	public final static int MAX_LENGTH_COMPONENT_NAME = 100;
	
    /**
     * A minimum of zero admits the empty string as a value to parse.
     */
    public final static int MIN_LENGTH_UNPARSED_VALUE = 0;
    public final static int MAX_LENGTH_UNPARSED_VALUE = 10000;
            
    /**
     * Returns a <code>PropertyValueParser</code> instance.
     * 
     * @return a <code>PropertyValueParser</code> instance.
     * @throws BusException if the parser instance could not be created.
     */
    public PropertyValueParser getPropertyValueParser() throws BusException;
    
    public void setDefaultExpansionLevels(int pExpansionLevels) throws BusException;

    public int getDefaultExpansionLevels() throws BusException;


}
