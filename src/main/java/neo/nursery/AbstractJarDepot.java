package neo.nursery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an abstract implementation of {@link Depot} which handles
 * all operations on {@link JarFile}. A specific implementer
 * implements {@link #toFile(Object)} to provide access to a
 * {@link JarFile} given an {@link Object}.
 * 
 */
abstract class AbstractJarDepot<T> implements Depot {
	protected final Logger mLogger = LoggerFactory.getLogger(getClass());
	private T mJarFile;
	private File mFile;
	private JarFile mJarFileHandle;

	/**
	 * Resolve <code>pJarFile</code> to a {@link File}, or return null if
	 * there is nothing to bind yet.
	 * 
	 */
	protected abstract File toFile(T pJarFile) throws BusException;

	public final T getJarFile() {
		return mJarFile;
	}

	public final synchronized void setJarFile(T pJarFile) throws BusException {
		// Cleared first so that a failed or null resolution leaves no stale file or handle bound.
		mFile = null;
		mJarFile = pJarFile;
		IOUtils.closeQuietly(mJarFileHandle);
		mJarFileHandle = null;

		File file = toFile(pJarFile);
		// pJarFile can be null, simply return since we could be
		// waiting to bind the jar file later.
		if (file == null)
			return;

		if (!file.exists())
			throw new BusException(String.format("JAR File %s did not exist", file));

		// Stored absolute so that later lookups do not depend on the working directory.
		mFile = file.getAbsoluteFile();
	}

	@Override
	public final String describe(String pName, String pType) {
		// Gives "jar!name.type", matching the form used in the debug lookup message.
		return String.format("%s!%s.%s", getJarFile(), pName, pType);
	}

	@Override
	public final InputStream getInputStreamFor(String pName, String pType) throws IOException {
		// No jar file bound yet, see setJarFile.
		if (mFile == null)
			return null;

		// Drops the first character, so a name like "/a/B" with type "properties" is looked up as
		// entry "a/B.properties"; an empty name fails here.
		String name = pName.substring(1);
		JarFile handle = getJarFileHandle();
		JarEntry entry = handle.getJarEntry(name + "." + pType);

		if (mLogger.isDebugEnabled())
			mLogger.debug("Looking for file {}!{}", getJarFile(), entry);

		if (entry == null)
			return null;

		// The caller is responsible for closing the returned stream.
		return handle.getInputStream(entry);
	}

	@Override
	public final String toString() {
		return String.format("%s: %s", getClass().getSimpleName(), getJarFile());
	}

	/**
	 * Synchronized so that concurrent callers share one lazily opened JarFile; the handle is kept
	 * open until setJarFile binds another jar.
	 */
	protected final synchronized JarFile getJarFileHandle() throws IOException {
		if (mJarFileHandle == null)
			mJarFileHandle = new JarFile(mFile);

		return mJarFileHandle;
	}
}
