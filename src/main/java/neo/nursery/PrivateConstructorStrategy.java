/*
 * Creates instances through a class's no-argument constructor even when that constructor is
 * private.
 */
package neo.nursery;

import java.lang.reflect.Constructor;

/**
 * Makes a private, non-parameterized
 * constructor accessible and invokes it.
 */
class PrivateConstructorStrategy implements NewInstanceStrategy {

  @Override
  public Object newInstance(String pName, BusEventAggregator pBusEventAggregator, Class pClass) throws Exception  {
    // The call is reported before the lookup, so the event is sent even when no such constructor
    // exists.
    pBusEventAggregator.privateConstructorCalled(pName, pClass.getName());
    Constructor constructor = pClass.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }
  
}
