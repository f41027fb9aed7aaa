package neo.nursery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Category;

public class FileSystemDepot implements Depot {

	/**
	 * The absolute path of the root directory.
	 */
	private String fileSystemRoot;

	/**
	 * Category to use for logging in this class.
	 */
	private static Category LOGGER = Category.getInstance(FileSystemDepot.class);

	/**
	 * Default constructor.
	 */
	public FileSystemDepot() {
	}

	/**
	 * Setter method for the file system root.
	 * 
	 * @param root
	 *            the file system root.
	 */
	public FileSystemDepot(String root) {
		fileSystemRoot = checkRoot(root);
	}

	/**
	 * @return The file system root.
	 */
	public String getFileSystemRoot() {
		return fileSystemRoot;
	}

	/**
	 * Setter method for the file system root.
	 * 
	 * @param newFileSystemRoot
	 *            file system root to set.
	 */
	public void setFileSystemRoot(String newFileSystemRoot) {
		fileSystemRoot = checkRoot(newFileSystemRoot);
	}

	/**
	 * Logs when the supplied root does not exist and converts it to an
	 * absolute path.
	 * 
	 * @param fsRoot
	 *            the file system root to check.
	 * @return the file system root to use.
	 */
	public static String checkRoot(String fsRoot) {
		// A missing root is only logged, so a depot can be built before its directory exists.
		File f = new File(fsRoot);
		if (!f.exists() && LOGGER.isInfoEnabled()) {
			LOGGER.info("Configuration directory " + fsRoot + " did not exist");
		}
		return f.getAbsolutePath();
	}

	public Depot getDepot(String pUri) throws BusException {
		Depot depot = null;
		// file: URIs only yield a depot when they name an existing directory; otherwise null is
		// returned so another depot type may match.
		if (pUri.startsWith("file:")) {
			try {
				File f = new File(new URI(pUri));
				if (f.isDirectory()) {
					depot = new FileSystemDepot(f.getAbsolutePath());
				}
			}
			catch (URISyntaxException | IllegalArgumentException e) {
				throw new BusException("Wrong syntax " + pUri + ": " + e.toString());
			}
		}
		else if (pUri.endsWith(File.separator) || pUri.endsWith("/")) {
			// On local filesystem
			depot = new FileSystemDepot(pUri);
		}
		return depot;
	}

	public InputStream getInputStreamFor(String name, String type) throws IOException {
		File f = new File(describe(name, type));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Looking for file '" + f + "'");
		}
		if (!f.exists()) {
			// A missing file gives null rather than an exception; callers must check for it.
			return null;
		}
		return new FileInputStream(f);
	}

	public String describe(String pName, String pType) {
		// Plain concatenation with no separator added, e.g. root "/etc/conf" with "/Foo" and
		// "properties" gives "/etc/conf/Foo.properties"; the name must begin with a separator.
		return getFileSystemRoot() + pName + "." + pType;
	}

	public String toString() {
		return "FileSystemDepot: " + fileSystemRoot;
	}
}
