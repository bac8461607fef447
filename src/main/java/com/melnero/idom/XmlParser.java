package com.melnero.idom;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the XmlNode tree of XmlDocument.  Namespace declarations
 * are put back as xmlns attributes of the element that declares them; the text of a
 * leaf element is kept exactly, whitespace between child elements is dropped.
 */
public class XmlParser extends DefaultHandler implements LexicalHandler
{
	private XmlNode root;
	private ArrayList stack = new ArrayList();
	private ArrayList prefixes = new ArrayList();
	private StringBuffer text = new StringBuffer();
	private boolean cdata;

	public XmlParser()
	{
	}

	/**
	 * @return the root of the parsed document
	 */
	public XmlNode getResult()
	{
		return root;
	}

	public void startPrefixMapping(String prefix, String uri)
	{
		prefixes.add(prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix);
		prefixes.add(uri);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		XmlNode node = new XmlNode(qName.length() == 0 ? localName : qName);
		for (int i = 0; i < prefixes.size(); i += 2)
			node.setAttribute((String) prefixes.get(i), (String) prefixes.get(i + 1));
		prefixes.clear();
		for (int i = 0; i < atts.getLength(); i++)
			node.setAttribute(atts.getQName(i).length() == 0 ? atts.getLocalName(i) : atts.getQName(i), atts.getValue(i));
		if (stack.isEmpty())
			root = node;
		else
			((XmlNode) stack.get(stack.size() - 1)).setLastChildNode(node);
		stack.add(node);
		text.setLength(0);
		cdata = false;
	}

	public void endElement(String uri, String localName, String qName)
	{
		XmlNode node = (XmlNode) stack.remove(stack.size() - 1);
		if (node.firstchild == null)
			node.setValue(text.toString());
		else if (text.toString().trim().length() > 0)
			node.setValue(text.toString().trim());
		node.setCDATA(cdata);
		text.setLength(0);
		cdata = false;
	}

	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	public void startCDATA()
	{
		cdata = true;
	}

	public void endCDATA()
	{
	}

	public void startDTD(String name, String publicId, String systemId)
	{
	}

	public void endDTD()
	{
	}

	public void startEntity(String name)
	{
	}

	public void endEntity(String name)
	{
	}

	public void comment(char[] ch, int start, int length)
	{
	}
}
