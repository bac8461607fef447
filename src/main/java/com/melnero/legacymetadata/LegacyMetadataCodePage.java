/*
 * Wraps a Java charset name as a remote codepage. The constructor checks that the name round-trips
 * "a" and records whether its digits 0–9 match the first byte of their Cp037 encoding, which
 * isEBCDIC then reports. toString returns the name, which LegacyFieldConverter passes straight to
 * String.getBytes and new String as the charset. The platform default encoding name is captured
 * once when the class loads.
 */
package com.melnero.legacymetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class LegacyMetadataCodePage {

  private final String name;
  /**
   * Starts true and is cleared by the first digit whose encoded byte differs from Cp037's.
   */
  private boolean ebcdic = true;

  private static final String localCodePage;

  static {

    // The stream's bytes are never read; the reader exists only so getEncoding can report the
    // default charset name.
    InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream("some".getBytes()));

    // Returns the name of the platform default encoding.

    localCodePage = reader.getEncoding();

  }


  /**
   * An unknown name throws from getBytes before the round-trip check, and a name that cannot
   * return "a" unchanged is rejected the same way.
   */
  public LegacyMetadataCodePage(String name) throws UnsupportedEncodingException {
    this.name = name;

    String sample = "a";
    String roundTrip = new String(sample.getBytes(name), name);

    if (! sample.equals(roundTrip)) {
      throw new UnsupportedEncodingException( "CodePage " + name + "is not bidirectional.");
    }

    // Only the first encoded byte of each digit is compared, and one mismatch ends the loop.
    for (int i = 0; i <=9 ; i++) {
      byte[] digit = new String("" + i ).getBytes(name);
      byte[] ebcdicDigit = new String("" + i ).getBytes("Cp037");

      if (digit[0] != ebcdicDigit[0]) {
        ebcdic = false;
        break;
      }
    }

  }

  public String toString() {
    return name;
  }

  public boolean isASCII() {
    // Case-sensitive match on "ASCII" only, while toPadBytes compares the name ignoring case.
    if (name.equals("ASCII")) {
      return true;
    } 
    return false;
  }

  public boolean isEBCDIC() {
    return ebcdic;
  }

  /**
   * A comma-separated list of codepage names with no trailing comma; Cp500 appears both first and
   * again later.
   */
  public final static String enumtypes = "Cp500,"
    + "ASCII,"
    + "Cp1252,"
    + "ISO8859_1,"
    + "UnicodeBig,"
    + "UnicodeBigUnmarked,"
    + "UnicodeLittle,"
    + "UnicodeLittleUnmarked,"
    + "UTF8,"
    + "UTF16,"
    + "Big5,"
    + "Big5_HKSCS,"
    + "Cp037,"
    + "Cp273,"
    + "Cp277,"
    + "Cp278,"
    + "Cp280,"
    + "Cp284,"
    + "Cp285,"
    + "Cp297,"
    + "Cp420,"
    + "Cp424,"
    + "Cp437,"
    + "Cp500,"
    + "Cp737,"
    + "Cp775,"
    + "Cp838,"
    + "Cp850,"
    + "Cp852,"
    + "Cp855,"
    + "Cp856,"
    + "Cp857,"
    + "Cp858,"
    + "Cp860,"
    + "Cp861,"
    + "Cp862,"
    + "Cp863,"
    + "Cp864,"
    + "Cp865,"
    + "Cp866,"
    + "Cp868,"
    + "Cp869,"
    + "Cp870,"
    + "Cp871,"
    + "Cp874,"
    + "Cp875,"
    + "Cp918,"
    + "Cp921,"
    + "Cp922,"
    + "Cp930,"
    + "Cp933,"
    + "Cp935,"
    + "Cp937,"
    + "Cp939,"
    + "Cp942,"
    + "Cp942C,"
    + "Cp943,"
    + "Cp943C,"
    + "Cp948,"
    + "Cp949,"
    + "Cp949C,"
    + "Cp950,"
    + "Cp964,"
    + "Cp970,"
    + "Cp1006,"
    + "Cp1025,"
    + "Cp1026,"
    + "Cp1046,"
    + "Cp1097,"
    + "Cp1098,"
    + "Cp1112,"
    + "Cp1122,"
    + "Cp1123,"
    + "Cp1124,"
    + "Cp1140,"
    + "Cp1141,"
    + "Cp1142,"
    + "Cp1143,"
    + "Cp1144,"
    + "Cp1145,"
    + "Cp1146,"
    + "Cp1147,"
    + "Cp1148,"
    + "Cp1149,"
    + "Cp1250,"
    + "Cp1251,"
    + "Cp1253,"
    + "Cp1254,"
    + "Cp1255,"
    + "Cp1256,"
    + "Cp1257,"
    + "Cp1258,"
    + "Cp1381,"
    + "Cp1383,"
    + "Cp33722,"
    + "EUC_CN,"
    + "EUC_JP,"
    + "EUC_JP_LINUX,"
    + "EUC_KR,"
    + "EUC_TW,"
    + "GBK,"
    + "ISO2022CN,"
    + "ISO2022CN_CNS,"
    + "ISO2022CN_GB,"
    + "ISO2022JP,"
    + "ISO2022KR,"
    + "ISO8859_2,"
    + "ISO8859_3,"
    + "ISO8859_4,"
    + "ISO8859_5,"
    + "ISO8859_6,"
    + "ISO8859_7,"
    + "ISO8859_8,"
    + "ISO8859_9,"
    + "ISO8859_13,"
    + "ISO8859_15_FDIS,"
    + "JIS0201,"
    + "JIS0208,"
    + "JIS0212,"
    + "JISAutoDetect,"
    + "Johab,"
    + "KOI8_R,"
    + "MS874,"
    + "MS932,"
    + "MS936,"
    + "MS949,"
    + "MS950,"
    + "SJIS,"
    + "TIS620,"
    + "IBM1047";


}
