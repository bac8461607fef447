package com.cydetia.common;

import java.util.Iterator;

/**
 * Interface for a 'context' that is used to associate information to a single
 * document or message flow.  Context is passed between handlers, adapters, documents,
 * dispatchers, and providers, basically anywhere there is flow.
 *
 * Context is not limited to the attributes defined here and the IContextProvider
 * implementations are not required to have Attributes of any kind.  The definitions
 * below are just built-in attributes that are currently supported.
 * 
 * Context should be considered MT-Unsafe, such that contexts are not passed between
 * threads, they are re-instantiated or cloned for use by another task.
 * 
 * It is possible for other handlers to be added at deployment time to Generic, SOAP, or
 * ECI messages and of course those handlers may depend on the existence of certain
 * attributes in the Context.  But those plugin points are not referred to here, ONLY those
 * attributes that are used by the product itself.
 */
public interface IContext 
{

	/**
	 * Attribute for the location, or source of a message.  So if the docment came
	 * from a certain queue and file, the location would be set as the combination
	 * of those things with some type of delimiter that makes sense.  The delimiter is
	 * not important because it is not parsed out, it is only passed along.  The adapter
	 * and document that produce a Generic, ECI, or SOAP docment should set this
	 * attribute.
	 */
	public static final String LOCATION = "iwaf.location";	
	
	/**
	 * Attribute that indicates that a record was not found in the resultset from a
	 * host system.  This is relevant for adapters like DB2 and Oracle.  The setter
	 * of this attribute should be the IInputAdapter, the reader should be the
	 * IOutputAdapter.  The value of this string should be Boolean.  If not found
	 * an exception should be thrown.
	 */
	public static final String REC_NOT_FOUND = "iwaf.recNotFound";	

	/**
	 * Attribute that indicates what the MessageID on a host message was.  This is
	 * typically set by the IInputAdapter after a search for a particular MessageID.
	 * This attribute is required for I/O of ECI.  The setter of this attribute should
	 * be the IInputAdapter, the reader should be the IOutputAdapter.  The value of
	 * this string must be a String.  If the attribute is not found when it is required
	 * then an exception should be thrown.
	 */	
	public static final String ADAPTER_MSGID = "iwaf.adapterMessageId";	

	/**
	 * Attribute that indicates what the MessageID should be on the outbound message.
	 * In IOutgoingHandlers and IMessage implementations for SOAP and ECI, it may
	 * be set based on incoming messages, then combined with the transforms to create
	 * an outgoing message of some type.
	 */	
	public static final String MSGID = "iwaf.messageId";	

	/**
	 * Attribute that indicates what the CorrelationID of a message is.  For example,
	 * in ECI, if a message comes in with a MSG_ID of 12345, and you need an OUT_XML
	 * of 12345 attached to the out message as the MSG_ID, then you would set this
	 * attribute as RefMsgID = 12345.  This is done is the IHandlerInMessage.validate()
	 * methods or IMessage.validate() methods.
	 */	
	public static final String REF_MSGID = "iwaf.refMessageId";	

	/**
	 * Attribute that indicated what the input document type was.  Can be XML, CLOB,
	 * or BLOB.
	 */	
	public static final String INPUT_TYPE = "iwaf.inDocType";	

	/**
	 * Attibute that indicates what the output document type should be.  For example, if
	 * all incoming xml needs to be executed in an outgoing stored procedure, then your
	 * IHandlerInMessage.validate() or IMessage.validate() could set this attribute to
	 * CLOB (stored procs cannot provide xml directly), which would be picked up by
	 * your output adapter, which could then convert the xml into BLOB and execute.
	 * In addition, when your output adapter returns a message, it can then be read by
	 * your IOutgoingHandler or IMessage, which could then read the output adapter's
	 * return code and set it as the MSGID, thus setting what goes back to the UM.
	 */	
	public static final String OUTPUT_TYPE = "iwaf.outDocType";	

	/**
	 * Attribute that indicates what the acknowledgment for a fire-and-forget message
	 * should be.
	 */	
	public static final String ACKNOWLEDGMENT = "iwaf.acknowledgment";	

	/**
	 * Place to "drop off" and complete error report, this can be "Errorized" by other
	 * components.  Should be of type StringBuffer.
	 */	
	public static final String VALIDATION_REPORT = "iwaf.validationReport";	
	
	/**
	 * Indicates whether validation was successful
	 */	
	public static final String VALIDATION_SUCCESS = "iwaf.validationSuccess";	
	
	/** 
	 * Used to to indicate the ID of this batch message
	 */	
	public static final String BATCH_ID = "iwaf.batchID";	
	
	/** 
	 * Used to indicate the size of the batch
	 */	
	public static final String BATCH_SIZE = "iwaf.batchSize";	
	
	/** 
	 * Used to indicate the sequence location of this message in a the batch
	 */	
	public static final String BATCH_MSG_SEQ = "iwaf.batchMsgSeq";	
	
	/**
	 * Type for xml documents [only honored by some !XXXProvider classes]
	 */	
	public static final String TYPE_XML = "XML";

	/**
	 * Type for for CLOB documents [only honored by some !XXXProvider classes]
	 */	
	public static final String TYPE_CLOB = "CLOB";
	
	/**
	 * Type for for BLOB documents [only honored by some !XXXProvider classes]
	 */	
	public static final String TYPE_BLOB = "BLOB";
	
	/**
	 * Gets an attribute from the Context.  If the attribute doesn't exist then
	 * null is returned.
	 * @param  name the name of the attribute.
	 * @return the attribute value, or null.
	 */
	public Object getAttribute(String name);

	/** 
	 * Gets an Iterator, where each element in the Iterator is a String
	 * that is the name of an attribute of this context.  With this iterator you
	 * can get the names of the attributes in the context, then do a
	 * getAttribute(name) to get the attribute value.
	 * @return an iterater with the names of all attributes in the contact.
	 */
	public Iterator attributeNames();

	/**
	 * Sets an attribute in the context, any existing attribute with the
	 * same name will be replaced.
	 * @param name the name of the attribute.
	 * @param value the value of the attribute.
	 */
	public void setAttribute(String name, Object value);

	/**
	 * Removes an attribute, if the attribute is not found then nothing
	 * happens.
	 * @param name the name of the attribute.
	 */
	public void removeAttribute(String name);
}
