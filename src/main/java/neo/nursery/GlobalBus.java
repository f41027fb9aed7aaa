package neo.nursery;

import org.apache.log4j.Logger;

/**
 * Static Bus creation and handling.
 */
public class GlobalBus {

    /**
     * The global bus.
     *
     */
    private static Bus globalBus = null;

    /**
     * True if in test mode.
     *
     */
    private static boolean testBus = false;

    /**
     * Category to use.
     *
     */
    private static final Logger CAT = Logger.getLogger(GlobalBus.class);

    /**
     * Shutdown hook that destroys the global bus.
     *
     */
    private static Thread hook;

    // Private constructor. This is used to prevent this class to get
    // instantiated.
    private GlobalBus() {
    }

    /**
     * Get the global Bus. If the global Bus is not already defined it is
     * created.
     *
     * @return Global bus.
     * @throws BusException
     * @see #createGlobalBus(String)
     */
    public static synchronized Bus getGlobalBus() throws BusException {
        // Synchronized like createGlobalBus, so another thread waits until the bus is initialized.
        if (globalBus == null) {
            createGlobalBus();
        }
        return globalBus;
    }

    /**
     * Get the name associated with components inside a given Nursery. This
     * method is used to find the name of a component when only the component
     * instance is available.
     *
     * @param pComponent
     *            The component for which a name is requested.
     * @return The name of the component, or <code>null</code> if no component
     *         with the given object value was found.
     */
    public static String getComponentNameFor(Object pComponent) {
        try {
            return getGlobalBus().getComponentNameFor(pComponent);
        }
        catch (BusException e) {
            CAT.warn("Reverse lookup failed:" + e.toString(), e);
        }
        return null;
    }

    /**
     * Safely retrieve a service instance from the global bus.
     * @param pName the name of the service.
     * @return the service instance, or null.
     */
    public static Object lookupSafe(String pName) {
        try {
            return getGlobalBus().lookupSafe(pName);
        }
        catch (BusException e) {
            CAT.warn("Safe lookup of object '" + pName + "' failed:" + e.toString());
            CAT.debug("Exception details: ", e);
        }

        return null;
    }

    /**
     * Get the object for the given named component.
     *
     * @param pName
     *            The name of the component.
     * @return An instance of the component denoted by the given name.
     * @throws BusException
     *             If a matching component was not found.
     */
    public static Object lookup(String pName) throws BusException {
        return getGlobalBus().lookup(pName);
    }

    /**
     * Create the global Bus without specifying a component to initialize.
     *
     * @throws BusException
     */
    static synchronized void createGlobalBus() throws BusException {
        createGlobalBus("/Initial");
    }

    /**
     * Also called from the shutdown hook, which clears the hook first because removing a hook
     * while shutdown is running throws.
     */
    static synchronized void destroy() {
        BusFactory.destroyBus(globalBus);
        globalBus = null;
        if (hook != null) {
            Runtime.getRuntime().removeShutdownHook(hook);
            hook = null;
        }
    }

    /**
     * Create the global Bus.
     *
     * @param pBootStrapper
     *            Initial component to initialize.
     * @throws BusException
     */
    static synchronized void createGlobalBus(String pBootStrapper) throws BusException {

        // do not set up a GlobalBus if we already have a GlobalBus
        if (globalBus != null) {
            return;
        }
        hook = new Thread("Global Bus Shutdown Hook") {
            public void run() {
                GlobalBus.hook = null;
                GlobalBus.destroy();
            }
        };
        // Registered before bootstrapping so the bus is destroyed at JVM exit even if
        // initialization later fails.
        Runtime.getRuntime().addShutdownHook(hook);

        BusImpl newBus = new BusImpl();
        Configurator multipleConfigurator = new PropertyFileConfigurator(new ResourceDepot(
                "/com/drasatia/configuration/bootstrap"));
        CAT.info("Bootstrapping from: " + multipleConfigurator.toString());
        try {
            newBus.setBootstrapConfigurator(multipleConfigurator);
        }
        catch (BusException e) {
            // If the following system property is set, we will ignore the
            // exception, and let the
            // GlobalBus not initialize
            if ("ignore".equals(System.getProperty("neo.nursery.GlobalBus"))) {
                // we can initialize an ErrorConfigurator, that will throw an
                // exception on
                // demand for properties
                newBus.setConfigurator(
                    new ErrorConfigurator("The GlobalBus was not initialized"));
            } else {
                e.printStackTrace();
                System.err.println("Nursery is not initialized.\n"
                        + "To initialize Nursery, it must be configured with a file called\n"
                        + "'com/drasatia/configuration/bootstrap/Nursery.properties' and "
                        + "it must\n" + "resolve to a 'neo.nursery.Bootstrapper' class, listing the\n"
                        + "configuration layers that the Nursery should use.\n"
                        + "The system will now exit.\n"
                        + "To allow normal execution of the JVM in this state, "
                        + "set the system\npropery 'neo.nursery.GlobalBus' to "
                        + "'ignore'");
                // Despite the message, both branches install the same ErrorConfigurator and carry
                // on; only the printed diagnostics differ.
                newBus.setConfigurator(new ErrorConfigurator(
                    "The GlobalBus was not initialized"));
            }
        }
        newBus.setDisplayName("Global");
        // Published before initialize so that components looking up the global bus during
        // initialization get this bus rather than starting a second one.
        globalBus = newBus;
        newBus.initialize(pBootStrapper);
    }

    /**
     * Create a new Bus based on the given Configurator.
     *
     * @param pConfigurator
     *            Configuration to follow.
     * @return A non-parented Bus containing the supplied components.
     */
    public static Bus createBus(Configurator pConfigurator) {
        BusImpl newBus = new BusImpl();
        newBus.setConfigurator(pConfigurator);
        return newBus;
    }

    /**
     * Create a temporary Global Bus to use for testing.
     *
     * @param pConfigurator
     *            Configuration.
     * @throws BusException
     */
    public static synchronized void createTestBus(
            Configurator pConfigurator) throws BusException {

        // A test bus may replace only an absent bus or an earlier test bus.
        if (globalBus != null && !testBus) {
            // Don't set up a test Bus while in a production environment
            throw new BusException("Test Bus cannot be created "
                    + "in a production environment!");
        }
        testBus = true;
        BusFactory.destroyBus(globalBus);
        BusImpl newBus = new BusImpl();
        newBus.setConfigurator(pConfigurator);
        globalBus = newBus;
        newBus.initialize();
    }

    /**
     * Main method.
     *
     * @param pArgs
     *            Optional boot strap component.
     * @throws BusException
     */
    public static void main(String[] pArgs) throws BusException {
        if (pArgs.length > 0) {
            createGlobalBus(pArgs[0]);
        }
        else {
            createGlobalBus();
        }
    }
}
