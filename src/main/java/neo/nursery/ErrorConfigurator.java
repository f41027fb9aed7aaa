package neo.nursery;

import java.util.Properties;

/**
 * A Configurator that throws a BusException with a fixed message whenever
 * properties are requested.
 */
class ErrorConfigurator implements Configurator {
	private final String mMessage;

	public ErrorConfigurator(String pMessage) {
		mMessage = pMessage;
	}

	public Properties getPropertiesFor(String name) throws BusException {
		throw new BusException(mMessage);
	}
}
