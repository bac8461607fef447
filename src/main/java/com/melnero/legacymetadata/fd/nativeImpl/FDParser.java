/*
 * Wraps a native parser loaded through JNI, whose methods take a context handle and node handles.
 * The constructor obtains the context, parse turns the description text into a tree handle, and
 * getFields then walks that tree in traversal order, turning each field node into a LegacyField.
 * Parsing again releases the old context and creates a new one, and finalize releases the context.
 * One node cursor, mNode, is shared by getFields and the private current-field getters, so those
 * getters read whatever node the last walk left.
 */
package com.melnero.legacymetadata.fd.nativeImpl;

import com.melnero.legacymetadata.ILegacyMetadata;
import com.melnero.legacymetadata.LegacyField;
import com.melnero.legacymetadata.ParseException;
import com.melnero.legacymetadata.fd.FdConstants;
import com.melnero.legacymetadata.fd.FdErrorMessage;

import java.util.ArrayList;

/**
 * Title: FDParser Description: This the top level class for the parsing of Focus Description files.
 */

public class FDParser implements ILegacyMetadata {

	static {
		// Loaded once when the class is initialized, before any native method can be called.
		System.loadLibrary("iwfdpars");
	}

	private native long FdParser();

	private native long nativeSetFdParms(long ctx, String parms);

	private native long nativeParse(long ctx, String fd);

	private native long nativeGetParseError(long ctx);

	private native String nativeGetParseErrorCard(long ctx);

	private native String nativeGetNodeName(long ctx, long node);

	private native String nativeGetNodeType(long ctx, long node);

	private native long nativeGetNodeLength(long ctx, long node);

	private native long nativeGetFldDec(long ctx, long node);

	private native long nativeGetNodeDataType(long ctx, long node);

	private native long nativeGetParent(long ctx, long node);

	private native long nativeGetFirstNode(long ctx, long node);

	private native long nativeGetLastNode(long ctx, long node);

	private native long nativeGetNextNode(long ctx, long node);

	private native long nativeGetPrevNode(long ctx, long node);

	private native long nativeGetNextTrav(long ctx, long node);

	private native long nativeDeInit(long ctx);


	// Context handle for the native parser
	private long ctx;

	/**
	 * Handle of the parsed tree; zero means nothing has been parsed, which getFields checks and
	 * parse uses to decide whether to reinitialize.
	 */
	private long mTree;

	private long mNode;

	public FDParser() {
		if (!init())
			throw new IllegalStateException("failed to init native code");
	}

	@Override
	protected void finalize() throws Throwable {
		deInit();
	}

	private boolean init() {
		// A zero handle from the native constructor means initialization failed, and the caller
		// throws.
		ctx = FdParser();
		if (ctx != 0)
			return true;
		else
			return false;
	}

	private void deInit() {
		nativeDeInit(ctx);
	}

	public void parse(String fd) throws ParseException {
		if (mTree != 0) {
			// two files cannot be parsed simultaneously
			// so clean up and re initialize
			deInit();
			if (!init())
				throw new IllegalStateException("failed to init native code");
		}
		// A zero tree handle means parsing failed; the error code, mapped to text by
		// FdErrorMessage, and the error card are read from the context and go into the
		// ParseException together with the input.
		mTree = nativeParse(ctx, fd);
		if (mTree == 0)
			throw new ParseException(
					FdErrorMessage.toString((int) nativeGetParseError(ctx)),
					nativeGetParseErrorCard(ctx), fd);
	}

	public int GetParseError() {
		return (int) nativeGetParseError(ctx);
	}

	public String GetParseErrorCard() {
		return nativeGetParseErrorCard(ctx);
	}

	public LegacyField[] getFields() {
		if (mTree == 0)
			throw new IllegalStateException("no file was parsed");
		ArrayList fa = new ArrayList();
		// Starts at the tree's first node and takes one traversal step before the loop, so that
		// first node itself is never turned into a field.
		mNode = nativeGetFirstNode(ctx, mTree);
		mNode = nativeGetNextTrav(ctx, mNode);
		while (mNode != 0) {
			// Only nodes whose type equals FD_FIELD_NODE become fields; other nodes are passed
			// over but still traversed.
			if (nativeGetNodeType(ctx, mNode).equals(FdConstants.FD_FIELD_NODE)) {
				LegacyField field = new LegacyField();
				field.setName(nativeGetNodeName(ctx, mNode));
				field.setLength(nativeGetNodeLength(ctx, mNode));
				field.setType(nativeGetNodeDataType(ctx, mNode));
				field.setDec(nativeGetFldDec(ctx, mNode));
				fa.add(field);
			}
			// The walk ends when the native side returns a zero node.
			mNode = nativeGetNextTrav(ctx, mNode);
		}
		LegacyField[] ia = new LegacyField[fa.size()];
		fa.toArray(ia);
		return ia;
	}

	private long getFirstChild() {
		return nativeGetFirstNode(ctx, mNode);
	}

	private String getCurrentFieldName() {
		if (mNode == 0)
			return null;
		if (nativeGetNodeType(ctx, mNode).equals(FdConstants.FD_FIELD_NODE))
			return nativeGetNodeName(ctx, mNode);
		return null;
	}

	private String getCurrentFieldType() {
		if (mNode == 0)
			return null;
		return nativeGetNodeType(ctx, mNode);
	}

	/**
	 * Returns 0 both when there is no current node and when the current node is not a field node.
	 */
	private int getCurrentFieldLength() {
		if (mNode == 0)
			return 0;
		if (nativeGetNodeType(ctx, mNode).equals(FdConstants.FD_FIELD_NODE))
			return (int) nativeGetNodeLength(ctx, mNode);
		return 0;
	}
}
