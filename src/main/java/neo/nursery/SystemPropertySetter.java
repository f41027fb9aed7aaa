package neo.nursery;

/**
 * Use by setting your system properties automatically
 *
 */
public class SystemPropertySetter
{
	public void addProperty(String name, String value)
	{
		// Sets the property for the whole JVM, including values read by the parser's
		// system-property expansion.
		System.setProperty(name, value);
	}
}
