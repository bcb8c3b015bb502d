// Stand-in for the host framework: fills each ${path} with the value at that path of a context.
package uncertain.composite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextParser {

	public static String parse(String text, CompositeMap context) {
		Matcher matcher = Pattern.compile("\\$\\{([^}]*)\\}").matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Object value = context.getObject(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		return matcher.appendTail(result).toString();
	}
}
