/*
 * Creates a component instance of a given class under a name.
 */
package neo.nursery;

interface NewInstanceStrategy {
  Object newInstance(String pName, BusEventAggregator pBusEventAggregator, Class pClass) throws Exception;
}
