/*
 * Builds SAX readers and converts strings between plain text and an underscore-coded form in which
 * spaces and punctuation are replaced by short letter codes. Both createXMLReader overloads share
 * the static parserFactory, which is configured lazily on first use and reused for every later
 * reader. The three encodeInvalidChars overloads apply the same character mapping and write the
 * result to a StringBuffer, a StringBuilder or an OutputStream. decodeInvalidChars reads the codes
 * back into the original characters, with encodeUnderscore making literal underscores survive that
 * round trip. encode2XML escapes markup characters as entities, and isXML only checks the outer
 * shape of a string.
 */
package com.melnero.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Every member is static, and the class keeps no mutable state besides parserFactory.
 */
public class XMLUtils {
  // Avoid creating new parser SAX factory
  static SAXParserFactory parserFactory = null;
  /**
   * Returns a namespace-aware reader whose factory has external general and parameter entities
   * switched off. The factory is built on the first call and stored in parserFactory, so later
   * calls only create a new parser from it. If building the factory, setting a feature or creating
   * the parser throws, the catch falls back to a reader created by class name, and any
   * SAXException from that fallback reaches the caller.
   */
  public static XMLReader createXMLReader() throws SAXException {

    XMLReader sax = null;

    try {
      // parserFactory is assigned only after both setFeature calls succeed, so a failing feature
      // leaves it null and the next call repeats the whole setup.
      if (parserFactory == null) {
        SAXParserFactory fac = SAXParserFactory.newInstance();
          fac.setNamespaceAware(true);
        fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        parserFactory = fac;
      }
      // Create the reader from the shared factory
      sax = parserFactory.newSAXParser().getXMLReader();
    }
    catch (Exception e) {
      sax = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    }
    return sax;
  }

  /**
   * Works like the no-argument overload, except that the fallback class is the caller's
   * SAXClassName. Both overloads share parserFactory, so once either has built it, the given name
   * is used only when building or creating the parser throws.
   */
  public static XMLReader createXMLReader(String SAXClassName) throws SAXException {

    XMLReader sax = null;

    try {

      if (parserFactory == null) {
        SAXParserFactory fac = SAXParserFactory.newInstance();
          fac.setNamespaceAware(true);
        fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        parserFactory = fac;
      }

      sax = parserFactory.newSAXParser().getXMLReader();
    }
    catch (Exception e) {
      sax = XMLReaderFactory.createXMLReader(SAXClassName);
    }

    return sax;
  }

  // the codes that follow an underscore in an encoded name, as decodeInvalidChars reads them
  private static final String[] CODES = { "nb", "amp", "cma", "dqt", "grt", "lpr", "lst", "pnd", "qst", "rpr", "scn",
    "slh", "spc", "sqt", "crt", "bng", "pct", "dlr", "pls", "per", "hyp", "usc" };

  // an underscore that would be read back as the start of a code is written as the code usc
  private static String encodeUnderscore(String msg, int i) {
    // Each code is compared at the position just after the underscore. For "a_amp", the underscore
    // is written as "_usc", and "a_uscamp" decodes back to "a_amp" rather than "a&". An underscore
    // at the end of the string, or one followed by other text, stays a plain "_".
    for (int j = 0; j < CODES.length; j++)
      if (msg.startsWith(CODES[j], i + 1))
        return "_usc";
    return "_";
  }

  /**
   * Fills a fresh buffer through the StringBuffer overload. The capacity of msg.length() + 24
   * leaves room for eight replacements before the buffer has to grow, since each replacement adds
   * three characters.
   */
  public static String encodeInvalidChars(String msg) {
    StringBuffer sv = new StringBuffer(msg.length() + 8*3);
    encodeInvalidChars(sv,msg);
    return sv.toString();
  }

