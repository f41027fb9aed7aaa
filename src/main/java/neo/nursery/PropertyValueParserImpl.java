package neo.nursery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;

import org.apache.log4j.Category;

public class PropertyValueParserImpl implements PropertyValueParser
{
	private static final Category LOGGER = Category.getInstance(PropertyValueParserImpl.class);

	private int mExpansionLevels = 0;
	
	/**
	 * Unused private constructor; it keeps every instance going through the range check.
	 */
	private PropertyValueParserImpl() {}
			
	/**
	 * @param pExpansionLevels nr of expansion levels.
	 * 
	 * @throws BusException if pExpansionLevels is smaller than 1 or larger than 100.
	 */
	PropertyValueParserImpl(int pExpansionLevels) throws BusException 
	{
		setExpansionLevels(pExpansionLevels);
	}
	
	/**
     * Parses pPropertyValue and creates a PropertyValue instance. 
	 * 
	 * <p>Same as calling {@link #parse(String, String, Configurator, Context)} 
	 * with a pContext <code>null</code>.
	 */
	public PropertyValue parse(String pComponentName, String pPropertyValue, Configurator pConfigurator) throws BusException
	{
		return parse(pComponentName, pPropertyValue, pConfigurator, null);
	}

    /**
     * Parses a pPropertyValue into a PropertyValue instance. pContext is 
     * used for the JNDI lookups of <code>jndi:</code> references.
     * <p>See {@link #parse(String, String, Configurator)} for more information 
     * about details such as exceptions thrown.
     * 
     * @param pContext if <code>not null</code> it is used for JNDI lookups; 
     * if <code>null</code> a new <code>InitialContext</code> is used.
     */
    public PropertyValue parse(String pComponentName, String pPropertyValue, Configurator pConfigurator, Context pContext) throws BusException
    {
        if(pPropertyValue == null)
        {
            throw new IllegalArgumentException("pPropertyValue pConfigurator must have a value");
        }
        if(
                (pPropertyValue.length() < PropertyValueParserFactory.MIN_LENGTH_UNPARSED_VALUE)
                || (pPropertyValue.length() > PropertyValueParserFactory.MAX_LENGTH_UNPARSED_VALUE)
          )
        {
            throw new IllegalArgumentException("pPropertyValue.lenght() should be between PropertyValueParserFactory.MIN_LENGTH_UNPARSED_VALUE("+ PropertyValueParserFactory.MIN_LENGTH_UNPARSED_VALUE+ ") and PropertyValueParserFactory.MAX_LENGTH_UNPARSED_VALUE(" + PropertyValueParserFactory.MAX_LENGTH_UNPARSED_VALUE +")");
        }
        if(pConfigurator == null)
        {
            throw new IllegalArgumentException("parameter pConfigurator must have a value");
        }
        if(pComponentName == null)
        {
            throw new IllegalArgumentException("pComponentName pConfigurator must have a value");
        }
        if(
                (pComponentName.length() < PropertyValueParserFactory.MIN_LENGTH_COMPONENT_NAME)
                || (pComponentName.length() > PropertyValueParserFactory.MAX_LENGTH_COMPONENT_NAME)
          )
        {
            throw new IllegalArgumentException("pPropertyValue.lenght() should be between PropertyValueParserFactory.MIN_LENGTH_COMPONENT_NAME("+ PropertyValueParserFactory.MIN_LENGTH_COMPONENT_NAME+ ") and PropertyValueParserFactory.MAX_LENGTH_COMPONENT_NAME(" + PropertyValueParserFactory.MAX_LENGTH_COMPONENT_NAME +")");
        }
        


        // The top-level call starts with the full budget of mExpansionLevels; every nested
        // expansion reduces it by one.
        List parsedElements = parsePropertyValue(
                pPropertyValue,
                pComponentName,
                mExpansionLevels, 
                pConfigurator, 
                pContext
                );
        
        // Defensive check; the code shown always returns at least one element, even for the empty
        // string.
        if(parsedElements.size() < 1)
        {
            return null;
        }
        
        PropertyValueCompositeImpl propertyValueComposite = new PropertyValueCompositeImpl(pPropertyValue, false);
        for (Iterator iterParsedElements = parsedElements.iterator(); iterParsedElements.hasNext();) 
        {
        	Object parsedElement = iterParsedElements.next();
        	PropertyValue pv = ensureCorrectlyParsedItem(parsedElement);
        	// Empty literal pieces are dropped here, so a value of "" gives a composite with no
        	// components.
        	if(!pv.isMeaningless())
        	{
        		propertyValueComposite.addPropertyValue(pv);
        	}
		}
        
        return propertyValueComposite;
    }

