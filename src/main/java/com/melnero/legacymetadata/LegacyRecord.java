/*
 * Describes one fixed-layout legacy record and converts between its raw bytes and document nodes.
 * The layout comes from a LegacyRecordNode tree (taken from a single <node> child or built by
 * parsing an FD with FDParser), from a list of <field> children, or falls back to one 80-byte
 * character field named message. Once fields and recLen are settled, setRecTypeOffset finds where
 * the rectype field starts, and isMappable compares the stored rectype bytes at that position to
 * decide whether a buffer belongs to this record. The conversion methods delegate to the tree when
 * one exists (some also require the fullfd flag); otherwise they walk the flat fields array in
 * order.
 */
package com.melnero.legacymetadata;

import com.cydetia.common.IDocument;
import com.cydetia.common.ILogger;
import com.cydetia.common.INode;
import com.melnero.legacymetadata.fd.javaImpl.FDParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/** This class respnsible for such things as parsing the FD
  * getting instances from byte[]+, building messages, building
  * schema etc.
  */
public final class LegacyRecord {
  /**
   * FD path, or a source starting with "MFS:"; hasFd() only tests this for null.
   */
  private String    fdPath = null;
  private String    recType = null;
  /**
   * recType encoded in the rectype field's own format; isMappable compares it byte for byte.
   */
  private byte [] value;

  private String    recTypeField = null;
  /**
   * Byte position of the rectype field inside the record, or -1 when there is no rectype.
   */
  private int       offset;
  private int       recLen;
  private boolean   hasRecType;
  private boolean   hasFD = false;
  /**
   * Flat layout in record order; a field's byte position is the sum of the lengths before it.
   */
  private LegacyField fields[];
  private ILogger   logger;
  private FDParser  parser;

  private LegacyRecordNode lrnRoot = null;
  public static final String FULLFD = "fullfd";

  /**
   * Only written out by toMetadata's fallback element; setBinaryOverride also pushes it into the
   * tree.
   */
  private boolean binaryOverride;

  @SuppressWarnings("unused")
  private LegacyRecord() {}

  /**
   * Without metadata the record is a single 80-byte character field named message, with no rectype
   * offset.
   */
  public LegacyRecord(ILogger logger) {
    this.logger = logger;
    fields = new LegacyField[1];
    fields[0] = new LegacyField("message",80,LegacyField.FD_ALPHA_TYPE);
    this.recLen = 80;
    this.offset = -1;
  }

  public LegacyRecord(int length, ILogger logger) {
    this.logger = logger;
    fields = new LegacyField[1];
    fields[0] = new LegacyField("message",length,LegacyField.FD_ALPHA_TYPE);
    this.recLen = length;
    this.offset = -1;
  }
  