  /**
   * Appends msg with each listed character replaced by its underscore code and all other
   * characters copied unchanged. At index 0 only, a digit, '.' or '-' is also coded, so "1.a-b"
   * becomes "_nb1.a-b". A leading digit is kept after "_nb" because the decoder copies the single
   * character that follows that code.
   */
  public static void encodeInvalidChars(StringBuffer sv, String msg) {
    char c;
    for (int i = 0; i< msg.length(); i++) {
      c = msg.charAt(i);
      // These checks run before the switch and skip it with continue. The switch has no case for
      // '.', '-' or digits, so at any later position those characters are copied as they are.
      if (i == 0) {
        if (Character.isDigit(c)) {
          sv.append("_nb");
          sv.append(c);
          continue;
        }
        else if (c == '.') {
          sv.append("_per");
          continue;
        }
        else if (c == '-') {
          sv.append("_hyp");
          continue;
        }
      }

      switch (c) {
        case ' ' : {
          sv.append("_spc");
          break;
        }
        case '!' : {
          sv.append("_bng");
          break;
        }
        case '"' : {
          sv.append("_dqt");
          break;
        }
        case '#' : {
          sv.append("_pnd");
          break;
        }
        case '$' : {
          sv.append("_dlr");
          break;
        }
        case '%' : {
          sv.append("_pct");
          break;
        }
        case '&' : {
          sv.append("_amp");
          break;
        }
        case '\'' : {
          sv.append("_sqt");
          break;
        }
        case '(' : {
          sv.append("_lpr");
          break;
        }
        case ')' : {
          sv.append("_rpr");
          break;
        }
        case '+' : {
          sv.append("_pls");
          break;
        }
        case ',' : {
          sv.append("_cma");
          break;
        }
        case '/' : {
          sv.append("_slh");
          break;
        }
        case ';' : {
          sv.append("_scn");
          break;
        }
        case '<' : {
          sv.append("_lst");
          break;
        }
        case '>' : {
          sv.append("_grt");
          break;
        }
        case '?' : {
          sv.append("_qst");
          break;
        }
        case '^' : {
          sv.append("_crt");
          break;
        }
        // encodeUnderscore decides between "_" and "_usc" by looking at the text that follows this
        // underscore.
        case '_' : {
          sv.append(encodeUnderscore(msg, i));
          break;
        }
        default : {
          sv.append(c);
        }
      }
    }
  }

  /**
   * Applies the same mapping as the StringBuffer overload, but converts each piece to bytes with
   * the named charset and writes it straight to os. An unknown encoding name raises
   * UnsupportedEncodingException, which is an IOException. The stream is neither flushed nor
   * closed here, so the caller keeps ownership of it.
   */
  public static void encodeInvalidChars(OutputStream os, String encoding, String msg) throws IOException {
    char c;
    for (int i = 0; i< msg.length(); i++) {
      c = msg.charAt(i);
      if (i == 0) {
        if (Character.isDigit(c)) {
          os.write(("_nb").getBytes(encoding));
          os.write(c);
          continue;
        }
        else if (c == '.') {
          os.write(("_per").getBytes(encoding));
          continue;
        }
        else if (c == '-') {
          os.write(("_hyp").getBytes(encoding));
          continue;
        }
      }

      switch (c) {
        case ' ' : {
          os.write(("_spc").getBytes(encoding));
          break;
        }
        case '!' : {
          os.write(("_bng").getBytes(encoding));
          break;
        }
        case '"' : {
          os.write(("_dqt").getBytes(encoding));
          break;
        }
        case '#' : {
          os.write(("_pnd").getBytes(encoding));
          break;
        }
        case '$' : {
          os.write(("_dlr").getBytes(encoding));
          break;
        }
        case '%' : {
          os.write(("_pct").getBytes(encoding));
          break;
        }
        case '&' : {
          os.write(("_amp").getBytes(encoding));
          break;
        }
        case '\'' : {
          os.write(("_sqt").getBytes(encoding));
          break;
        }
        case '(' : {
          os.write(("_lpr").getBytes(encoding));
          break;
        }
        case ')' : {
          os.write(("_rpr").getBytes(encoding));
          break;
        }
        case '+' : {
          os.write(("_pls").getBytes(encoding));
          break;
        }
        case ',' : {
          os.write(("_cma").getBytes(encoding));
          break;
        }
        case '/' : {
          os.write(("_slh").getBytes(encoding));
          break;
        }
        case ';' : {
          os.write(("_scn").getBytes(encoding));
          break;
        }
        case '<' : {
          os.write(("_lst").getBytes(encoding));
          break;
        }
        case '>' : {
          os.write(("_grt").getBytes(encoding));
          break;
        }
        case '?' : {
          os.write(("_qst").getBytes(encoding));
          break;
        }
        case '^' : {
          os.write(("_crt").getBytes(encoding));
          break;
        }
        case '_' : {
          os.write(encodeUnderscore(msg, i).getBytes(encoding));
          break;
        }
        default : {
          os.write(String.valueOf(c).getBytes(encoding));
        }
      }
    }
  }

