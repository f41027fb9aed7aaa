/*
 * Wraps a child Bus whose components and resource configuration are loaded through a private class
 * loader built over the configured class and jar folders. startService checks the settings, turns
 * the folders into URLs, builds the loader and a two-layer configurator, then creates the Bus. The
 * Bus methods forward to that Bus, so they work only between startService and stopService;
 * stopService destroys the Bus and closes the loader.
 */
package neo.nursery;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.Validate;

public class ClassLoadingBus extends AbstractNurseryService implements Bus {

    /**
     * Null before startService and after stopService.
     */
    private Bus mBus;
    /**
     * Its parent is the loader of this class; it is closed in stopService only after the Bus is
     * gone.
     */
    private URLClassLoader mLoader;
    private String mDisplayName;
    private List<String> mJarFolders;
    private List<String> mClassFolders;
    private String mFileConfigurationPath;
    private String mResourceConfigurationPath;

    public ClassLoadingBus() {
        super();
        mJarFolders = new ArrayList<String>();
        mClassFolders = new ArrayList<String>();
    }

    public String getFileConfigurationPath() {
        return mFileConfigurationPath;
    }

    public void setFileConfigurationPath(String pFileConfigurationPath) {
        mFileConfigurationPath = pFileConfigurationPath;
    }

    public String getResourceConfigurationPath() {
        return mResourceConfigurationPath;
    }

    public void setResourceConfigurationPath(String pResourceConfigurationPath) {
        mResourceConfigurationPath = pResourceConfigurationPath;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String pDisplayName) {
        mDisplayName = pDisplayName;
    }

    public String[] getJarFolders() {
        return mJarFolders.toArray(new String[mJarFolders.size()]);
    }

    /**
     * Appends to the folders already set instead of replacing them, so repeated calls add up and
     * duplicates are kept.
     */
    public void setJarFolders(String[] pJarFolders) {
        mJarFolders.addAll(Arrays.asList(pJarFolders));
    }

    public String[] getClassFolders() {
        return mClassFolders.toArray(new String[mClassFolders.size()]);
    }

    /**
     * Appends like setJarFolders.
     */
    public void setClassFolders(String[] pClassFolders) {
        mClassFolders.addAll(Arrays.asList(pClassFolders));
    }

    protected void startService() throws Exception {
        Validate.notNull(getDisplayName(), "Display name is not set");
        Validate.notNull(getFileConfigurationPath(), "File configuration path is not set");
        Validate.notNull(getResourceConfigurationPath(), "Resource configuration path is not set");
        // Only list sizes are checked here; missing folders are just logged later, so the
        // resulting URL list can still be empty.
        Validate.isTrue(mClassFolders.size() > 0 || mJarFolders.size() > 0,
                        "Either classFolder or jarFolder must be specified");
        List<URL> urls = new ArrayList<URL>();
        // Class folders are resolved first, so their URLs come before the jar folders' in the
        // loader's search order.
        resolveClasspath(urls, mClassFolders);
        resolveClasspath(urls, mJarFolders);
        URLClassLoader loader = mLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]),
                                                getClass().getClassLoader());
        MultipleConfigurator configurator = new MultipleConfigurator();
        // The resource depot reads through the new loader, so configuration packaged in the
        // resolved jars or folders is found.
        configurator.addInferiorConfigurator(new PropertyFileConfigurator(new ResourceDepot(loader,
                                                                                            getResourceConfigurationPath())));
        configurator.addDominantConfigurator(new PropertyFileConfigurator(new FileSystemDepot(getFileConfigurationPath())));

        // The new Bus also receives the global Bus, which getGlobalBus creates first if it does
        // not exist yet.
        mBus = BusFactory.createBus(configurator, GlobalBus.getGlobalBus(), loader, getDisplayName());
    }

    /**
     * A directory contributes each .jar file directly inside it, then itself; any other existing
     * path, such as a single jar, is added as is. For example, a folder lib holding a.jar and
     * b.jar yields a.jar, b.jar, then lib/. Missing paths are logged and skipped.
     */
    private void resolveClasspath(List<URL> pUrls, List<String> pFolders) throws MalformedURLException {
        for(String folder : pFolders) {
            File fileOrFolder = new File(folder);
            if(fileOrFolder.exists()) {
                if(fileOrFolder.isDirectory()) {
                    for(File fileInFolder : fileOrFolder.listFiles((java.io.FileFilter) new SuffixFileFilter(".jar"))) {
                        pUrls.add(fileInFolder.toURI().toURL());
                    }
                }
                // Runs for directories too, so a folder's loose class files stay reachable next to
                // its jars.
                pUrls.add(fileOrFolder.toURI().toURL());
            } else {
                mLogger.error("Directory '" + fileOrFolder.getAbsolutePath() + "' does not exist");
            }
        }
    }
    
    /**
     * The cast assumes BusFactory returned a BusImpl. Destroy is skipped once the Bus is already
     * shut down, terminating or terminated. The loader is closed last because the components were
     * loaded through it.
     */
    protected void stopService() throws Exception {
        BusImpl bus = (BusImpl) mBus;
        if (!(bus.isShutdown() || bus.isTerminating() || bus.isTerminated())) {
            bus.destroy();
        }
        mBus = null;
        mLoader.close();
    }

    /**
     * This and each method below forward unchanged to the wrapped Bus.
     */
    public Object lookup(String name) throws BusException {
        return mBus.lookup(name);
    }

    public Object lookupSafe(String name) {
        return mBus.lookupSafe(name);
    }

    public String getComponentNameFor(Object component) {
        return mBus.getComponentNameFor(component);
    }

    public boolean isAvailable(String name) {
        return mBus.isAvailable(name);
    }

    public Iterator getComponentNames() {
        return mBus.getComponentNames();
    }

    public void writeConfigurationFor(String pComponentName, Writer pWriter) throws IOException {
        mBus.writeConfigurationFor(pComponentName, pWriter);

    }

    public UUID getIdentifier() {
        return mBus.getIdentifier();
    }

    public Collection<Bus> getChildren() {
        return mBus.getChildren();
    }

    public void setProperty(String pComponentName,
                            String pPropertyName,
                            String pPropertyValue) throws BusException {
        mBus.setProperty(pComponentName, pPropertyName, pPropertyValue);
    }

    public List<Bus.Property> getProperties(String pComponentName) throws BusException {
        return mBus.getProperties(pComponentName);
    }

    public void writeConfiguration(Writer pWriter) throws IOException {
        mBus.writeConfiguration(pWriter);
    }
}
