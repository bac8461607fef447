package com.cydetia.common;

import java.util.Iterator;
import java.util.List;

/**
 * The repository for XML is in memory, however XML may be pushed out to
 * third party products that are capable of accepting XML getxml() from
 * the engine.
 * XML docs in the engine are stored in an in-memory tree structure that can be
 * manipulated by the handlers and componets that access the xml, this interface
 * represents a single node in the in-memory xml tree.  This interface
 * was created so the the engine can be agnostic to which memory-DOM implementation
 * is used.
 */

public interface INode
{

	/**
	* Returns name of the node.
	* @return - the node name
	*/
	public String getName();

	/**
	* This method is used to get the data in tree node.
	* @return the String value of the tree node, or "" if
	* there is no name
	*/
	public String getValue();

	/**
	* This method is used to set the data in tree node.
	* @param data - the string value to set on the node, there should never be
	* a null value set on node as data.
	*/
	public void setValue(String data);

	/**
	* This method is used to get a specific Tree node attribute.
	* @return the attribute value as a String
	* @param name - the attribute name passed by the user.
	*/
	public String getAttribute(String name);

	/**
	* This method is used to set a specific Tree node attribute.
	* @param name - the attribute name passed by the user.
	* @param ivalue - the value to set on the attribute.
	*/
	public void setAttribute(String name, String ivalue);

	/**
	* This method is used to get the list of children in the tree.  If there are
	 * no children, then a non-null list with nothing will be returned.
	 * @param name the name of the child to find.
	* @return a list that can be iterated through.
	*/
	public List getAllChildren(String name);

	/**
	* This method take the current node out of the document, it also fixes up
	* the child node the parent must point to.
	*/
	public String snipNode();

	/**
	* Finds a child node by name (Finds the first one matching, there could be
	* more than one, this only selects the first).
	* @param s name of required node.
	* @return node
	*/
	public INode findChildByName(String s);

	/**
	* Gets first child node, if no children, returns null.
	* @return a child node the number can be found with children.
	*/
	public INode getFirstChildNode();

	/**
	* Gets right-most child node, if no children, returns null.
	* @return a child node the number can be found with children.
	*/
	public INode getLastChildNode();

	/**
	* Sets the first child of this node.
	* @param firstChild the child of the current node
	*/
	public void setFirstChildNode(INode firstChild);

	/**
	* Sets the last child of this node.
	* @param lastChild the child of the current node
	*/
	public void setLastChildNode(INode lastChild);

	/**
	* This method is used to get a sibling node to the right of the current node.
	* @return - the sibling node
	*/
	public INode getRightNode();

    /**
    * This method is used to get a sibling node to the left of the current node.
    * @return - the sibling node
    */
    public INode getLeftNode();
    
	/**
	* Gets the parent node, an IXML node implementation will contain a pointer
	* to its parent.  So you can navigate up the tree as well as down it.
	* @return the parent node.
	*/
	public INode getParentNode();

	/**
	* Replaces the branch in the document specified by the user with current
	* branch.
	* @param p node in the tree of the document which is to be replaced
	*/
	public void replace(INode p);

	/**
	* Finds a node by name.  This implementation will look at this node and then
	* perform a depth-first, left to right search of the current node's
	* descendents and then the right sibling node, and so on up the tree.
	* @param s the name of the node to find (must match exactly).  If a string
	* containing a * is passed, this method becomes a request for the node that
	* exactly matches the first part of the string.
	* @return the found node, or null if no node is found
	*/
	public INode findNodeByName(String s);

	/**
	* Finds a node by name but starting at the LAST child and working backwards.
	* This is only used by the Axis SAX parser.
	* @param name name of node required.
	* @return node found, or null.
	*/
	//Utility method.
	public INode findNodeByNameEnd(String name);

	/**
	* Gets nth-most child node, if no children, or n out of range returns null.
	* @return a child node the number can be found with children.
	* @param n the ordinal of the required child node, from 1 to number of children.
	*/
	public INode getNthChildNode(int n);


	/**
	* This will find a node matching the name irrespective of case, this is fairly useless, deprecate it?
	* @param s the name to find, case is not important.
	* @return the found node, or null if it is not found.
	*/
	public INode findByNameIgnoreCase(String s);

	/**
	 * This will find all nodes in the tree matching a given name.  This does
	 * not use XPath, and merely calls down to Xerces released APIs, so the behavior
	 * of this method may change as Xerces is upgraded.
	 * @param name the exact name of the node(s) you want to select.
	 * @param startIn the node to start looking in.
	 * @return the list of found nodes, the list is non-null but will be empty if 
	 * no nodes are found.
	 */
	public List findAllByName(String name, List startIn);

	/**
	* This utility will get every str: NS prefix out of the document, this is in
	* pretty poor taste to be in this basic class!
	* Don't really feel like coding the entire method in full, so just be satisfied
	* that this could be coded to remove any type of tag input to it.
	* This is intended as a more generic version of oraRemoveWhiteSpace().
	*/
	public void removeNamePrefixes();

	/**
	* Gets a list of attribute names.
	* @return iterator with a help of which attribute names can be retrieved
	*/
	public Iterator getAttributeNames();

	/**
	 * This does a depth-first clone of the tree and all of its attributes and children.
	 * This is a deep-clone in an environment like Xerces where internal structures
	 * contain correct information to the doc so as not to require a serialization
	 * and re-parse of the doc.
	 */
	public INode cloneTree();

	/**
	 * This will take a string of n levels and find the node.  So given the docment
	 * "root.db.user", then findNodeByPath("root.db") will return the "db" node,
	 * findNodeByPath("root.db.user") will return the "user" node, and so on.  The
	 * doc is searched by the first string in the path from left to right, depth
	 * first.  There is no searching at any level.
	 * To be done:: provide index or search support so one could find something like
	 * "x.y=what".
	 * @param path the exact node names, separated by '.'
	 * @return a node if found, or null.
	 */
	public INode findNodeByPath(String path);

	/** 
	 * Gets the path of the current node in dot notation.
	 * @return the path 
	 */  
	public String getPath();

	/**
	 * Sets a node as CDATA value for printing.  Not implemented in all node implementations.
	 * @param yes if true, print node as CDATA.
	 */
	public void setCDATA(boolean yes);

	/**
	 * Indicates whether a node is a CDATA node or not.  Should be implemented often,
	 * as it really determines whether or not a value of a given node can be SET.
	 * @return s if true, print node as CDATA, null should be treated as false.
	 */
	public boolean isCDATA();

	/**
	 * Gets a list of all children, there is no filter as in getAllChildren(String s).
	 * This will NOT include attributes.
	 * @return the child list, the list will be empty of there are no children.
	 */
	public List getAllChildren();

}
