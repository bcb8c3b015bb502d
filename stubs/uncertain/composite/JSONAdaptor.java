// Stand-in for the host framework: turns a JSONObject into a CompositeMap.
package uncertain.composite;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONAdaptor {

	public static CompositeMap toMap(JSONObject json) {
		return toMap("json", json);
	}

	static CompositeMap toMap(String name, JSONObject json) {
		CompositeMap map = new CompositeMap(name);
		for (String key : json.keySet()) {
			Object value = json.get(key);
			if (value instanceof JSONArray) {
				for (Object item : (JSONArray) value)
					map.childs.add(toNode(key, item));
			} else if (value instanceof JSONObject)
				map.childs.add(toNode(key, value));
			else
				map.put(key, value);
		}
		return map;
	}

	static CompositeMap toNode(String name, Object value) {
		if (value instanceof JSONObject)
			return toMap(name, (JSONObject) value);
		CompositeMap node = new CompositeMap(name);
		node.setText(String.valueOf(value));
		return node;
	}
}
