/*
 * Turns a fixed-format COBOL data description into simpler text for the parser. The description is
 * read from a file path, or from an MFS message source when the name starts with "MFS:". Comment,
 * page-eject, SKIP and EJECT lines, and lines of seven characters or fewer, become empty lines.
 * Lines whose text columns are all blank are dropped. Every other line keeps only its trimmed
 * program-text columns. The whole result is upper-cased before it is returned.
 */
package com.melnero.legacymetadata.fd.javaImpl;

import com.cydetia.common.ILogger;
import com.melnero.legacymetadata.mfs.MFS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CobolPreprocessor {
	
	/**
	 * These are zero-based bounds on the kept text, from index 6 (the indicator column) up to but
	 * not including 72. This cuts off the six leading sequence characters and anything past column
	 * 72.
	 */
	private final static int PREPROCESSOR_COLUMN_START = 6;
	private final static int PREPROCESSOR_COLUMN_END = 72;

	public static String preProcess(ILogger logger, String fileName) {
		
		BufferedReader buffer = null;
		FileInputStream fis = null;
		
		// "MFS:name" or "MFS:name#message" reads the description of a MSG from an MFS source
		if(fileName.startsWith("MFS:")) {
			
			int fmtdelim = fileName.indexOf("#");
			if(fmtdelim > 0) {
				String format = fileName.substring(fmtdelim + 1);
				// The part between "MFS:" and '#' names the source and the part after '#' selects
				// the message, so "MFS:ABC#M1" gives source "ABC" and format "M1".
				MFS mfs = new MFS(logger, fileName.substring(4, fmtdelim));
				buffer = mfs.toCobolDataDescription(format);
			}
			else {
				MFS mfs  = new MFS(logger, fileName.substring(4));
				// Without a '#', the whole rest of the name is the source and null is passed as
				// the format.
				buffer = mfs.toCobolDataDescription(null);
			}
				
		}
		else {
			File file = new File(fileName);

			fis = null;
			buffer = null;
			try {
				fis = new FileInputStream(file);
				buffer = new BufferedReader(new InputStreamReader(fis));
			}
			catch(IOException ioe) { 
				ioe.printStackTrace();
				// A file that cannot be opened is reported as an unchecked IllegalStateException
				// carrying the IOException text.
				throw new IllegalStateException(ioe.toString());
			}
		}
		
		StringBuffer sb = new StringBuffer();
		try {
			String s = null;
			while((s = buffer.readLine()) != null) {
				int len = s.length();
				// A line of seven characters or fewer has nothing past the indicator column, so
				// only its newline is written.
				if(len > 7) {
					// comment and page-eject lines are kept as blank lines
					char indicator = s.charAt(6);
					if(indicator == '*' || indicator == '/') {
						sb.append("\n");
						continue;
					}
					
					String t = s.substring(PREPROCESSOR_COLUMN_START, (len < PREPROCESSOR_COLUMN_END? len : PREPROCESSOR_COLUMN_END)).trim();
					if(t.startsWith("SKIP") || t.startsWith("EJECT")) {
						sb.append("\n");
						continue;
					}
					len = s.length();
					// keep only the program text area of the line
					t = s.substring(PREPROCESSOR_COLUMN_START, (len < PREPROCESSOR_COLUMN_END? len : PREPROCESSOR_COLUMN_END));
					t = t.trim();
					// A line that is blank within the text columns is skipped without even a
					// newline, so output lines can fall out of step with input lines.
					if(t.length() == 0)
						continue;
						
					// a dot that does not end the line is replaced by 'X'
					int dotpos = t.indexOf('.');
					if(dotpos != -1)
					{
						// Only the first dot is checked. In "PIC 9.99." it sits at index 5, before
						// the end, so the text becomes "PIC 9X99.". A single trailing dot, as in
						// "05 A PIC X.", is left alone.
						if(dotpos < t.length() -1)
							t = t.substring(0, dotpos) + "X" + t.substring(dotpos + 1);
					}

					
					sb.append(t);
				}
				sb.append("\n");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e.toString());
		}
		finally {
			if(fis != null)
				try { fis.close(); } catch(IOException ioe) {}
		}
		
		// Upper-casing covers everything, quoted literals included.
		return sb.toString().toUpperCase();
	}
}