  /**
   * The StringBuilder twin of the StringBuffer overload; for the same msg it appends the same
   * text.
   */
  public static void encodeInvalidChars(StringBuilder sv, String msg) {
    char c;
    for (int i = 0; i< msg.length(); i++) {
      c = msg.charAt(i);
      if (i == 0) {
        if (Character.isDigit(c)) {
          sv.append("_nb");
          sv.append(c);
          continue;
        }
        else if (c == '.') {
          sv.append("_per");
          continue;
        }
        else if (c == '-') {
          sv.append("_hyp");
          continue;
        }
      }

      switch (c) {
        case ' ' : {
          sv.append("_spc");
          break;
        }
        case '!' : {
          sv.append("_bng");
          break;
        }
        case '"' : {
          sv.append("_dqt");
          break;
        }
        case '#' : {
          sv.append("_pnd");
          break;
        }
        case '$' : {
          sv.append("_dlr");
          break;
        }
        case '%' : {
          sv.append("_pct");
          break;
        }
        case '&' : {
          sv.append("_amp");
          break;
        }
        case '\'' : {
          sv.append("_sqt");
          break;
        }
        case '(' : {
          sv.append("_lpr");
          break;
        }
        case ')' : {
          sv.append("_rpr");
          break;
        }
        case '+' : {
          sv.append("_pls");
          break;
        }
        case ',' : {
          sv.append("_cma");
          break;
        }
        case '/' : {
          sv.append("_slh");
          break;
        }
        case ';' : {
          sv.append("_scn");
          break;
        }
        case '<' : {
          sv.append("_lst");
          break;
        }
        case '>' : {
          sv.append("_grt");
          break;
        }
        case '?' : {
          sv.append("_qst");
          break;
        }
        case '^' : {
          sv.append("_crt");
          break;
        }
        case '_' : {
          sv.append(encodeUnderscore(msg, i));
          break;
        }
        default : {
          sv.append(c);
        }
      }
    }
  }

