package com.melnero.util;

import com.cydetia.common.IDocument;
import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;

/**
 * Basic INode Manipulation Routines.
 * Collection of routines used to perform basic manipulation of generic
 * iNode structures in a Document tree.
 *
 */
public class INodeTools {

    /**
     * attachNewNode creates every node through this one XmlDocument, whatever document
     * referenceNode belongs to.
     */
    private static IDocument nodeFactory = new XmlDocument();

    /**
     * Private Default Constructor
     */
    private INodeTools() {
        super();
    }

    /**
     * Delete all empty nodes
     * Recursively delete all empty nodes.  Any node without any children
     * and no value will be removed.
     *
     * @param inputnode INode
     */
    public static void deleteEmptyNodes(INode inputnode) {
        // Both neighbours are read before anything is snipped, so removing this node does not lose
        // the way to them. Recursion goes one level deeper for each sibling as well as for each
        // generation.
        INode first = inputnode.getFirstChildNode();
        INode right = inputnode.getRightNode();
        if (right != null) {
            deleteEmptyNodes(right);
        }
        if (first != null) {
            deleteEmptyNodes(first);
        } else {
            // A leaf with a null or empty value is removed at once.
            if (inputnode.getValue() == null || inputnode.getValue().length() == 0) {
                inputnode.snipNode();
                return;
            }
        }
        // Children are handled first, so a parent whose children were all removed and which has no
        // value of its own is removed too. Empty chains collapse from the bottom up.
        if (inputnode.getValue() == null || inputnode.getValue().length() == 0) {
            if (inputnode.getFirstChildNode() == null) {
                inputnode.snipNode();
            }
        }
    }

    /**
     * Attach a new node
     * This routine creates a new node with the specified name and value,
     * and then appends it to the specified node.
     *
     * @param referenceNode INode
     * @param name          String
     */
    public static INode attachNewNode(INode referenceNode, String name, String value) {
        INode newNode = nodeFactory.createNode(name);
        if (value != null)
            newNode.setValue(value);
        referenceNode.setLastChildNode(newNode);
        return newNode;
    }

    /**
     * Attach a new node
     * This routine creates a new node with the specified name and no value,
     * and then appends it to the specified node.
     *
     * @param referenceNode INode
     * @param name          String
     */
    public static INode attachNewNode(INode referenceNode, String name) {
        return attachNewNode(referenceNode, name, null);
    }

    /**
     * Get pathnode
     * Get the INode corresponding to the specified passed xpath,
     * or null if it does not exist.
     *
     * @param node   INode
     * @param pathString String
     */
    public static INode getPathNode(INode node, String pathString) {
        if (node == null) {
            return null;
        }

        XPATH path = new XPATH(pathString);

        INode basenode = node.findNodeByPath(path.elementPath);
        if (basenode == null) {
            return null;
        }

        // When the path has an attribute part, the element is returned only if that attribute
        // exists.
        if (path.attributeName != null) {
            if (basenode.getAttribute(path.attributeName) == null) {
                basenode = null;
            }
        }
        return basenode;
    }

    /**
     * Gets the Value of a passed nodepath.
     *
     * This returns the value of the node identified by the XPATH.
     * If the xpath points to an attribute then the text value of that attribute is returned.
     *
     * @param node
     * @param pathString
     * @return A string with the value of the node or null if the value cannot be computed.
     */
    public static String getPathValue(INode node, String pathString) {

        INode basenode = getPathNode(node, pathString);

        if (basenode == null) {
            return null;
        }

        // Parsed again because getPathNode returns only the node, not the parsed path.
        XPATH path = new XPATH(pathString);

        String content = basenode.getValue();
        if (path.attributeName != null) {
            content = basenode.getAttribute(path.attributeName);
        }
        return content;
    }

    private static class XPATH {

        final String attributeName;
        final String elementPath;

        XPATH(String xpath) {
            if (xpath == null) {
                throw new IllegalArgumentException("xpath cannot be null");
            }

            int indexAt = xpath.indexOf('@');
            if (indexAt != -1) {
                // Only the first '@' splits the path. Examples: "a/b.@id" and "a/b@id" both give
                // element path "a/b" and attribute "id"; "@id" gives an empty element path.
                elementPath = xpath.substring(0, indexAt > 0 && xpath.charAt(indexAt - 1) == '.' ? indexAt - 1 : indexAt);
                attributeName = xpath.substring(indexAt + 1);
            } else {
                attributeName = null;
                elementPath = xpath;
            }
        }
    }
}
