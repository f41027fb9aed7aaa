package neo.nursery;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A bootstrapper holds configuration layers, each a {@link Configurator},
 * ordered by their key.
 * 
 */
public class Bootstrapper {
    private SortedMap<String, Configurator> mAllLayers;

    /**
     * Create an empty bootstrapper.
     * 
     */
    public Bootstrapper () {
        mAllLayers = new TreeMap<String, Configurator>();
    }
    
    public void addLayer (String pKey, Configurator pConfigurator) {
        // A duplicate key replaces the earlier layer rather than adding a second one.
        mAllLayers.put(pKey, pConfigurator);
    }

    /**
     * @return the layers, in key order.
     */
    public List<Configurator> getAllLayers() {
        // Returns a copy, so changes to the list do not alter the layers held here.
        return new ArrayList<Configurator>(mAllLayers.values());
    }
    
    @Override
    public String toString() {
        return "Bootstrapper with configuration layers: " + mAllLayers;
    }
}
