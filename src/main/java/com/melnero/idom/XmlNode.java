/*
 * Keeps an XML element as a node of a tree of plain links: each node points to its parent, its
 * first child and its next (right) sibling, and XmlParser in the same package reads firstchild
 * directly. Every move of a node (setFirstChildNode, setLastChildNode, replace) first calls
 * snipNode, which unlinks it from its old parent and sibling chain, so a node sits in at most one
 * child list. There is no left or tail link, so left neighbours and last children are found by
 * walking the sibling chain from the parent's first child. Searches go depth first in document
 * order, except findNodeByNameEnd, which tries later children first. toFlat writes only the start
 * tag and value, escaped through XMLUtils unless the node is marked CDATA.
 */
package com.melnero.idom;

import com.cydetia.common.INode;
import com.melnero.util.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory XML tree node of XmlDocument.  Each node holds its parent, its first
 * child and its right sibling; names are kept as parsed, prefixes included.
 */
public class XmlNode implements INode
{
	private String name;
	private String value;
	/**
	 * LinkedHashMap keeps attributes in insertion order, which getAttributeNames and toFlat
	 * follow; setting an existing name again keeps its place and replaces the value.
	 */
	private Map attributes = new LinkedHashMap();
	private boolean cdata;

	/**
	 * Package-private so XmlParser can read firstchild; right is null for the last sibling, parent
	 * null for a root or detached node.
	 */
	XmlNode parent;
	XmlNode firstchild;
	XmlNode right;

