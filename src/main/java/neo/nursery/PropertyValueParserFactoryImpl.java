/*
 * Hands out parsers that each start with the factory's current default expansion depth, which is
 * 15 unless changed. The depth is passed as a plain int, so changing the default later leaves
 * parsers already created untouched.
 */
package neo.nursery;

public class PropertyValueParserFactoryImpl implements PropertyValueParserFactory
{
	public final static int INITIAL_DEFAULT_EXPANSION_LEVELS = 15;
	
	/**
	 * The nr of expansion levels given to each parser that is created.
	 */
	private  int mDefaultExpansionLevels = INITIAL_DEFAULT_EXPANSION_LEVELS;

	public PropertyValueParser getPropertyValueParser() throws BusException 
	{
		return new PropertyValueParserImpl(mDefaultExpansionLevels);
	}

	public void setDefaultExpansionLevels(int pDefaultExpansionLevels) throws BusException
	{
		// Accepts MIN_EXPANSION_LEVELS to MAX_EXPANSION_LEVELS inclusive, that is 1 to 100; a
		// rejected value leaves the previous default in place.
		if (pDefaultExpansionLevels < MIN_EXPANSION_LEVELS || pDefaultExpansionLevels > MAX_EXPANSION_LEVELS) {
			throw new BusException("pDefaultExpansionLevels must be at least 2and at the most " + MAX_EXPANSION_LEVELS);
		}
		
		mDefaultExpansionLevels  = pDefaultExpansionLevels;
        
	}

	public int getDefaultExpansionLevels() throws BusException
	{
		return mDefaultExpansionLevels;
	}

}
