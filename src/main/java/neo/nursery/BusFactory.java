package neo.nursery;

/**
 * The factory for buses. The concept of a <em>bus</em> is that it is able to
 * instantiate objects based on a configuration.
 */
public class BusFactory {
    
    // ----
    // CREATE BUS OBJECT
    // ----

    /**
     * Create a {@link Bus bus} given a configurator.
     * @return A bus.
     */
    public static Bus createBus (Configurator pConfigurator) {
        BusImpl result = new BusImpl();
        result.setConfigurator(pConfigurator);
        // initialize runs after the configurator is set, since setup depends on it.
        result.initialize();
        return result;
    }

    /**
     * Create a {@link Bus bus} given a configurator, and a classloader.
     * @return A bus.
     */
    public static Bus createBus (Configurator pConfigurator, ClassLoader pClassLoader) {
        BusImpl result = new BusImpl();
        // Class loader is set before initialize so that initialization uses it.
        result.setClassLoader(pClassLoader);
        result.setConfigurator(pConfigurator);
        result.initialize();
        return result;
    }

    /**
     * Create a {@link Bus bus} given a configurator, and a parent bus.
     * @param pParent The parent bus, or null.
     * @return A bus
     */
    public static Bus createBus (Configurator pConfigurator,
                                 Bus pParent) {
        BusImpl result = new BusImpl();
        result.setConfigurator(pConfigurator);
        // Parent is set before initialize; a null parent gives a top-level bus.
        result.setParent(pParent);
        result.initialize();
        return result;
    }
    
    /**
     * Sets up a named sub-bus of the given parent, using the given
     * classloader.
     *
     * @param pConfigurator the configurator that has the
     *        configuration to wire up.
     * @param pParent       the parent bus, or null. A sub-bus of a
     *        {@link BusImpl} parent is registered so that it can be found
     *        using {@link Bus#getChildren()}.
     * @param pClassLoader  the classloader to use.
     * @param pName         the name of the sub-bus
     * @return the newly created sub bus.
     */
    public static Bus createBus (Configurator pConfigurator,
                                 Bus pParent,
                                 ClassLoader pClassLoader,
                                 String pName) {
        BusImpl result = new BusImpl();
        result.setClassLoader(pClassLoader);
        result.setConfigurator(pConfigurator);
        result.setParent(pParent);
        result.setDisplayName(pName);
        result.initialize();
        // Only a BusImpl parent tracks children; other parents are not told of the sub-bus.
        if (pParent instanceof BusImpl) {
            BusImpl bus = (BusImpl) pParent;
            bus.rememberChild(result);
        }
        return result;
    }

    // ----
    // DESTROY BUS OBJECT
    // ----
    
    /**
     * Destroy the global bus.
     * 
     * @throws BusException if the global bus could not be destroyed.
     */
    public static void destroyBus() throws BusException {
        // Delegates to GlobalBus; buses made by createBus are destroyed with destroyBus(Bus).
        GlobalBus.destroy();
    }
    
    /**
     * Destroy the bus <code>pBus</code> and remove it from its parent's
     * children.
     */
    public static void destroyBus (Bus pBus) {
        // Any bus that is not a BusImpl is left untouched.
        if (pBus instanceof BusImpl) {
            BusImpl bus = (BusImpl) pBus;
            bus.destroy();

            // Unregister the destroyed bus from a BusImpl parent.
            if ((bus.getParent() != null)
                && (bus.getParent() instanceof BusImpl)) {
                ((BusImpl) bus.getParent()).forgetChild(bus);
            }
        }
    }
    
}