	private PropertyValue ensureCorrectlyParsedItem(Object pParsedItem) throws BusException
    {
		if(pParsedItem instanceof PropertyValue)
		{
			return (PropertyValue) pParsedItem;
		}
		else if(pParsedItem instanceof String)
		{
			return new PropertyValueString((String) pParsedItem);
		}
		else
		{
			throw new BusException("expected PropertyValueJndiValueFinder, PropertyValueString or String from parsing process");
		}
    }

	/**
	 * 
	 * @param pValue the raw value to expand
	 * @param pComponentName the component the value belongs to; relative
	 * references are resolved against its path
	 * @param pRecurseDepth to protect us from online recursing forever...
	 * @param pContext used for JNDI lookups
	 * @return the parsed parts of pValue.
	 * @throws BusException
	 */
    private List<PropertyValue> parsePropertyValue(String pValue, String pComponentName, int pRecurseDepth, Configurator pConfigurator, Context pContext) throws BusException {
        List<PropertyValue> listToReturn = new ArrayList<PropertyValue>();
        
        // The budget runs out after mExpansionLevels nested expansions, which ends
        // self-referencing chains such as a=${/x.a}.
        if (pRecurseDepth == 0) {
        	/* this signifies an error in property files: going on
        	 * being clever will expand things forever */
        	LOGGER.error("Recursive substitution failed after " + 
        			mExpansionLevels + " tries!" +
					"  This is probably due to an error in the nursery component tree.  " +
					"Aborting: throwing an exception...  If " + 
					mExpansionLevels + " is too small, this is " +
					"controlled by the 'neo.nursery.BusImpl.mExpansionLevels' System property.");
        	LOGGER.error("Recursion failed with this pValue: " + pValue);
        	throw new RecursiveBusException("The pValue " + pValue + " could not be expanded due to " +
        			"a recursive error in the configuration files.");
        }

        // The text after '}' is a sibling and gets back the level taken here, so only nested
        // expansions consume depth.
        pRecurseDepth--;
        
        int start = pValue.indexOf("\u0024{");    // find first Dollar
        // Only the first '}' after "${" is taken, so nested braces such as "${a${b}}" are not
        // balanced. Without a '}' the whole value is kept as literal text.
        int end = pValue.indexOf("}", start);    // find first '}' after $
        
        if (start >= 0 && end >= 0) {            // begin expansion
            
            String before = pValue.substring(0, start);    // stuff before $ sign
            String after = pValue.substring(end + 1);      // anything after curly bracket

            if (before.length() > 0) {
            	listToReturn.add(ensureCorrectlyParsedItem(before));
            }
            
            /* Composite value we will add to the list to return */
            String allContents = pValue.substring(start + 2, end);  // stuff between curly brackets
            // Whitespace-separated tokens inside one ${...} are alternatives: the first one that
            // yields a non-null value wins. For example "${env:X /c.k}" falls back to /c.k when X
            // is unset.
            PropertyValueCompositeImpl oneOfValue = new PropertyValueCompositeImpl(allContents, true);
            String[] splitContents = allContents.split("\\s+");
            
            for (int k = 0; k < splitContents.length; k++) {           
                String contents = splitContents[k];
                    
                if(contents.length() == 0)
                {
                    // leading whitespace yields an empty first token
                    continue;
                }
                
                /* Begin parsing */
                if ((contents.startsWith("./") || contents.charAt(0) == '/') && contents.indexOf(".", 1) > 0) {
                    // component property reference
                    String compName;
                    // A reference needs a '.' after its first character. Without one, "/foo" or
                    // "./foo" matches no branch and is silently ignored.
                    String keyName;
                    
                    if (contents.startsWith("/")) {
                        // absolute path: '/foo.bar' => component '/foo', key 'bar'
                        int dotIndexInContents = contents.indexOf(".");
                        compName = contents.substring(0, dotIndexInContents);
                        keyName = contents.substring(dotIndexInContents + 1);
                    } else if (contents.startsWith("./")) {
                        // relative path: resolved against the path of pComponentName
                        int dotIndexInContent = contents.indexOf(".", 1) + 1;
                        // For example, pComponentName "/a/b" with "./c.k" gives component "/a/c"
                        // and key "k". The new "/" comes from the token itself.
                        compName = getPathFor(pComponentName) +  
                        	contents.substring(1, dotIndexInContent-1);
                        keyName = contents.substring(dotIndexInContent);
                    } else {
                        throw new BusException("This can only happen when above logic screws up");
                    }
                    
                    try 
                    {
                    	// A BusException from looking up the component or key skips this
                    	// alternative rather than failing the parse.
                    	String result = pConfigurator.getPropertiesFor(compName).getProperty(keyName);
                    	if (LOGGER.isDebugEnabled()) {
                    		LOGGER.debug("Expanded property pValue '" + pValue + "': substituted with component '" + contents + 
                    				"' set to '" + 
                    				(result == null ? "" : result) + "'");
                    	}
                    	if(result != null)
                    	{
                    		// Referenced values are expanded again against the original
                    		// pComponentName, not against the referenced component.
                    		oneOfValue.addPropertyValue(parsePropertyValue(result, pComponentName, pRecurseDepth, pConfigurator, pContext), "");
                    	}
                    } 
                    catch (BusException e) 
                    {
                    	// skip
                    }
                } else if(contents.startsWith("\""))
                {
                    // Searches the whole ${...} content rather than the current token, so a quoted
                    // string containing spaces is kept whole up to the last '"'. Tokens that
                    // follow it are still tried as alternatives.
                    int keyNameIndex = allContents.indexOf('"');
                    String value = allContents.substring(keyNameIndex + 1);
                    
                    if(value.contains("\""))
                    {
                        value = value.substring(0, value.lastIndexOf('"'));
                    }

                    List<PropertyValue> quotedValue = parsePropertyValue(value, pComponentName, pRecurseDepth, pConfigurator, pContext);
                	
                    oneOfValue.addPropertyValue(quotedValue, "");
                    
                } else if(contents.startsWith("env:")) {
                	/* environment variables just added to value: maybe they have data */
                    String result = System.getenv(contents.substring("env:".length()));
                    if (LOGGER.isDebugEnabled()) {
                    	LOGGER.debug("Expanded property '" + pValue + "': substituted with environment variable '" + contents + 
                        		"' set to '" + 
                        		(result == null ? "" : result) + "'.");
                    }
                    if (result != null && result.length() > 0) {
                    	oneOfValue.addPropertyValue(parsePropertyValue(result, pComponentName, pRecurseDepth, pConfigurator, pContext), "");
                    }
                } else if(contents.startsWith("jndi:"))
                {
                    String jndiName = contents.substring("jndi:".length());
                    PropertyValueJndiValueFinder propertyValueJndiValueFinder = 
                        new PropertyValueJndiValueFinder(contents, jndiName, pContext);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Expanded property pValue '" 
                                + pValue + "': substituted with Jndi value: " 
                                + contents + 
                                "' set to '" + 
                                propertyValueJndiValueFinder.getValue());
                    }

                    // Added unexpanded; a result from the JNDI lookup is not itself parsed for
                    // ${...}.
                    oneOfValue.addPropertyValue(propertyValueJndiValueFinder);
                } else if (Character.isJavaIdentifierPart(contents.charAt(0))) {
                	/* java system property */
                    String result = System.getProperty(contents);
                    if (LOGGER.isDebugEnabled()) {
                    	LOGGER.debug("Expanded property pValue '" + pValue + "': substituted with System Property '" + contents + 
                        		"' set to '" + 
                        		(result == null ? "" : result) + "'.");
                    }
                    if (result != null && result.length() > 0) {
                    	oneOfValue.addPropertyValue(parsePropertyValue(result, pComponentName, pRecurseDepth, pConfigurator, pContext), "");
                    }
                }
            }
            
