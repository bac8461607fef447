/*
 * Reads an install XML document from a stream and returns the text of the ID element under the
 * node whose NAME is IWAY. process parses the document and closes the stream, then walks the root
 * node and its siblings, and that node's children. At each failed step it records a message in
 * errors and throws LicenseException with a numeric code. A null stream returns null without
 * parsing.
 */
package com.melnero.license;

import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

public class iwayInstallStore {

  /**
   * Internal store errors
   */
  private Set errors = new TreeSet();
  private Object[] subParms = new String[2];
  /**
   * process closes this stream after parsing, whether parsing succeeds or fails.
   */
  InputStream install_stream = null;
  String installString = null;

  public iwayInstallStore(InputStream install_stream,
                          String installString,
                          boolean[] permissions)
  {
    this.install_stream = install_stream;
    this.installString = installString;
    errors.clear();
  }

  /**
   * Getter for internal store errors
   */
  public Set getErrors() {
    return errors;
  }

  /**
   * Cleardown of these errors.
   */
  public void clearErrors() {
    errors.clear();
  }

/****************************************************************************

                              process

  ****************************************************************************/


  public String process() throws LicenseException
  {
    String ID = null;
    String Name = null;

    if (install_stream == null)
        return ID;

    XmlDocument installDoc = null;

    try {
      installDoc = new XmlDocument(install_stream);
    } catch (Exception e) {
      // On a parse failure the stream is still closed. A close failure there throws an I/O error
      // in place of the parse error (code 31).
      try {
        install_stream.close();
      } catch (IOException ioe) {
        subParms[0] = " -- failure to close " +  installString;
        errors.add(subParms[0]);
        throw new LicenseException("ex.license.fileioerror",subParms);
      }
      subParms[0] = "31";
      errors.add("failure to parse license file at " +  installString);
      errors.add("failure to parse license file input via set command");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }
    try {
      install_stream.close();
    } catch (IOException ioe) {
       subParms[0] = " -- failure to close " +  installString;
       errors.add(subParms[0]);
       throw new LicenseException("ex.license.fileioerror");
    }
    INode firstNode = installDoc.getRootTree();

    // get root

    if (firstNode == null || !firstNode.getName().equals("PRODUCT"))
    {
      // The document root must be a PRODUCT element, or the file is rejected with code 32.
      subParms[0] = "32";
      errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }

    // find the IWAY product node

    while (firstNode != null )
      {
        // The search starts at the root itself, so a root whose NAME is IWAY is used directly;
        // running out of siblings gives code 33.
        if (firstNode.getAttribute("NAME").equals("IWAY"))
        {
          break;
        }
        firstNode = firstNode.getRightNode();
    }

    if (firstNode == null)
    {
      subParms[0] = "33";
      errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }

    INode parmNode = firstNode.getFirstChildNode();

    if (parmNode == null)
    {
      subParms[0] = "34";
      errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }

    // The first ID child wins. A node with no children gives code 34, and one with children but no
    // ID gives code 35.
    while (parmNode != null )
      {
        if (parmNode.getName().equals("ID"))
        {
            ID = parmNode.getValue();
            break;
        }
        parmNode = parmNode.getRightNode();
    }

    if (parmNode == null)
    {
      subParms[0] = "35";
      errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }

    return ID;
  } // end procedure process
}
