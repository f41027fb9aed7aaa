package neo.nursery;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * A Depot is connecting a string based identifier with a configuration stream.
 * </p>
 * 
 */
public interface Depot {
    /**
     * Get the input stream for the item.
     * 
     * @param pName
     *            The name of the component (the directory).
     * @param pType
     *            The type of configuration (the extension).
     * @return An InputStream reading the described resource.
     * @throws IOException
     *             If the resource can not be read.
     */
    InputStream getInputStreamFor(String pName, String pType) throws IOException;

    /**
     * @param pURI
     *            Any URI to possible get a Depot for.
     * @return A Depot for the supplied URI, or null if no Depot matches the URI.
     * @throws BusException
     *             If an underlying Depot matched but initialization failed. Details are supplied by
     *             getMessage().
     */
    Depot getDepot(String pURI) throws BusException;

    /**
     * @param pName
     *            The name of the component (the directory).
     * @param pType
     *            The type of configuration (the extension).
     * @return Gives a description of the URI needed to locate a given configuration.
     */
    String describe(String pName, String pType);
}
