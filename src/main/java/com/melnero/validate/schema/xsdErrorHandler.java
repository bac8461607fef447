package com.melnero.validate.schema;

import com.cydetia.common.INode;
import com.melnero.util.LocaleStringManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class xsdErrorHandler
 * Implements the error handler interface
 */
public class xsdErrorHandler implements ErrorHandler {
	
	/**
	 * Keyed by node, so each node keeps at most one message, the first one reported for it.
	 */
	private Map     xsd_errors = new HashMap();
	private xsdHandler vHandler = new xsdHandler();
	private INode   root       = null;
	private LocaleStringManager lsm;
	
	/** 
 	*  constructor.
 	*/
	public xsdErrorHandler(LocaleStringManager lsm) {
		this.lsm = lsm;
	}

	/** 
	 * Method warning
	 *@see     org.xml.sax.ErrorHandler#warning
 	 *@param 	e 
 	*/
	public void warning(SAXParseException  e) throws SAXException {
		String fullnode = "";
		ArrayList all = vHandler.getList();
		// With no path entries the fault cannot be mapped to a node, so it is raised instead of
		// recorded.
		if (all.size() == 0){
			throw new SAXException(lsm.getString("ex.xsd.error")+e);
		}
		// Index 0 is skipped because lookups start from root. For entries root, order, item this
		// builds "order.item.", and the lookup uses "order.item".
		for (int j=1;j<all.size();j++){
			fullnode = fullnode+all.get(j)+".";
		}
		// an error of the root element itself is recorded against the root
		INode node = fullnode.length() == 0 ? root : root.findNodeByPath(fullnode.substring(0,fullnode.length()-1));
		// Later messages for a node already recorded are dropped.
		if (!xsd_errors.containsKey(node)) {
			xsd_errors.put(node,e.getMessage());
		}
	}
	/** 
	 * Method error
	 *@see     org.xml.sax.ErrorHandler#error
 	 *@param 	e 
 	*/
	public void error(SAXParseException  e) throws SAXException {
		String fullnode = "";
		ArrayList all = vHandler.getList();
		if (all.size() == 0){
			throw new SAXException(lsm.getString("ex.xsd.error")+e);
		}
		for (int j=1;j<all.size();j++){
			fullnode = fullnode+all.get(j)+".";
		}
		// an error of the root element itself is recorded against the root
		INode node = fullnode.length() == 0 ? root : root.findNodeByPath(fullnode.substring(0,fullnode.length()-1));
		if (!xsd_errors.containsKey(node)) {
			xsd_errors.put(node,e.getMessage());
		}
	}
	/** 
	 * Method fatalError
	 *@see     org.xml.sax.ErrorHandler#fatalError
 	 *@param 	e 
 	*/
	public void fatalError(SAXParseException e) throws SAXException {
		String fullnode = "";
		ArrayList all = vHandler.getList();
		if (all.size() == 0){
			throw new SAXException(lsm.getString("ex.xsd.error")+e);
		}
		for (int j=1;j<all.size();j++){
			fullnode = fullnode+all.get(j)+".";
		}
		// an error of the root element itself is recorded against the root
		INode node = fullnode.length() == 0 ? root : root.findNodeByPath(fullnode.substring(0,fullnode.length()-1));
		if (!xsd_errors.containsKey(node)) {
			xsd_errors.put(node,e.getMessage());
		}
	}
	/** 
	 * Method setContentHandler
	 * Set the content handler so that we can get path information on errors
 	 *@param 	handler 
 	*/
	public void setContentHandler(xsdHandler handler) {
		// This must be the handler given to the parser, so the path entries match the element
		// being parsed.
		vHandler = handler;
	}
	/** 
	 * Method setroot
	 * Set the root node so we can map faults to nodes
 	 *@param 	node 
 	*/
	public void setroot(INode node) {
	    root = node;
	}
	/** 
	 * Method get_xsd_errors
	 * Provide a list of errors
 	 *@return    Map 
 	*/
	public Map get_xsd_errors() {
		// This is the live map, so callers see entries added by later parses.
		return xsd_errors;
	}
}
