/*
 * Depot for a single jar file given as a string path, which toFile turns into a File.
 */
package neo.nursery;

import java.io.File;

public class JarFileDepot extends AbstractJarDepot<String> {
    public JarFileDepot() {
        super();
    }

	public JarFileDepot(String pJarFile) throws BusException  {
		super();
        setJarFile(pJarFile);
	}

    protected  File toFile(String pJarFile) throws BusException {
        return pJarFile == null ? null : new File(pJarFile);
    }

	public Depot getDepot(String pURI) throws BusException {
		// Case-insensitive, so lib/conf.JAR also matches; other URIs get null.
		if (pURI.toLowerCase().endsWith(".jar")) {
			return new JarFileDepot(pURI);
		}
		return null;
	}
}