  /**
   * Builds the layout from a <rec> element, preferring a single <node> tree, then regeneration
   * from the FD, then <field> children.
   */
  public LegacyRecord(INode rec, ILogger logger, boolean fullfd) {

    this.logger = logger;

    if (rec == null || rec.getName() == null ) 
      throw new IllegalStateException("LegacyRecord must be created with a <rec> element, bad metadata");
    if (!rec.getName().equals("rec"))
      throw new IllegalStateException("LegacyRecord must be created with a <rec> element, bad metadata");

    String rectype = rec.getAttribute("recType");
    deep("Rectype value is " + rectype);
    // setRecType sets hasRecType from whether the text is non-empty; setRecTypeOffset may clear it
    // again.
    setRecType(rectype); 

    String rectypefld = rec.getAttribute("recTypeField");
    if (rectypefld != null && rectypefld.length() != 0 ) {
      deep("Rectype Field is " + rectypefld);
      setRecTypeField(rectypefld);
    } 
    else {
      deep("Rectype offset is not set yet");
    }

    String fd = rec.getAttribute("fd");
    if (fd != null ) {
      deep("Setting FD to " + fd);
      setFd(fd);
    }

    java.util.List nodes = rec.getAllChildren("node");
    int nNodes = nodes.size();

    //If there is only one node under the <rec> element
    //then it is the root of the fd tree
    //if the document is flagged as full fd, then this node
    //must be rebuilt from the fd
    if ( nNodes == 1 ) {
      // Exactly one <node> child is taken as the tree root, so fields and length come from the
      // tree.
      lrnRoot = new LegacyRecordNode(logger, null,(INode)nodes.get(0));
      fields = lrnRoot.toLegacyFieldArray();
      recLen = lrnRoot.getByteLength();
    } else if (fullfd && this.hasFd() ) { //no nodes, redo the full FD
      deep("Fullfd set but no nodes, need to regenerate metadata");
      //work backward with the metadata to determine the node that
      //is being child to the <rec> element
      INode mRoot = rec.getParentNode().getParentNode().getParentNode();
      String rootName;
      if ( mRoot.getName().startsWith("Ims")) {
        rootName = "Segment";
      } else {
        rootName = "CommArea";
      }
        setLRNRoot(fdPath, rootName);
        fields = lrnRoot.toLegacyFieldArray();
        recLen = lrnRoot.getByteLength();

    }else { //no tree, parse off the legacy fields
      deep(" LegacyRecordNode not build, nNodes is" + nNodes) ;
      // recLen starts at 0 here, so it ends as the sum of the field lengths.
      java.util.List fieldNodes = rec.getAllChildren("field");
      int nFields = fieldNodes.size();
      if (  nFields > 0 ) {
        fields = new LegacyField[nFields];
        for ( int i=0;i < nFields;i++) {
          fields[i] = new LegacyField(logger,(INode)fieldNodes.get(i));
          recLen += fields[i].getLength();
        }
      } else {
        fields = new LegacyField[1];
        fields[0] = new LegacyField("message",80,LegacyField.FD_ALPHA_TYPE);
        recLen = 80;
        offset = -1;
      }
    } 

    // Must run after fields is final, because the offset is summed from the lengths of the fields
    // before the rectype field.
    setRecTypeOffset();
    deep("LegacyRecord build , nFields is " + fields.length);
  }


