package com.melnero.idom;

import com.cydetia.common.IDocument;
import com.cydetia.common.INode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class represents an XML document at the broad, most unspecified level.  Generally, no
 * specifications are made about what is actually in here, however since the document can be
 * read by more than one handler, the in-memory document could contain instances of DOM, JDOM,
 * or some proprietary XML implementation.  Using this interface, you get close to Turnkey 
 * opportunities for integration with XML user or integrator plugins.
 *
 */
public class XmlDocument implements IDocument
{
	private static final String DOCUMENT_BUILDER_FACTORY_URI = "javax.xml.parsers.DocumentBuilderFactoryImpl";
	private static final String PARSER_FACTORY_URI = "org.apache.xerces.jaxp.SAXParserFactoryImpl";
	private static final String NL = System.getProperty("line.separator");
	
	private String encoding = "UTF-8";

	private XmlNode root; // XML DOM Document.
	/**
	 * Output buffer reused by every printTree call. It grows and never shrinks, so one instance
	 * must not be printed from two threads at once.
	 */
	private char mb[] = new char[16384];
	private int mblen;
	private byte[] bytes;
	private char[] chars;

	/**
	 * Creates a new, empty XML document.  The root (see below) will be
	 * null.
	 */
	public XmlDocument()
	{
	}

	/**
	 * Creates a new XML docuemnt, based on the input string.  It re-parses
	 * the string into an internal representation.
	 * @param xml the XML in the document
	 * @exception Exception on parsing errors
	 */
	public XmlDocument(String xml) throws Exception
	{
		parse(xml);
	}

	/**
	 * Creates a new XML docuemnt, based on the InputStream.  This constructor
	 * encapsulates the building of the specific XML tree used by the 
	 * XML handling of the engine to create the Documents.
	 * @param is the XML in the document.
	 * @exception Exception on parsing errors.
	 */
	public XmlDocument(InputStream is) throws Exception
	{
		parse(is);
	}


	/**
	 * Gets a new node, in this tree implementation, in the document as XmlNode
	 * @param name the name of the new node
	 * @return an XML node interface (or null).
	 */
	public INode createNode(String name)
	{
	    return new XmlNode(name);	
	}

	/**
	 * Get the DOM node tree in the document.  The tree must be set with a
	 * call to setRootTree() OR you must call setRootXML() for this to work.
	 * This must be in this particular interface, specifically XmlNode.  However
	 * as the document evolves this interface should be generalized to NOT have
	 * ANY specific classes or interfaces, even import substitution is best.
	 * @return an INode interface to an XML Node tree (or null).
	 */
	public INode getRootTree()
	{
		return root;
	}

	/**
	 * Convenience method to return the document as an XML text string, if no
	 * tree has been set it returns null.
	 * @return a string, containing a serialized xml document
	 */
	public String getRootXML()
	{
		// A null root gives null here, so the "<nulldoc/>" branch of printTree is never reached
		// from this method.
		if (root == null)
			return null;
		else
			return printTree();
	}

	/**
	 * Sets the DOM node tree in the document, if the tree has already been
	 * set then it will be replaced.
	 * @param root the XML node tree in the document
	 */
	public void setRootTree(INode root)
	{
		// Any INode other than an XmlNode fails with ClassCastException. Null clears the tree.
		this.root = (XmlNode)root;
	}

	/**
	 * The input xml, as a string, will be parsed into an XML DOM here,
	 * and passed into the InMessage to be left untouched by the engine.
	 * This will be parsed in to the internal XML engine DOM implementation.
	 * It is HIGHLY recommended that you override the methods in this class
	 * to accept the XML representation passed to you.
	 * @param xml the document to parse
	 * @exception Exception if the creation of the XML document fails
	 */
	public void setRootXML(String xml) throws Exception
	{
		parse(xml);
	}

	/**
	 * Sets the root-node of the content, given a stream of XML.
	 * @param xml the stream of XML
	 * @exception Exception if parsing the XML fails.
	 */
	public void setRootXML(InputStream xml) throws Exception
	{
		parse(xml);	
	}


	private void parse(InputStream in) throws Exception
	{
		//See if JAXP available, if so do it that way.
		InputSource is = new InputSource(in);
		
		XMLReader sax = null;
		
		// Prefer the namespace-aware JAXP parser. If it cannot be built, fall back to Xerces by
		// class name; a failure there leaves this method as SAXException.
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			SAXParser sp = f.newSAXParser();
			sax = sp.getXMLReader();
		}
		catch(Exception e){
			sax = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		}
		// Done before parse so external entity references are not fetched. Readers lacking these
		// features are still used.
		disableExternalEntities(sax);
		
		XmlParser parser = new XmlParser();
		sax.setContentHandler(parser);
		// The parser also receives lexical events such as comments and CDATA boundaries. A reader
		// without this property throws SAXNotRecognizedException.
		sax.setProperty("http://xml.org/sax/properties/lexical-handler", parser);		
		sax.parse(is);
		
