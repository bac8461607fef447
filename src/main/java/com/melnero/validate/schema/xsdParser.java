/*
 * Wraps a Xerces SAX reader, created by class name, that sends parse events to a given content
 * handler and does not resolve external entities. Callers build it, may set an error handler,
 * switch schema validation on and name a no-namespace schema, then call parseIt with a reader or a
 * stream. The two constructors do the same setup and differ only in where the localized message
 * manager comes from. Setup, feature and property failures come back as plain Exception with a
 * localized message in front.
 */
package com.melnero.validate.schema;

import com.melnero.util.LocaleStringManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Locale;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Class xsdParser
 * a special parser for XML schema checking
 */
public class xsdParser {

	/**
	 * Holds the setup failure message; once either catch sets it the constructor throws, so any
	 * built instance has a reader.
	 */
	private String cause = null;
	private XMLReader sp = null;
	private LocaleStringManager lsm;
	
	/** 
	 * constructor.
 	 * @param 	thehandler 
 	 * @exception 	Exception 
 	*/
	public xsdParser(ContentHandler thehandler, LocaleStringManager lsm) throws Exception {
		this.lsm = lsm;
		try	{
			// A missing or unloadable parser class ends up in one of the two catches below instead
			// of escaping.
			sp = (XMLReader)Class.forName("org.apache.xerces.parsers.SAXParser").newInstance();
			// do not resolve external entities
			sp.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sp.setContentHandler(thehandler);
		} catch (Exception e) {
			cause = lsm.getString("ex.xsd.SAXnotfound") + e;
		} catch (NoClassDefFoundError ncdfe) {
			// NoClassDefFoundError is an Error, not an Exception, so the catch above would not see
			// it.
			cause = lsm.getString("ex.xsd.noclassfound");
		}
		
		if (cause != null) {
			throw new Exception(cause);
		}
	}
	/** 
 	 * constructor.
 	 * @param 	thehandler 
 	 * @exception 	Exception 
 	*/
	public xsdParser(ContentHandler thehandler) throws Exception {
		// No manager is passed in, so messages come from the iwutillocale bundle for the default
		// locale.
		this.lsm = LocaleStringManager.getManager(this, "iwutillocale", Locale.getDefault());
		try	{
			sp = (XMLReader)Class.forName("org.apache.xerces.parsers.SAXParser").newInstance();
			// do not resolve external entities
			sp.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sp.setContentHandler(thehandler);
		} catch (Exception e) {
			cause =lsm.getString("ex.xsd.SAXnotfound")+e;
		} catch (NoClassDefFoundError ncdfe) {
			cause = lsm.getString("ex.xsd.noclassfound");
		}
		
		if (cause != null) {
			throw new Exception(cause);
		}
	}
	/** 
 	 * Method parseIt
 	 *@param 	reader 
 	 *@exception 	Exception 	
 	 *@exception 	IOException 
 	*/
	public void parseIt(Reader reader) throws IOException, Exception {
		// Unlike the stream overload, a SAXException is not wrapped here and leaves through the
		// Exception clause.
		sp.parse(new InputSource(reader));
	}
	
	/** 
 	 * Method parseIt
 	 *@param 	inputStream 
 	 *@exception 	Exception 	
 	 *@exception 	IOException 
 	*/
	public void parseIt(InputStream inputStream) throws IOException, Exception {
		try {
			sp.parse(new InputSource(inputStream));
		} catch (SAXException sx) {
			// Wraps SAX failures, including any that an error handler rethrows, in a localized
			// Exception; an IOException passes through unwrapped.
			throw new Exception (lsm.getString("ex.xsd.parsefailstream")+sx);
		} 
	}
	
	/** 
 	 * Method SetHandler
 	 *@param 	newHandler 
 	*/
	public void SetHandler(ContentHandler newHandler) {
		sp.setContentHandler(newHandler);
	}
	
	public ContentHandler getContentHandler() {
		return sp.getContentHandler();
	}
	/** 
 	 * Method SetValidationOn
 	 *@exception 	Exception 
 	*/
	public void SetValidationOn() throws Exception {
		try {
			// turn on schema validation
			sp.setFeature("http://xml.org/sax/features/validation", true);
			sp.setFeature("http://apache.org/xml/features/validation/schema", true);
			// The three features are set in order, so if a later one is refused, the earlier ones
			// stay on.
			sp.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
		} catch (SAXNotRecognizedException sx) {
			throw new Exception (lsm.getString("ex.xsd.featurenotfound")+sx);
		} catch (SAXNotSupportedException ex) {
			throw new Exception (lsm.getString("ex.xsd.featurenotsupported")+ex);
		}
	}
	/** 
 	 * Method SetValidationOff
 	 *@exception 	Exception 
 	*/
	public void SetValidationOff() throws Exception {
		try {
			// Turns off the same three features that SetValidationOn turns on.
			sp.setFeature("http://xml.org/sax/features/validation", false);
			sp.setFeature("http://apache.org/xml/features/validation/schema", false);
			sp.setFeature("http://apache.org/xml/features/validation/schema-full-checking", false);
		} catch (SAXNotRecognizedException sx) {
			throw new Exception (lsm.getString("ex.xsd.featurenotfound")+sx);
		} catch (SAXNotSupportedException ex) {
			throw new Exception (lsm.getString("ex.xsd.featurenotsupported")+ex);
		}
	}
	/** 
 	 * Method setSchemaLocation
 	 *@param 	path 
 	 *@exception 	Exception 
 	*/
	public void setSchemaLocation(String path) throws Exception {
		// The path is used only for documents whose elements have no namespace, and is read on the
		// next parse.
		try {
			// set the schema for the root element (no namespace)
			sp.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",path);
		} catch (SAXNotRecognizedException sx) {
			throw new Exception (lsm.getString("ex.xsd.propertynotfound")+sx);
		} catch (SAXNotSupportedException ex) {
			throw new Exception (lsm.getString("ex.xsd.propertynotsupported")+ex);
		}
	}
	
	public void setErrorHandler(ErrorHandler error)
	{
		// With no error handler set, SAX ignores validation errors and warnings, so a caller that
		// wants them must set one before parseIt.
		sp.setErrorHandler(error);
	}
}
