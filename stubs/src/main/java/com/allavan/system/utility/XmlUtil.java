/* Stand-in for the platform's XML helper: namespace-aware DOM parsing and lookups by local name. */
package com.allavan.system.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {

	private XmlUtil() {
	}

	public static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			trySet(factory, "http://xml.org/sax/features/external-general-entities", false);
			trySet(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			trySet(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder();
		} catch (Exception e) {
			throw new IllegalStateException("no XML parser", e);
		}
	}

	private static void trySet(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception e) {
			// the parser does not know the feature
		}
	}

	/** Parses the file; a missing or broken file fails with an IllegalArgumentException. */
	public static Document parseFile(String path) {
		try {
			return newBuilder().parse(new File(path));
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot parse " + path + ": " + e.getMessage(), e);
		}
	}

	public static Element getRoot(Document document) {
		return document == null ? null : document.getDocumentElement();
	}

	/** The first descendant element with the local name, or null. */
	public static Node findNode(Node parent, String localName) {
		List<Node> found = new ArrayList<Node>();
		collect(parent, localName, found, true);
		return found.isEmpty() ? null : found.get(0);
	}

	/** All descendant elements with the local name, in document order. */
	public static NodeList findNodes(Node parent, String localName) {
		final List<Node> found = new ArrayList<Node>();
		collect(parent, localName, found, false);
		return new NodeList() {
			public Node item(int index) {
				return index >= 0 && index < found.size() ? found.get(index) : null;
			}

			public int getLength() {
				return found.size();
			}
		};
	}

	/** The trimmed text of the first descendant element with the local name, or null. */
	public static String getNodeValue(Node parent, String childLocalName) {
		Node child = findNode(parent, childLocalName);
		if (child == null) {
			return null;
		}
		String text = child.getTextContent();
		return text == null ? null : text.trim();
	}

	public static String localName(Node node) {
		String name = node.getLocalName();
		if (name == null) {
			name = node.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0) {
				name = name.substring(colon + 1);
			}
		}
		return name;
	}

	private static boolean collect(Node parent, String localName, List<Node> found, boolean firstOnly) {
		if (parent == null) {
			return false;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (localName.equals(localName(n))) {
				found.add(n);
				if (firstOnly) {
					return true;
				}
			}
			if (collect(n, localName, found, firstOnly)) {
				return true;
			}
		}
		return false;
	}
}
