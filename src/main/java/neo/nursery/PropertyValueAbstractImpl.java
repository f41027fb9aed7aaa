/*
 * Base class for property values. It keeps the raw text, rejects null at construction, and gives
 * subclasses a logger named after their concrete class.
 */
package neo.nursery;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public abstract class PropertyValueAbstractImpl implements PropertyValue {

  private final String mUnparsedValue;
  protected final Logger mLogger = Logger.getLogger(getClass());

  protected PropertyValueAbstractImpl(String pUnparsedValue) throws BusException {
    Validate.notNull(pUnparsedValue, "UnparsedValue may not be null");
    mUnparsedValue = pUnparsedValue;
  }

  @Override
  public String getUnparsedValue() throws BusException {
    return mUnparsedValue;
  }


}
