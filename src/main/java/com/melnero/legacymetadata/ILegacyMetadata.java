/*
 * Contract for parsing a definition string and exposing LegacyField descriptors.
 */
package com.melnero.legacymetadata;

public interface ILegacyMetadata {
		public void parse(String defn) throws ParseException;
		public LegacyField[] getFields();
}
