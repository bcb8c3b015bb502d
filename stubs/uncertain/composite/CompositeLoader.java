// Stand-in for the host framework: loads XML text into a CompositeMap tree with the JDK's parser.
package uncertain.composite;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompositeLoader {

	public CompositeMap loadFromString(String text, String encoding) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(encoding));
		return toMap(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
	}

	CompositeMap toMap(Element element) {
		CompositeMap map = new CompositeMap(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		StringBuilder text = new StringBuilder();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element)
				map.childs.add(toMap((Element) node));
			else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(node.getNodeValue());
		}
		if (text.toString().trim().length() > 0)
			map.setText(text.toString().trim());
		return map;
	}
}
