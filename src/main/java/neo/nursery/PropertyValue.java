/*
 * Gives access to one configuration value in several forms: its raw text, plain and expanded
 * strings, and object forms.
 */
package neo.nursery;

public interface PropertyValue {

  String getUnparsedValue() throws BusException;

  Object getExpandedObject() throws BusException;

  Object getObject() throws BusException;

  String getValue() throws BusException;

  String getExpandedValue() throws BusException;

  boolean isMeaningless() throws BusException;


}
