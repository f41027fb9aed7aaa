package neo.nursery;

/**
 * A Depot configurator is a Configurator connected to a Depot.
 */
public interface DepotConfigurator extends Configurator {
	/**
	 * The Depot this configurator reads its configuration from.
	 */
	Depot getDepot();
}