            {
                // Always added, even when no alternative resolved; it is then meaningless and
                // dropped by the caller.
                listToReturn.add(oneOfValue);
            }

            if (after.length() > 0) {
            	listToReturn.addAll(parsePropertyValue(after, pComponentName, pRecurseDepth + 1, pConfigurator, pContext));
            }
            
        } else {
            listToReturn.add(ensureCorrectlyParsedItem(pValue));
        }
        
        return listToReturn;
    }

    private String getPathFor(String pComponentName) 
    {
        // A name without '/' has no path, so "./x.k" would resolve to component "/x".
        int i = pComponentName.lastIndexOf("/");
        if (i == -1) {
            return "";
        }
        return pComponentName.substring(0, i);
    }

	public void setExpansionLevels(int pExpansionLevels) throws BusException
    {
		if (pExpansionLevels < PropertyValueParserFactory.MIN_EXPANSION_LEVELS || pExpansionLevels > PropertyValueParserFactory.MAX_EXPANSION_LEVELS) {
			// The accepted range is 1 to 100 inclusive, whatever the message text says.
			throw new BusException("pExpansionLevels must be at least 2 and at the most " + PropertyValueParserFactory.MAX_EXPANSION_LEVELS);
		}
		mExpansionLevels = pExpansionLevels;
    }

	public int getExpansionLevels() throws BusException
    {
		return mExpansionLevels;
    }

}