  /**
   * Scans left to right and copies ordinary characters. On an underscore it steps past it and
   * tries "nb" first, then each three-letter code at that position. "nb" copies the character that
   * follows it, while each three-letter code appends its own character. Any other text after an
   * underscore leaves the underscore in place.
   */
  public static String decodeInvalidChars(String in) {
    StringBuffer sb = new StringBuffer(in.length());
    int len = in.length();
    int last = len - 1;
    int i, ix;
    for (i = 0; i < in.length(); i++) {
      if (in.charAt(i) == '_') {
        i ++;
        // indexOf searches the rest of the string, so a match counts only when it begins exactly
        // at i.
        ix = in.indexOf("nb",i);
        if (ix == i) {
          // For "_nb5", i sits on 'n' and charAt(i + 2) is '5'. i then becomes 3, and the loop
          // increment moves past the digit.
          sb.append(in.charAt(i + 2));
          i += 2;
          continue;
        }
        ix = in.indexOf("amp",i);
        if (ix == i) {
          sb.append('&');
          // i now points at the last letter of the code, so the loop increment moves to the next
          // character. For "_amp;", i goes 0, 1, 3, 4, and ';' is copied.
          i += 2;
          continue;
        }
          ix = in.indexOf("cma",i);
          if (ix == i) {
            sb.append(',');
            i += 2;
            continue;
          }

        ix = in.indexOf("dqt",i);
        if (ix == i) {
          sb.append('"');
          i += 2;
          continue;
        }
        ix = in.indexOf("grt",i);
        if (ix == i) {
          sb.append('>');
          i += 2;
          continue;
        }
        ix = in.indexOf("lpr",i);
        if (ix == i) {
          sb.append('(');
          i += 2;
          continue;
        }
        ix = in.indexOf("lst",i);
        if (ix == i) {
          sb.append('<');
          i += 2;
          continue;
        }
        ix = in.indexOf("pnd",i);
        if (ix == i) {
          sb.append('#');
          i += 2;
          continue;
        }
        ix = in.indexOf("qst",i);
        if (ix == i) {
          sb.append('?');
          i += 2;
          continue;
        }
        ix = in.indexOf("rpr",i);
        if (ix == i) {
          sb.append(')');
          i += 2;
          continue;
        }
        ix = in.indexOf("scn",i);
        if (ix == i) {
          sb.append(';');
          i += 2;
          continue;
        }
        ix = in.indexOf("slh",i);
        if (ix == i) {
          sb.append('/');
          i += 2;
          continue;
        }
        ix = in.indexOf("spc",i);
        if (ix == i) {
          sb.append(' ');
          i += 2;
          continue;
        }
        ix = in.indexOf("sqt",i);
        if (ix == i) {
          sb.append('\'');
          i += 2;
          continue;
        }
        ix = in.indexOf("crt",i);
        if (ix == i) {
          sb.append('^');
          i += 2;
          continue;
        }
        ix =in.indexOf("bng",i);
        if (ix == i) {
          sb.append('!');
          i += 2;
          continue;
        }
        ix = in.indexOf("pct",i);
        if (ix == i) {
          sb.append('%');
          i += 2;
          continue;
        }
        ix =in.indexOf("dlr",i);
        if (ix == i) {
          sb.append('$');
          i += 2;
          continue;
        }
        ix =in.indexOf("pls",i);
        if (ix == i) {
          sb.append('+');
          i += 2;
          continue;
        }
        ix =in.indexOf("per",i);
        if (ix == i) {
          sb.append('.');
          i += 2;
          continue;
        }
        ix =in.indexOf("hyp",i);
        if (ix == i) {
          sb.append('-');
          i += 2;
          continue;
        }
        // Undoes encodeUnderscore: "_uscamp" yields '_', and the letters "amp" that follow are
        // copied as plain text.
        ix =in.indexOf("usc",i);
        if (ix == i) {
          sb.append('_');
          i += 2;
          continue;
        }
        // Default to a '_'
        sb.append('_');
        // Steps back so that the loop increment lands on the character after the underscore, which
        // is then handled normally; "_x" decodes to "_x".
        i--;
      }
      else {
        sb.append(in.charAt(i));
      }
    }
    return new String(sb);
  }

  /**
   * Checks shape only: the trimmed text must start with '<' and end with '>', and nothing between
   * them is parsed. "  <a/> " and "<>" give true, while "a<b>" gives false. A null argument throws
   * NullPointerException from trim.
   */
  public static boolean isXML(String in) {
    in = in.trim();
    if (in.startsWith("<") && in.endsWith(">")) {
      return true;
    }
    return false;
  }

    /**
    Escapes the XML special characters in the given value.
 */
    public static String encode2XML(String value){
         // 40 is only a starting capacity, and the buffer grows as the escapes lengthen the text.
         StringBuffer sb = new StringBuffer (40);
         char c;
         for (int i = 0; i < value.length(); i++) {
              c = value.charAt(i);
              switch (c) {
                 case '<' :
                    sb.append("&lt;");
                    break;
                case '>' :
                    sb.append("&gt;");
                    break;
                // Every '&' is escaped, including one that already starts an entity, so "&lt;"
                // becomes "&amp;lt;". Applying the method twice therefore escapes the text twice.
                case '&' :
                    sb.append("&amp;");
                    break;
                case '"' :
                    sb.append("&quot;");
                    break;
                case '\'' :
                    sb.append("&apos;");
                    break;
                // All other characters, control characters included, are copied unchanged.
                default :
                    sb.append(c);
              }
         }
         return sb.toString();
    }
}
