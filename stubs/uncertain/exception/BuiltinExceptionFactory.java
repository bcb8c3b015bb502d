// Stand-in for the host framework: makes the error for a missing attribute.
package uncertain.exception;

public class BuiltinExceptionFactory {

	public static ConfigurationFileException createAttributeMissing(Object source, String attributeName) {
		return new ConfigurationFileException("attribute_missing", new Object[] { attributeName }, source);
	}
}
