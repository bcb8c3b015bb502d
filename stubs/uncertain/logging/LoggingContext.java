// Stand-in for the host framework: hands out loggers that write through java.util.logging.
package uncertain.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import uncertain.composite.CompositeMap;

public class LoggingContext {

	public static ILogger getLogger(CompositeMap context, String topic) {
		final Logger logger = Logger.getLogger(topic);
		return new ILogger() {
			public void config(String message) {
				logger.config(message);
			}

			public void log(Level level, String message, Throwable thrown) {
				logger.log(level, message, thrown);
			}
		};
	}
}
