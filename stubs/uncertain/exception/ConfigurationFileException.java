// Stand-in for the host framework: an error with a code and its arguments.
package uncertain.exception;

import java.util.Arrays;

public class ConfigurationFileException extends Exception {

	public ConfigurationFileException(String code, Object[] args, Object source) {
		super(code + " " + Arrays.toString(args));
	}
}
