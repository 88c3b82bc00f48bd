/*
 * Parses an XML string with the JDK's DOM parser and copies it into a tree of Node objects. Each
 * node keeps its tag name, its text and its element children in document order; text, comment and
 * other non-element children are left out of the child list.
 */
package com.rallarel.common.util.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One XML element: its name, its text and its child elements.
 */
public class Node {

	private final String name;
	private final String text;
	private final ArrayList<Node> childNodes = new ArrayList<Node>();

	private Node(Element element) {
		name = element.getTagName();
		// getTextContent joins the text of all descendants, so a parent's text includes the text
		// of its children.
		text = element.getTextContent();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				childNodes.add(new Node((Element) children.item(i)));
			}
		}
	}

	/**
	 * Parses an XML document with the JDK's parser and returns its root element.
	 */
	public static Node parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature set, a document that carries a DOCTYPE declaration fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		return new Node(root);
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	/**
	 * Returns the node's own list, so changes a caller makes to it change the tree.
	 */
	public ArrayList<Node> getChildNodes() {
		return childNodes;
	}
}
