package com.melnero.validate.schema;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class xsdHandler
 * Content handler of the xsdParser: keeps the names of the elements
 * open at the current point of the parse, the root first, so that
 * the xsdErrorHandler can map a fault to its node.
 */
public class xsdHandler extends DefaultHandler {

	private ArrayList list = new ArrayList();

	/** 
 	*  constructor.
 	*/
	public xsdHandler() {
	}

	/** 
	 * Method getList
	 *@return    the names of the open elements, the root first
 	*/
	public ArrayList getList() {
		return list;
	}

	public void startDocument() {
		list.clear();
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		list.add(qName);
	}

	public void endElement(String uri, String localName, String qName) {
		list.remove(list.size() - 1);
	}
}
