package neo.nursery;

import java.lang.reflect.Method;

/**
 * This strategy creates the service instance by invoking a static
 * parameterless method called "getInstance" on the class.
 */
class GetInstanceStrategy implements NewInstanceStrategy {

    /** {@inheritDoc} */
    public Object newInstance(String pName, BusEventAggregator pBusEventAggregator, Class pClass)
    throws Exception {
        // Only a public static no-argument getInstance is accepted; the listener is notified
        // before the call, so it hears of it even if invocation fails.
        Method m = pClass.getMethod("getInstance", null);
        pBusEventAggregator.methodInvoked(pName, m.getName());

        return m.invoke(null, null);
    }
}