  /**
   * Parses the FD at fd into a tree, then checks the rectype settings; any failure is an
   * IllegalArgumentException.
   */
  public LegacyRecord(String fd, String rt, String field,boolean fullfd,String rootName,
 ILogger logger) {

    this.logger = logger;
    deep("parse called for " + fd  + ", fullfd is " + fullfd);
    // Holds the binary encoding when the rectype field is a float or an integer.
    IwByteBuffer ibb = new IwByteBuffer(); 

    if ( fd != null && fd.length() !=0 ) {
      this.fdPath = fd;
      setLRNRoot(this.fdPath,rootName);
      hasFD = true;
    }
    else {
      throw new IllegalArgumentException("LegacyRecord needs the path of an FD to parse");
    }

    this.recType = rt;
    this.recTypeField = field;

    lrnRoot = parser.getRoot(); //get the created LegacyRecordNode Tree.

    //do some checks for validity before metadata is instantiated

    if (!fullfd && (lrnRoot.occursAreInTree || lrnRoot.redefinesAreInTree))
      throw new IllegalArgumentException
        ("Use Data Structure Info from COBOL option"+
        " should be checked when COBOL DD contains OCCURS or REDEFINES");

    // The parser's flat field list, whose lengths give recLen below.
    fields = parser.getFields();

    // Without fullfd the flat layout is used, so a FILLER field is refused.
    if ( !fullfd && this.getLegacyField("FILLER") != null ) {
      throw new IllegalArgumentException
        ("Use Data Structure Info from COBOL option "+
        "should be checked when COBOL DD contains FILLER field");
    }

    recLen = 0;
    int nFlds = fields.length;
    for ( int i = 0; i < nFlds; i++ ) {
      recLen += fields[i].getLength();
    }

    if ( recLen == 0 ) {
      throw new IllegalArgumentException
        (" An Error has occured parsing " + this.fdPath + ", record length detected is zero!");
    }

    // getFieldIndex returns -1 only when no field has that name.
    if ( this.recTypeField != null &&
      this.recTypeField.length() != 0 &&
      this.getFieldIndex(this.recTypeField) == -1) {
      throw new IllegalArgumentException("Field " + field + " not found in FD");
    }
    if (this.recTypeField != null && this.recTypeField.length() != 0 &&
      this.recType != null &&
      getLegacyField(this.recTypeField).getLength() < this.recType.length() ) {
      throw new IllegalArgumentException("Value length must be less than field length");
    }

    // The rectype field and value must be given together; these two checks reject either one
    // alone.
    if ( this.recTypeField != null && this.recTypeField.length() != 0 &&
      (this.recType == null || this.recType.length() == 0 ) ) {
      throw new IllegalArgumentException
        ("If FD field is specified, Field Value must be specified");
    }

    if ( this.recType != null && this.recType.length() != 0 &&
      ( this.recTypeField == null || this.recTypeField.length() == 0 ) ) {
      throw new IllegalArgumentException("Please specify a field for this Value");
    }

    //now resolve the rectype

    hasRecType = false;
    if (this.recTypeField != null && 
      this.recTypeField.length() != 0 &&
      this.recType != null &&
      this.recType.length() != 0) {
      hasRecType = true;
    }

    if (hasRecType == true) {
      LegacyField fdf = getLegacyField(recTypeField);
      int type = fdf.getType();
      // For a type not listed here value stays null, and getValue will throw later.
      switch (type) {
        case LegacyField.FD_FLOAT_TYPE:
          try {
            float i = Float.parseFloat(this.recType);
            ibb.writeFloat(i);
            this.value =  ibb.toByteArray();
          } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Value input is illegal for float field");
          }
        break;
        case LegacyField.FD_DOUBLE_TYPE:
        case LegacyField.FD_PACK_TYPE:
        case LegacyField.FD_HEX_TYPE:
        case LegacyField.FD_EXPONENT_TYPE:
        case LegacyField.FD_TEXT_TYPE:
        case LegacyField.FD_ALPHAV_TYPE:
        case LegacyField.FD_ALPHAW_TYPE:
          throw new IllegalArgumentException("Data Type is not supported as Rectype field");
        case LegacyField.FD_INTEGER_TYPE:
          try {
            int i = Integer.parseInt(this.recType);
            ibb.writeInt(i);
            this.value =  ibb.toByteArray();
          } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Value input is illegal for integer field");
          }
        break;
        case LegacyField.FD_ALPHA_TYPE:
          try {
            // Cp500 is the EBCDIC code page, so the text is stored as EBCDIC bytes.
            this.value =  this.recType.getBytes("Cp500");
          } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException("Unable to convert character data to Ascii");
          }
        break;
        case LegacyField.FD_ZONE_TYPE:
          try {
            // A "0" is appended so an odd digit count still fills whole bytes: "123" becomes
            // "1230", giving bytes 0x12, 0x30; any non-hex character raises NumberFormatException.
            String s = this.recType + "0";
            this.value = new byte[s.length()/2];

            for (int i = 0; i < this.value.length; i++) {
              this.value[i] =
              (byte) Integer.parseInt(s.substring(i*2, i*2 + 2), 16);
            }
          } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Value input is illegal for hexadecimal field");
          }
        break;
      } 
      // Recomputed because fields changed after parsing.
      this.setRecTypeOffset();
    }else {
      this.offset = -1;
    }
  } 

  /**
   * Parses the FD with a new FDParser and keeps both the parser and its root tree.
   */
  private void setLRNRoot(String fd,String rootName) 
  { 
    // A plain file path must name an existing file; "MFS:" sources go straight to the parser.
    if ( !fd.startsWith("MFS:") ) {
      File Ffd = new File(fd);
      if ( !Ffd.isFile() ) {
        throw new IllegalArgumentException("Input Cobol DD is not found: " + fd);
      }
    }

    parser = new FDParser(rootName,logger);
    try {
      parser.parse(fd);
    }catch ( ParseException e ) {
      // A ParseException with no card gives a short message; otherwise the source and card are
      // reported too.
      if ( e.card == null ) {
        throw new IllegalArgumentException("Parse error in " + fd + ":" + e.error);
      }else { 
        throw new IllegalArgumentException
          ("Error Parsing: " + e.source + ", card: " + e.card + ", error is: " + e.error);
       }
    }
    lrnRoot = parser.getRoot(); 
  }


  public LegacyField [] getFieldArray() {
    return fields;
  }

  public int getNFields() {
    if ( fields != null ) 
      return this.fields.length;
    return 0;
  }

  public int length() {
    return recLen;
  }

  /**
   * With both an FD and a tree, the tree writes the schema; otherwise a single element named
   * message is inserted as node's first child.
   */
  public void toSchema(IDocument doc, INode node, String nameSpace, boolean full)
  {

    if ( this.hasFD && this.lrnRoot != null ) {
      deep("LegacyRecord is building schema");
      lrnRoot.toSchema(doc,node,nameSpace,full);
    } else {
      deep("LegacyRecord has no FD, returning message schema");
      INode schemaEl = doc.createNode(nameSpace + ":element");
      schemaEl.setAttribute("name","message");
      node.setFirstChildNode(schemaEl);
    }

  }


  /**
   * toBytes takes the supplied root node and builds a byte array
   * using the LegacyField objects of this class
   */
  public byte [] toBytes(INode root, LegacyFieldConverter lfc, boolean fullfd, boolean pad) {

    // A full-FD record without a tree can only carry a generic message: root's first child holds
    // the text.
    if ( fullfd && this.hasFd() ) {
      if ( this.lrnRoot  != null ) {
        deep("Building fullfd message");
        return lrnRoot.toBytes(root,lfc,pad);
      } else {
        INode message = root.getFirstChildNode();
        INode message2 = message.getFirstChildNode();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // A grandchild means structured data that cannot be laid out without the tree, so null is
        // returned.
        if (message2 == null ) { //the document contains data for generic message, but the lrn has a fd.
          String Svalue = message.getValue();
          if ( Svalue != null && Svalue.length() != 0 ) {
            deep("Getting generic message:" + Svalue);
            // The field length is taken from the text itself, so no padding or truncation happens
            // here.
            LegacyField field = new LegacyField("message",Svalue.length(),LegacyField.FD_ALPHA_TYPE);
            byte [] temp =  lfc.toBytes(field,Svalue);
            deep("Writeing " + temp.length + " bytes" );
            try {
              dos.write(temp,0,temp.length);
            } catch ( IOException ioe) {
              ioe.printStackTrace();
              logger.error("IO Error writing message");
              throw new IllegalStateException("IO Error writing message");
            }
          }
          // An empty value produces an empty array.
          return baos.toByteArray();
        } else {
          return null;
        }
      }
    } 

    // Flat path: each field's bytes are appended in fields order, so the output layout follows
    // that array.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    INode mnode;
    LegacyField field;
    byte [] temp;
    deep("Building message from " + fields.length + " fields");
    for (int i = 0;i < fields.length;i++) {
      field = fields[i];
      mnode = root.findChildByName(field.getName());
      // Children are matched to fields by exact name.
      if ( mnode != null && !mnode.getName().equalsIgnoreCase("")) {
        String elvalue = mnode.getValue();
        // Null or blank text is replaced by the converter's pad bytes, so the field keeps its full
        // length.
        if (elvalue == null || elvalue.trim().length() == 0) {
          //if the node has no value, pad with spaces unless it has as sentinel.
          temp = lfc.toPadBytes(field);
          deep("2)Padded " + field.getName() + " with " + temp.length + " bytes" );
        }else { //write to actual bytes
          deep("  " + field.getName() + " to [" + value + "]");
          temp = lfc.toBytes(field,elvalue);
        }
      } else {
        // A missing element is padded only when pad is true; otherwise the whole build fails.
        if (pad) {
          //an element could not be found, pad with spaces unless it has a sentinel value
          temp = lfc.toPadBytes(field);
          deep("1)Padding " + field.getName() + " with " + temp.length + " bytes" );
        } else {
          throw new IllegalStateException
            ("Expected node, " + field.getName() + " not found in inbound document");
        }
      }
      try { 
        deep("Appending " + temp.length + " bytes" );
        dos.write(temp,0,temp.length);
      } catch ( IOException ioe ) {
        ioe.printStackTrace();
        logger.error("IO Error writing message");
        throw new IllegalStateException("IO Error writing message");
      }
    }
    return baos.toByteArray();
  }


  /**
   * Takes the current node (<rec>) and appends <field> nodes
   */


  public void toMetadata(IDocument doc, INode root) {
    // Without a tree a single field element named message is appended, with recLen as its length.
    if ( this.lrnRoot != null ) {
      lrnRoot.toMetadata(doc,root);
    } else {
      INode fld = doc.createNode("field"); 
      fld.setAttribute("name","message");
      fld.setAttribute("length",Integer.toString(this.recLen));
      fld.setAttribute("type","string");
      fld.setAttribute("binaryoverride",Boolean.toString(this.binaryOverride));
      fld.setAttribute("fdtype","6"); 
      root.setLastChildNode(fld);
    }
  }

  /**
   * Take bytes and append the field values as child nodes of root
   */
  public int toXML(byte [] buf, int start, IDocument doc, INode root, 
    LegacyFieldConverter lfc, boolean fullfd) 
  {
    // The tree path returns whatever the tree's toXml returns; the flat path below always returns
    // -1.
    if ( fullfd && this.lrnRoot != null ) {
      return lrnRoot.toXml(buf,doc,root,start,lfc);
    }

    // start advances by each field's length, so each field reads the bytes just after the previous
    // one.
    for ( int i=0;i < fields.length; i++ ) {
      LegacyField ifld = fields[i];
      if ( ifld.getLength() != 0 ) {
        INode fldEl = doc.createNode(ifld.getName());

        // Once start passes the end of buf, the remaining fields still get elements, just without
        // values.
        if ( start < buf.length ) {
          String val = lfc.toString(ifld,start,buf);
          // A decoded value holding a NUL character is logged and replaced by "*".
          if ( val.indexOf(0) != -1)  {
            logger.error("Encoding exception getting value for field " + ifld.getName() );
            val = "*"; 
          }
          fldEl.setValue(val);
        } 
        start += ifld.getLength();
        root.setLastChildNode(fldEl);
      } else {  //there is not field description
               //likely command only data structure
        INode fldEl = doc.createNode(ifld.getName());
        // A zero-length field takes the converted text of the whole buffer rather than a slice.
        fldEl.setValue(lfc.toString(buf));
        root.setLastChildNode(fldEl);
      }
    }
    return -1;
  }
  /**
   * Returns the field's starting byte position, not its array position: with fields A(4), B(2),
   * C(3), "C" gives 6.
   */
  public int getFieldIndex(String name) {
    int index = 0;
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(name)) {
        return index;
      }
      index += fields[i].getLength();
    }
    return -1;
  }
  public String getFd() {
    return this.fdPath;
  }

  public boolean hasFd() {
    return this.fdPath != null;
  }

  /**
   * The tree is searched by the field's name; the flag is also kept for toMetadata's fallback
   * element.
   */
  public void setBinaryOverride(LegacyField lf, boolean b) {
    this.binaryOverride = b;
    if ( lrnRoot != null ) 
      lrnRoot.findDecendantByName(lf.getName()).setBinaryOverride(b);
  }

  private void setFd(String fd) {
    this.hasFD = true;
    this.fdPath = fd;
  }
  public String getRecType() {
    if ( this.recType != null ) return this.recType;
    else return ""; 
  }

  /**
   * Throws when no rectype value has been encoded, so callers should check hasRecType first.
   */
  public byte [] getValue() {
    if ( this.value != null ) return this.value;
    else {
       throw new IllegalStateException("Error, value for Rectype has not been set");
     }
  }

  public String getRecTypeField() {
    if ( this.recTypeField != null ) return this.recTypeField;
    else return "";
  }

  private void setRecType(String r) {
    this.recType = r;
    if (this.recType == null || this.recType.length() == 0  ) { 
      this.hasRecType = false;
    } else {
      this.hasRecType = true;
    }
  }

  private void setRecTypeField(String rf) {
    this.recTypeField = rf;
  }

  public boolean hasRecType() {
    return this.hasRecType;
  }

  public int getRecTypeOffset() {
    return offset;
  }

  /**
   * Sums the lengths before the rectype field: with fields A(4), B(2), C(3) and field "C" the
   * offset is 6; an unknown name gives the full record length.
   */
  private void setRecTypeOffset() {
    if ( recType != null && recTypeField != null) {
      offset = 0;
      int i = 0;
      for (; i < fields.length;i++) {
        if ( fields[i].getName().equals(recTypeField) ) {
          break;
        }
        offset += fields[i].getLength();
      }
      deep("setting offset for " + recTypeField + " to " + offset);
    } else {  
      // A missing value or field name turns rectype matching off.
      hasRecType = false;
      offset = -1;
    }
  }

  /**
   * First exact name match, or null.
   */
  private LegacyField getLegacyField(String name) {
    if ( name == null ) return null;
    for ( int i=0;i < fields.length;i++) {
      if ( fields[i].getName().equals(name)) {
        return fields[i];
      }
    }
    return null;
  }

  /**
   * Checks whether rec holds this record's rectype value at the rectype offset; a record with no
   * rectype matches any buffer.
   */
  public boolean isMappable(byte[] rec) 
  {
    if (this.hasRecType() ) 
    {
      int offset = this.getRecTypeOffset();
      byte [] value = this.getValue();
      byte [] piece = new byte[value.length];
      // A buffer too short to hold the value at that offset does not match.
      if ( offset + value.length > rec.length) return false;
      System.arraycopy(rec, offset, piece, 0,value.length);

      int j=0;
      for (; j< value.length;j++) {
        if (value[j] != piece[j]) break;
      }
      if (j == value.length ) {
        return true;
      }else {
        return false;
      }
    }else {
      return true;
    }
  }

  /**
   * Same test as the other overload, with the record starting at recoffset inside rec.
   */
  public boolean isMappable(byte [] rec, int recoffset) 
  {
    deep("Mapping instance of LegacyRecord to byte[], len is " + rec.length +
      " offset in byte[] is " + recoffset);
    
    if (this.hasRecType() ) 
    {
      deep("Comparing bytes at rec offset" + offset);
       byte [] value = this.getValue();
       deep("For length " + value.length);
      byte [] piece = new byte[value.length];

      // The bound covers both offsets: offset 6, recoffset 10 and a 2-byte value need at least 18
      // bytes.
      if ( offset + recoffset + value.length > rec.length) return false;
        System.arraycopy(rec, offset + recoffset, piece, 0,value.length);
       int j=0;
       for (; j< value.length ;j++) {
         if (value[j] != piece[j]) break;
      }
      if (j == value.length ) {
        deep("returning true");
        return true;  //block is mappable to this instance
      }else {
        return false;  //block is not mappable to this instance
       }
    }else {
       deep("This LegacyRecord has no rectype, return true");
       return true;
     }
   }

   //Converts the rectype value to bytes with the supplied converter,
   //using the type of the rectype field.

  public void setRecTypeValue(LegacyFieldConverter lfc) {
    // Cleared first, so with no rectype getValue throws afterwards; records built from a <rec>
    // element get value only here, so this must run before isMappable.
    this.value = null;
    if (!hasRecType) return;
    deep("setting recTypeValue for " + this.recTypeField);
    LegacyField fdf = this.getLegacyField(this.recTypeField);
    byte [] temp =  lfc.toBytes(fdf,recType);
    this.value = temp;
      deep("LegacyRecord has set " + recType + "to a byteArray, len" + this.value.length);
  }

  /**
  * Builds an empty XML template of this record's fields under root.
  */
  public void toXMLTemplate(IDocument doc, INode root, boolean fullfd) throws IllegalStateException {
    // Without fullfd or a tree, one empty element per field is appended in record order.
    if (fullfd && this.lrnRoot != null ) {
      lrnRoot.toXMLTemplate(doc, root);
    } else {
      for (int i = 0;i < fields.length;i++) {
        INode node = doc.createNode(fields[i].getName());
        root.setLastChildNode(node);
      }
    }
  }


  /**
   * False whenever there is no tree.
   */
  public boolean hasVaryingOccurs() {
    return this.lrnRoot != null && this.lrnRoot.hasVaryingOccurs ;
  }

  /**
   * Debug-level logging through the supplied logger.
   */
  void deep(String msg) {
    logger.debug(msg);
  }


}