	/**
	 * Creates a node with no value, attributes or children.
	 * @param name the qualified name of the node
	 */
	public XmlNode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value == null ? "" : value;
	}

	public void setValue(String data)
	{
		value = data;
	}

	public String getAttribute(String name)
	{
		return (String) attributes.get(name);
	}

	public void setAttribute(String name, String ivalue)
	{
		attributes.put(name, ivalue);
	}

	public Iterator getAttributeNames()
	{
		return attributes.keySet().iterator();
	}

	public List getAllChildren()
	{
		return getAllChildren(null);
	}

	public List getAllChildren(String name)
	{
		List list = new ArrayList();
		for (XmlNode c = firstchild; c != null; c = c.right)
			if (name == null || name.equals(c.name))
				list.add(c);
		return list;
	}

	public INode findChildByName(String s)
	{
		for (XmlNode c = firstchild; c != null; c = c.right)
			if (c.name.equals(s))
				return c;
		return null;
	}

	public INode getNthChildNode(int n)
	{
		XmlNode c = firstchild;
		// n counts from 1: for n = 3 the loop steps right twice; past the end c becomes null, and
		// any n below 1 gives null.
		for (int i = 1; c != null && i < n; i++)
			c = c.right;
		return n < 1 ? null : c;
	}

	public INode getFirstChildNode()
	{
		return firstchild;
	}

	public INode getLastChildNode()
	{
		XmlNode c = firstchild;
		while (c != null && c.right != null)
			c = c.right;
		return c;
	}

	public INode getRightNode()
	{
		return right;
	}

	public INode getLeftNode()
	{
		if (parent == null || parent.firstchild == this)
			return null;
		XmlNode c = parent.firstchild;
		// Relies on this node being in its parent's child chain, which the linking methods keep
		// true.
		while (c.right != this)
			c = c.right;
		return c;
	}

	public INode getParentNode()
	{
		return parent;
	}

	public void setFirstChildNode(INode firstChild)
	{
		XmlNode c = (XmlNode) firstChild;
		c.snipNode();
		c.parent = this;
		c.right = firstchild;
		firstchild = c;
	}

	public void setLastChildNode(INode lastChild)
	{
		XmlNode c = (XmlNode) lastChild;
		// Unlinking before the last child is looked up matters when c is already a child here: it
		// is removed first and then appended, rather than linked after itself.
		c.snipNode();
		XmlNode last = (XmlNode) getLastChildNode();
		c.parent = this;
		if (last == null)
			firstchild = c;
		else
			last.right = c;
	}

	public String snipNode()
	{
		if (parent != null)
		{
			XmlNode left = (XmlNode) getLeftNode();
			if (left == null)
				parent.firstchild = right;
			else
				left.right = right;
		}
		parent = null;
		right = null;
		return name;
	}

	public void replace(INode p)
	{
		XmlNode old = (XmlNode) p;
		// Both nodes leave their places: this one takes over old's parent, the link from old's
		// left neighbour (or the parent's firstchild) and old's right sibling, while old ends
		// detached with its own children kept.
		snipNode();
		if (old.parent != null)
		{
			XmlNode left = (XmlNode) old.getLeftNode();
			if (left == null)
				old.parent.firstchild = this;
			else
				left.right = this;
		}
		parent = old.parent;
		right = old.right;
		old.parent = null;
		old.right = null;
	}

	/**
	 * Searches this node, its subtree, then each right sibling and that sibling's subtree, so it
	 * can return a node outside this node's own subtree.
	 */
	public INode findNodeByName(String s)
	{
		// the right siblings in a loop, so that many siblings do not make a deep recursion
		for (XmlNode n = this; n != null; n = n.right)
		{
			// A trailing "*" matches by prefix, so "soap:*" finds "soap:Body"; a lone "*" matches
			// the first node visited.
			if (s.endsWith("*") ? n.name.startsWith(s.substring(0, s.length() - 1)) : n.name.equals(s))
				return n;
			INode found = n.firstchild == null ? null : n.firstchild.findNodeByName(s);
			if (found != null)
				return found;
		}
		return null;
	}

	public INode findNodeByNameEnd(String s)
	{
		if (name.equals(s))
			return this;
		// Later children are tried before earlier ones, but within each child its own name is
		// tested before its descendants.
		for (XmlNode c = (XmlNode) getLastChildNode(); c != null; c = (XmlNode) c.getLeftNode())
		{
			INode found = c.findNodeByNameEnd(s);
			if (found != null)
				return found;
		}
		return null;
	}

	public INode findByNameIgnoreCase(String s)
	{
		for (XmlNode n = this; n != null; n = n.right)
		{
			if (n.name.equalsIgnoreCase(s))
				return n;
			INode found = n.firstchild == null ? null : n.firstchild.findByNameIgnoreCase(s);
			if (found != null)
				return found;
		}
		return null;
	}

	public List findAllByName(String name, List startIn)
	{
		if (startIn == null)
			startIn = new ArrayList();
		// Matches are added to the given list in document order, a parent before its descendants.
		if (this.name.equals(name))
			startIn.add(this);
		for (XmlNode c = firstchild; c != null; c = c.right)
			c.findAllByName(name, startIn);
		return startIn;
	}

	public INode findNodeByPath(String path)
	{
		// Only the first name is sought anywhere, through findNodeByName; the rest must be direct
		// children: "Envelope.Body.Fault" finds Envelope, then its child Body, then Body's child
		// Fault, else null.
		String[] names = path.split("\\.");
		INode node = findNodeByName(names[0]);
		for (int i = 1; node != null && i < names.length; i++)
			node = node.findChildByName(names[i]);
		return node;
	}

	public String getPath()
	{
		return parent == null ? name : parent.getPath() + "." + name;
	}

	public void removeNamePrefixes()
	{
		// Without a colon indexOf gives -1 and substring(0) keeps the name; "soap:Body" becomes
		// "Body". Attribute names keep their prefixes.
		name = name.substring(name.indexOf(':') + 1);
		for (XmlNode c = firstchild; c != null; c = c.right)
			c.removeNamePrefixes();
	}

	public INode cloneTree()
	{
		XmlNode copy = new XmlNode(name);
		copy.value = value;
		copy.cdata = cdata;
		copy.attributes.putAll(attributes);
		// Appending each copy at the end keeps the children in their original order.
		for (XmlNode c = firstchild; c != null; c = c.right)
			copy.setLastChildNode(c.cloneTree());
		return copy;
	}

	public void setCDATA(boolean yes)
	{
		cdata = yes;
	}

	public boolean isCDATA()
	{
		return cdata;
	}

	/**
	 * Gives the start tag of the node with its attributes, followed by its value; or an
	 * empty-element tag when the node has neither value nor children.
	 */
	public String toFlat()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('<').append(name);
		for (Iterator i = attributes.keySet().iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			sb.append(' ').append(key).append("=\"").append(XMLUtils.encode2XML((String) attributes.get(key))).append('"');
		}
		// Attributes alone still give the empty-element form, e.g. <a x="1"/>.
		if (firstchild == null && (value == null || value.length() == 0))
			return sb.append("/>").toString();
		sb.append('>');
		// Children and the end tag are never written here; a CDATA value goes out unescaped inside
		// its section.
		if (value != null)
		{
			if (cdata)
				sb.append("<![CDATA[").append(value).append("]]>");
			else
				sb.append(XMLUtils.encode2XML(value));
		}
		return sb.toString();
	}
}
