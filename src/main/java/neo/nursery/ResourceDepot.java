/*
 * Serves named resources from a class loader under a normalised package prefix. It merges every
 * same-named resource on the class path into one properties stream. getInputStreamFor reads each
 * match into memory, reports the raw text to an optional event aggregator, and loads it as
 * properties. It folds each match in so that earlier matches win, then writes the merged set back
 * out. getDepot creates a depot for another prefix that shares this class loader.
 */
package neo.nursery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Category;

/**
 * Use this depot to access resources in your package structure.  Create with
 * an optional classLoader and a optional prefix to enable a subject to get all
 * the resources below that prefix.  Typical value for pPrefix might be 
 * "com/whatever".
 */
public class ResourceDepot implements Depot, AcceptsBusEventAggregator
{
    private Category LOGGER = Category.getInstance(ResourceDepot.class);

    private String mPrefix;

    private ClassLoader mClassLoader;
    
    private BusEventAggregator mBusEventAggregator;

    public ResourceDepot() 
    {
    	this(null);
    }

    public ResourceDepot(String pPrefix) 
    {
    	this(null, pPrefix);
    }

    public ResourceDepot(ClassLoader pLoader, String pPrefix) 
    {
		setPrefix(pPrefix);
		
		// Falls back to the class loader of this object's class when no loader is given.
		if (pLoader == null) 
		{
		    mClassLoader = getClass().getClassLoader();
		}
		else
		{
		    mClassLoader = pLoader;
		}
    }

    /**
     * Normalises the prefix to have no leading slash and a single trailing slash, e.g.
     * "/com/whatever" becomes "com/whatever/". Null or empty gives "", so names are looked up from
     * the class path root.
     */
    public void setPrefix(String pPrefix)
    {
        if (pPrefix == null) 
        {
            mPrefix = "";
        }
        else 
        {
            mPrefix = pPrefix;
        }

        if (mPrefix.startsWith("/"))	
        {
            mPrefix = mPrefix.substring(1);
        }

        if (mPrefix.length() != 0 && !mPrefix.endsWith("/")) 
        {
            mPrefix += "/";
        }

    }

    public String getPrefix()
    {
		return mPrefix;
    }

    /**
     * Only "classpath:" URIs are handled, and the rest of the URI becomes the new prefix, e.g.
     * "classpath:/a/b" gives prefix "a/b/". Any other URI yields null.
     */
    public Depot getDepot(String pUri) throws BusException
    {
        Depot d = null;
        if (pUri.startsWith("classpath:")) 
        {
            d = new ResourceDepot(mClassLoader, pUri.substring("classpath:".length()));
        } 
        return d;
    }

    private String getResourceNameFor(String pName)
    {
		String name = pName;

		// fix names
		if (name.startsWith("/")) 
		{
		    name = name.substring(1);
		}

		// fix prefix
		return mPrefix + name;
    }

    public InputStream getInputStreamFor(String pName, String type) throws IOException 
    {
		String name = getResourceNameFor(pName);

		LOGGER.debug("Attempting to load resource " + name + " of type " + type + " from class loader.");

		InputStream result = null;

		// getResources returns every class path entry holding name.type, e.g.
		// "com/x/app.properties", in the loader's search order. When there is none, the method
		// returns null.
		Enumeration resources = mClassLoader.getResources(name + "." + type);
		if (resources.hasMoreElements())
		{
		    Properties resultProps = new Properties();

		    /* aggregate from all sources.  Values from resources found
		     * earlier take precedence over later ones */
		    while (resources.hasMoreElements())
		    {
		    	Properties inferiorProps = new Properties();
		    	URL u = (URL)resources.nextElement();
		    	LOGGER.debug("Found resource from " + u + ". Fetching.");
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    	try (InputStream in = u.openStream())
		    	{
		    		IOUtils.copy(in, baos);
		    		/* notify for inspection */
		    		if(mBusEventAggregator != null)
		    		{
		    			// The raw bytes are decoded as ISO-8859-1, the same encoding
		    			// Properties.load uses for byte streams, so the reported text matches what
		    			// gets parsed.
		    			mBusEventAggregator.configurationRead(pName, u.toString(), baos.toString("ISO-8859-1"));
		    		}
		    	} 
		    	catch (IOException e) 
		    	{
		    		LOGGER.info("Unable to read " + u + ": " + e.getMessage());
		    		LOGGER.debug("Exception details:", e);
		    		if(mBusEventAggregator != null)
		    		{
		    			mBusEventAggregator.configurationRead(pName, u.toString(), "");
		    			mBusEventAggregator.exceptionCaught(pName, e);
		    		}
		    	}

		    	// The later, lower-priority file is loaded first and then overwritten with
		    	// everything gathered so far. So for a key present in both the first and the
		    	// second match, the first match's value survives.
		    	inferiorProps.load(new ByteArrayInputStream(baos.toByteArray()));
		    	inferiorProps.putAll(resultProps);
		    	resultProps = inferiorProps;
		    }
		    
		    ByteArrayOutputStream baos=new ByteArrayOutputStream();
		    // The merged set is written out and handed back as a new in-memory stream; the
		    // comments and key order of the source files are not kept.
		    resultProps.store(baos,null);
		    result=new ByteArrayInputStream(baos.toByteArray());
		}


		return result;
    }

    public String describe(String pName, String pType)
    {
		StringBuilder result = new StringBuilder();
		result.append("classpath ");
		Enumeration resources = null;
		try {
		    resources = mClassLoader.getResources(getResourceNameFor(pName) + "." + pType);
		    while (resources.hasMoreElements()) {
		    	URL u = (URL)resources.nextElement();
		    	result.append(u.toString());
		    	result.append("; ");
		    }
		} catch (IOException e) {
		    result.append(String.format("(unable to get resource URIs; %s)",
		    		e));
		    
		}
		return result.toString();
    }
    
    public static void main(String [] args) throws Exception {
    	ResourceDepot dp = new ResourceDepot();
    	System.out.println(dp.getInputStreamFor(args[0], args[1]));
    }
   
    
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ResourceDepot: ");
    	sb.append("looking for package '");
    	sb.append(mPrefix);
    	if(mPrefix != null && mPrefix.length() > 0)
    	{
    		sb.append(".");
    	}
    	sb.append("*'");
    	sb.append(" in classLoader(");
    	sb.append(mClassLoader.getClass());
    	sb.append("),");
    	return sb.toString();
    }
    
    public void setBusEventAggregator(BusEventAggregator pBusEventAggregator)
    {
    	mBusEventAggregator = pBusEventAggregator;
    }
}
