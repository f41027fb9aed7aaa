/*
 * Resolves a property value by looking a name up in JNDI each time it is read; every getter ends
 * in getObject, which performs a fresh lookup. The lookup uses the context given to the
 * constructor, or a new InitialContext when none was given, and prepends the root-context system
 * property to relative names. A missing name yields null, and an empty string from the string
 * getters, while other naming failures surface as BusException. It never reports itself as
 * meaningless, so a composite keeps it even when the name is absent.
 */
package neo.nursery;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;

class PropertyValueJndiValueFinder extends PropertyValueAbstractImpl
{
    private final String mJndiName;
    /**
     * Stays null when the two-argument constructor is used; getObject then builds a new
     * InitialContext on every call.
     */
    private Context mContext = null;
    
    public PropertyValueJndiValueFinder(String pUnparsedValue, String pJndiName) throws BusException
    {
        super(pUnparsedValue);
        mJndiName = pJndiName;
    }
    
    
    public PropertyValueJndiValueFinder(String pUnparsedValue, String pJndiName, Context pContext) throws BusException
    {
        super(pUnparsedValue);
        mContext = pContext;
        mJndiName = pJndiName;
    }

    /**
     * @inherit
     */
    public Object getObject() throws BusException
    {
        Context usedContext;
        
        if (mContext != null) {
            usedContext = mContext;
        } else {
            try
            {
                usedContext = new InitialContext();
            }
            catch (NamingException e)
            {
                throw new BusException("Error creating an InitialContext", e);
            }
        }
        
        // Read on every lookup, so changing this system property affects later calls. When it is
        // set, e.g. to "app/", the name "jdbc/x" is looked up as "app/jdbc/x", while "java:comp/x"
        // is left as is.
        final String prefix = System.getProperty("com.drasatia.config.jndi.root-context");
        final String realLookup;
        if (!StringUtils.isEmpty(prefix) && !isAbsoluteJndi(mJndiName)) {
            realLookup = prefix + mJndiName;
        } else {
            realLookup = mJndiName;
        }
        
        try
        {
            return usedContext.lookup(realLookup);
        }
        catch(NameNotFoundException nnfe)
        {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(String.format("JNDI name \"%s\" not found; fallback to null",
                		realLookup), nnfe);
            }
            return null;
        }
        catch (NamingException e)
        {
            throw new BusException("Error getting value for name " + realLookup, e);
        }
    }
        
    /**
     * Names starting with "java:" are absolute and get no root context prefix.
     */
    private boolean isAbsoluteJndi(final String pJndiName) {
    	return pJndiName.startsWith("java:");
	}

    public Object getExpandedObject() throws BusException
    {
        return getObject();
    }

    public String getValue() throws BusException
    {
		final Object object = getObject();
		return object == null ? "" : object.toString();
    }

    public String getExpandedValue() throws BusException
    {
        return getValue();
    }

    public boolean isMeaningless() throws BusException
    {
        return false;
    }

}
