package com.cydetia.common;

import java.io.InputStream;

/**
 * Interface for basic Document operations, as well as the get/set of the data
 * off the doc for functions of the IBackEndAdapter, which must at least know
 * about Document.  The Document can be built into an implementation of a 
 * "puller" adapter; it cannot be built into a "pusher" adapter.
 */

public interface IDocument
{
	

	/**
	 * Returns a DOM document as byte[] for use when the IDocument is only
	 * used on the back-end of the Adapter level.
	 */
	public byte[] getBytes();
	
	/**
	 * Sets a DOM document as byte[] for use when the IDocument is only
	 * used on the back-end of the Adapter level.
	 */	
	public void setBytes(byte[] iw);
	
	/**
	 * Returns a String as char[] for use when the IDocument is only
	 * used on the back-end of the Adapter level.
	 */
	public char[] getChars();
	
	/**
	 * Sets a String as char[] for use when the IDocument is only
	 * used on the back-end of the Adapter level.
	 */	
	public void setChars(char [] ia);
		
	/**
	 * Get the entire XML document as an XML node tree. 
	 * If you do not have a particular format of document (ie. you do not intend
	 * to override the standard IHandlerInMessage and IHandlerOutMessage), then
	 * the default implementation of Document must also implement this interface
	 * method.
	 * @return an INode interface to an XML Node tree. 
	 */
	public INode getRootTree();    
        
	/**
	 * Get the entire node tree as an XML document string.  If you do not have
	 * a particular format of document (ie. you do not intend to override the
	 * standard IHandlerInMessage and IHandlerOutMessage), then the default 
	 * implementation of Document must also implement this interface method.
	 * @return a string, containing a serialized xml document
	 */
	public String getRootXML();
    
    /**
     * Sets the Document using the INode interface of the 
     * individual Document.
     * @param node An object implementing INode
     */
    public void setRootTree(INode node);

	/**
	 * The input xml, as a string, should be parsed into a DOM or JDOM here,
	 * and passed into the InMessage to be left untouched by the engine.
	 * @param xml a String containing the XML document.  This should not be
	 * null, it can be zero length, but that will not constitute a valid
	 * document in cases where a subsequent Handler needs to read it.  At least
	 * the below GenericHandlerIn.getxml() works for NOT finding a string and
	 * setting the string to zero, in such case if the string is zero, the 
	 * getxml() will be set to <nulldoc/>, but note that this will not be the
	 * case for any other Handler, the doc is generally only set as null, and
	 * if the doc is null when an attempt is made to read it, an NPE will
	 * occur.
	 * @exception Exception    
	 */
	public void setRootXML(String  xml) throws Exception;
	
	/**
	 * The input xml, as an InputStream, will be parsed into a Document object
	 * here, and passed into the InMessage to be left untouched by the engine.
	 */
	public void setRootXML(InputStream xml) throws Exception;	
	    
    /**
     * Create and return a node within this document. This will be used to 
     * add additional nodes to the document
     * @param name the name of the node
     * @return the newly created node, or null if the node could not be created
     */
    public INode createNode(String name);


}