		// root is replaced only after a successful parse. On any exception the previous tree
		// stays.
		this.root = parser.getResult();
	}
	
	
	private void parse(String xml) throws Exception
	{
		//See if JAXP available, if so do it that way.
		StringReader sr = new StringReader(xml);
		InputSource is = new InputSource(sr);
		
		XMLReader sax = null;
		
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			SAXParser sp = f.newSAXParser();
			sax = sp.getXMLReader();
		}
		catch(Throwable e){
			sax = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		}
		disableExternalEntities(sax);
		
		XmlParser parser = new XmlParser();
		sax.setContentHandler(parser);
		sax.setProperty("http://xml.org/sax/properties/lexical-handler", parser);
		sax.parse(is);
		
		this.root = parser.getResult();
	}	

	/**
	 * Turns off resolving of external entities where the reader supports it.
	 */
	private static void disableExternalEntities(XMLReader sax)
	{
		try {
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(SAXException e){
			// reader does not support these features
		}
	}


	private String printTree(){
		mblen = 0;
		if (root != null)
			doflat(root, true, 0);
		else
			append("<nulldoc/>");
			
		return new String(mb, 0, mblen);
	}
	
	/**
	 * Does a "dump" or "print" or "getxml()" or "toflat" of the document.  Technically,
	 * there is no guarantee that the doc will be the exact same xml in the exact
	 * same order if used as input to getxml(inputStream) unless your input adheres
	 * to a Canonical document.
	 */
	private void doflat(XmlNode node, boolean indent, int level){

		// Any Throwable, including StackOverflowError from a very deep tree, is printed and
		// swallowed. The caller gets whatever was appended so far.
		try {		
			boolean closed = false;
			// The top level gets no leading newline and each level indents three spaces, so level
			// 2 starts with a newline and 6 spaces.
			if (indent && level > 0){
				append(NL);
				
				for (int i=0; i<level; i++)  append("   ");			
			}
							
			String flattened = node.toFlat();			
			append(flattened);
			if (flattened.endsWith("/>"))
				closed = true;
	
			if (node.firstchild != null)
				doflat(node.firstchild, indent, level+1);
	
			// Walk the right siblings at this level, closing each element before emitting the
			// next.
			while (node.right != null){
				if (! closed){					
					// The end tag goes on its own line only when the element had children. A leaf
					// closes inline, e.g. <a>x</a>.
					if (node.firstchild != null){	
								
						append(NL);
						for (int i=0; i<level; i++)  append("   ");						
					}
					append("</");
					append(node.getName());
					append(">");
				}
				closed = true;
				node = node.right;
				if (node == null)
					break;
				if (indent){
					append(NL);
					for (int i=0; i<level; i++)  append("   ");					
				}
				closed = false;
				flattened = node.toFlat();				
				append(flattened);
				if (flattened.endsWith("/>"))
					closed = true;		
				if (node.firstchild != null)
					doflat(node.firstchild, indent, level+1);				
			}
			
			if (! closed){
				if (indent && node.firstchild != null){
					append(NL);
					for (int i=0; i<level; i++)  append("   ");				
				}
				append("</");
				append(node.getName());
				append(">");
			}
		}
		catch(Throwable e){
			System.out.println("+++++++++++ throw in doflat: "+e);
			e.printStackTrace();
		}
	}		

	
	private void append(String add){
		final int alen = add.length();
		
		if ((mblen + alen) > this.mb.length){
			final char[] tmp;
    			
			int addamt;
			// Grow by twice the used length below 4,000,000 chars, else by 100,000. Example:
			// length 16384, mblen 16000, adding 500 grows by 32000 to 48384.
			if (mblen < 4000000)
				addamt = mblen * 2;			
			else
    			addamt = 100000;
   			
   			// Needed when mblen is small (0 on the first call), where doubling alone would not fit
   			// a large string.
   			if (alen > addamt)
   				addamt += alen;
    			
   			tmp = new char[addamt+mb.length];
       						
   			System.arraycopy(mb, 0, tmp, 0, mblen);
   			mb = tmp;
		}

   		final char[] adda = add.toCharArray();
   		System.arraycopy(adda, 0, mb, mblen, alen);
   		mblen += alen;			
	}

	/**
	 * Testing static method.
	 */
	public static void main(String[] argv) throws Exception
	{

		final String path = argv.length > 0 ? argv[0] : "g:\\xfoc\\components\\test.xml";
		BufferedReader in = new BufferedReader(new FileReader(path));

		StringBuffer sb = new StringBuffer(2000);
		char buff[] = new char[8196];		
		while (true){
			int cnt = in.read(buff, 0, buff.length);
			if (cnt == -1)
				break;
			sb.append(buff, 0, cnt);
		}
		
		String xml = sb.toString();

		XmlDocument doc = new XmlDocument(xml);
		System.out.println(doc.getRootXML());
	}

	/**
	 * Returns a DOM document as byte[] for use when the IDocument is only
	 * used on the back-end of the Adapter level.
	 */
	public byte[] getBytes() {
		// Returns the stored array itself. bytes and chars are kept apart from the parsed tree and
		// never derived from it.
		return bytes;
	}
	
	/**
	 * Sets a DOM document as byte[] for use when the IDocument is only
	 * used on the back-end of the Adapter level.
	 */	
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * Returns a String as char[] for use when the IDocument is only
	 * used on the back-end of the Adapter level.
	 */
	public char[] getChars() {
		return chars;
	}
	
	/**
	 * Sets a String as char[] for use when the IDocument is only
	 * used on the back-end of the Adapter level.
	 */	
	public void setChars(char [] chars) {
		this.chars = chars;
	}

}
