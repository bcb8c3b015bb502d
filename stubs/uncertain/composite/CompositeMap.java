// Stand-in for the host framework: a named node whose entries are its attributes, with a text and child nodes.
package uncertain.composite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompositeMap extends HashMap<String, Object> {

	String name;
	String text;
	List<CompositeMap> childs = new ArrayList<CompositeMap>();

	public CompositeMap(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<CompositeMap> getChilds() {
		return childs;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Walks a path such as /parameter/body or /parameter/@id from this map. */
	public Object getObject(String path) {
		return walk(path, false);
	}

	/** Stores value at path, as it is; with create, makes the nodes missing on the way. */
	public void putObject(String path, Object value, boolean create) {
		int i = path.lastIndexOf('/');
		Object parent = walk(path.substring(0, Math.max(i, 0)), create);
		if (parent instanceof CompositeMap)
			((CompositeMap) parent).put(path.substring(i + 1).replaceFirst("^@", ""), value);
	}

	Object walk(String path, boolean create) {
		Object node = this;
		for (String key : path.split("/")) {
			if (key.isEmpty())
				continue;
			if (!(node instanceof CompositeMap))
				return null;
			node = ((CompositeMap) node).child(key.replaceFirst("^@", ""), create);
		}
		return node;
	}

	Object child(String key, boolean create) {
		Object node = get(key);
		for (CompositeMap c : childs)
			if (node == null && key.equals(c.name))
				node = c;
		if (node == null && create) {
			node = new CompositeMap(key);
			childs.add((CompositeMap) node);
		}
		return node;
	}
}
