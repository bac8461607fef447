/*
 * Parses a COBOL data description into a LegacyRecordNode tree. parse runs CobolPreprocessor on
 * the given path or MFS spec, feeds the text to IwCobolParser through a StringReader, and keeps
 * the parser's root. getFields flattens that root into LegacyField objects, so parse must run
 * first. Until then getRoot returns null.
 */
package com.melnero.legacymetadata.fd.javaImpl;

import com.cydetia.common.ILogger;
import com.melnero.legacymetadata.ILegacyMetadata;
import com.melnero.legacymetadata.LegacyField;
import com.melnero.legacymetadata.LegacyRecordNode;

import java.io.StringReader;

public class FDParser implements ILegacyMetadata {
	
	IwCobolParser cp;

	String source;

	ILogger logger;
	String rootName;
	
	LegacyRecordNode root = null;

	@SuppressWarnings("unused")
	private FDParser() {};
	
	/**
	 * rootName is passed to a new parser on each parse call.
	 */
	public FDParser(String rootName, ILogger logger) {
		this.logger = logger;
		this.rootName = rootName;
	}	
	public void parse(String source) throws com.melnero.legacymetadata.ParseException {
		this.source = source;
		
		try {
			
			String cleanCobol = CobolPreprocessor.preProcess(logger, source);
			
			StringReader sr = new StringReader(cleanCobol);
			cp = new IwCobolParser(sr);
			cp.setLogger(logger);
			cp.setRootName(rootName);
			cp.DataDescriptions();

			// If an earlier step throws, root keeps whatever an earlier successful call stored.
			root = cp.getRoot();
			if(root == null)
				throw new IllegalStateException("Exception parsing " + source);
				
			logger.debug(source + " has been parsed");
			
		} catch(Exception e) {
			// Any exception, including the IllegalStateException for a null root, is logged and
			// rethrown as IllegalStateException with the source and the original message.
			logger.error("Exception parsing " + source);
			throw new IllegalStateException("Exception parsing " + source + ":" + e.getMessage());
		} catch(TokenMgrError tme) {
			// Token errors that reach this handler are turned into the checked ParseException.
			throw new com.melnero.legacymetadata.ParseException(tme.getMessage());
		}
	}
	
	public LegacyField[] getFields()  {
		
		if(root == null)
			throw new IllegalStateException("Must call parse before getfields()");
		
		return root.toLegacyFieldArray();		
	}	


	public LegacyRecordNode getRoot() {
		return this.root;
	}
}
