/*
 * Builds an in-memory tree of COBOL-style record nodes and renders it several ways. The tree is
 * built either through the constructors plus addClause calls, or in one pass from a metadata INode
 * tree. Each node's byte size and field type are worked out on demand from its usage and PIC mask;
 * a group's size is the sum of its children, and a redefined area takes the size of its largest
 * view. toLegacyFieldArray caches the flattened leaves and freezes the tree, so addChild and
 * addClause throw after it runs. toXml reads a byte record forward by offset and toBytes turns XML
 * back into bytes; both set shared Occurs objects at run time, so a count field read first decides
 * how often a later varying array repeats. Redefines and occurs references are found by name from
 * the root, so the node they name must already be attached.
 */
package com.melnero.legacymetadata;

import com.cydetia.common.IDocument;
import com.cydetia.common.ILogger;
import com.cydetia.common.INode;
import com.melnero.legacymetadata.fd.javaImpl.LRNClauseType;
import com.melnero.legacymetadata.fd.javaImpl.Occurs;
import com.melnero.legacymetadata.fd.javaImpl.Picture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** This is the core of the Legacy Metadata process.  An LRN is created by passing
    in all of the clauses that are found in a node of COBOL data definition.  Multiple
    'addClause(..)' calls are used to add any number of these to a single node. When
    the arbor is complete or 'built', all of the clauses will be evaluated and a
    tree of legacy records and legacy fields will be created. Subsequent to the
    build, and only subsequent to the build, several output utility methods can
    be used to produce valid XML documents, metadata documents, a legacy byte
    array or a mapping/transform template. */

public final class LegacyRecordNode
{
    /**
     * Clause objects keyed by LRNClauseType, at most one per type. The value is a String for usage
     * and redefines, an Occurs for occurs and a String[] for value.
     */
    private HashMap clauses;
    /**
     * Children in declaration order; this order is the byte order used by getByteLength, toXml and
     * toBytes.
     */
    private ArrayList children;
    private LegacyRecordNode parent;
    private ILogger logger;
    private int level;
    private String name;
    private Occurs occurs;

    /**
     * Set when this node is the count field of a varying Occurs elsewhere; converting this node's
     * value pushes the run-time count into that shared Occurs.
     */
    private Occurs targetOccurs;
    private Picture picture = null;
    /**
     * Numeric usage code read only for nodes built from metadata; nodes built from clauses parse
     * the usage clause instead.
     */
    private int usageType;
    /**
     * Usage codes returned by getUsageType. NBINARY is the COMP-5 form and is sized and typed like
     * BINARY.
     */
    private static final int FLOAT16=1;
    private static final int FLOAT32=2;
    private static final int PACKED=3;
    private static final int BINARY=4;
    private static final int ALPHA = 5;
    private static final int NBINARY = 7;

    /**
     * isRedefinition marks the node that overlays another; isRedefined marks the node being
     * overlaid.
     */
    private boolean isRedefinition = false;
    private boolean isRedefined = false;
    /**
     * Sibling nodes overlaying this one, kept in the order setRedefiner received them.
     */
    private ArrayList redefiners;
    private LegacyRecordNode redeftarget;
    /**
     * Decides whether getUsageType returns the stored usageType or parses the usage clause.
     */
    private boolean fromMetadata = false;
    /**
     * Built lazily by getLegacyField and then reused.
     */
    private LegacyField legField = null;
    /**
     * VALUE literals: none, one or two. A single literal on an alpha field is used as that field's
     * fill content.
     */
    private String[] values;
    private int byteLength;
    /**
     * Flattened leaf fields built once by toLegacyFieldArray; while non-null, addChild and
     * addClause refuse changes.
     */
    private LegacyField[] lfa = null;
    /**
     * These flags and hasVaryingOccurs are set only on the root, through getRoot(), whichever
     * descendant declares the clause.
     */
    protected boolean occursAreInTree = false;
    protected boolean redefinesAreInTree = false;
    /**
     * When true, an alpha-usage field is typed as hex instead of being classified by its mask.
     */
    private boolean binaryOverride = false;
    public boolean hasVaryingOccurs = false;

    /**
     * Creates a root with no parent. A null name becomes "Node" plus the level, e.g. level 0 gives
     * "Node0"; a given name is kept untrimmed.
     */
    public LegacyRecordNode(ILogger logger, int level, String name)
    {
        this.logger = logger;
        this.level = level;
        this.name = name;
        if(name == null){
            this.name = "Node"+level;
        }
        parent = null;
        children = new ArrayList();
        clauses = new HashMap(1);
        values = new String[0];
        redefiners = new ArrayList(1);
        deep("LegacyRootNode root set");
    }

    /**
     * Creates a node and appends it to the parent's children when a parent is given, so sibling
     * order follows construction order. The name is trimmed, and a null name becomes "Node" plus
     * the level.
     */
    public LegacyRecordNode(ILogger logger, LegacyRecordNode parent, int level, String name)
    {
        this.logger = logger;
        this.parent = parent;
        this.level = level;
        if(name == null){
            name = "Node"+level;
            this.name = name;
        }
        else{
            this.name = name.trim();
        }
        children = new ArrayList();
        clauses = new HashMap();
        this.values = new String[0];
        redefiners = new ArrayList(1);
        if(parent != null){
            deep("Adding node "+name+" level "+level+", as child of "+parent.getName());
            // addChild throws once the parent has been flattened, so every node must be built
            // before toLegacyFieldArray runs.
            parent.addChild(this);
        }
    }

    /**
     * Rebuilds a node from a metadata element of the shape toMetadata writes, then recurses over
     * its child elements to rebuild the subtree.
     */
    public LegacyRecordNode(ILogger logger, LegacyRecordNode parent, INode node)
    {
        this.fromMetadata = true;
        this.logger = logger;
        this.parent = parent;
        this.name = node.getAttribute("name");
        String bo = node.getAttribute("binaryoverride");
        // Only the exact string "true" turns the override on.
        this.binaryOverride = (bo != null && bo.equals("true"));
        try{
            // Integer.parseInt throws NumberFormatException for a null string too, so a missing
            // level or length also becomes 0.
            level = Integer.parseInt( node.getAttribute("level"));
        }catch(NumberFormatException nfe){
            level = 0;
        }
        try{
            byteLength = Integer.parseInt( node.getAttribute("length"));
        }catch(NumberFormatException nfe){
            byteLength = 0;
        }
        deep("Metadata node "+name+ "is level "+level);

        String mask = node.getAttribute("mask");
        if(mask != null && mask.length() != 0){
            int punctLen = 0;
            String pl = node.getAttribute("punctLen");

            // punctLen stays 0 when the attribute is absent or not a number.
            try{
                punctLen = Integer.parseInt(pl);
            }catch(NumberFormatException nfe){
                //if punctLen is not found then assume zero
            }
            picture = new Picture(logger, mask, punctLen);
            // An invalid mask is only logged here, whereas setPicture throws for the same
            // condition.
            if( picture.maskIsInvalid() ){
                logger.error("PIC mask for "+name+"is invalid:"+picture.getMask());
            }
        }
        children = new ArrayList();
        clauses = new HashMap(0);
        redefiners = new ArrayList(1);

        if(Occurs.isOccursNode(node)){
            getRoot().occursAreInTree = true;
            occurs = new Occurs(node, logger);
            if(occurs.getType() == Occurs.varying){
				getRoot().hasVaryingOccurs = true;
				String oKey = occurs.getField();
                deep("looking for occurs field "+oKey);
                // The search runs from the root before this node is attached. The count field must
                // therefore have been built already, which means it must come earlier in the
                // metadata; otherwise this throws.
                LegacyRecordNode oNode = findRelativeByName(oKey);
                if(oNode == null){
                    throw new IllegalStateException("Occurs field "+oKey+" is not found in data definition");
                }
                oNode.setTargetOccurs( this.occurs );
            }
        }


        String redefines = node.getAttribute("redefines");
        if( redefines != null && redefines.length() != 0){
            // Same ordering rule: the redefined node must already be built, and setRedefiner then
            // checks that both nodes share a level and a parent.
            redeftarget = findRelativeByName( redefines );
            if(redeftarget == null){
                throw new IllegalStateException(" Metadata Exception, redefines node "+redefines+" not found");
            }
            isRedefinition = true;
            redeftarget.setRedefiner(this);
            getRoot().redefinesAreInTree = true;
        }

        // With no usagetype attribute, usageType stays 0; that matches no usage code, so
        // getFDUsageType throws. A non-numeric value falls back to ALPHA.
        String value = node.getAttribute("usagetype");
        if( value != null && value.length() != 0){
            try{
                usageType = Integer.parseInt( value);
            }catch(NumberFormatException nfe){
                usageType = ALPHA;
            }
        }


        // value2 is read only when value1 is present, so a lone value2 is dropped.
        value = node.getAttribute("value1");
        values = new String[0];
        if( value != null && value.length() != 0){
            String val2 = node.getAttribute("value2");
            if( val2 != null && val2.length() != 0){
                values = new String[2];
                values[0] = value;
                values[1] = val2;
            }else{
                values = new String[1];
                values[0] = value;
            }
        }

        // The node is attached before its own children are built, so their root searches can reach
        // it and its earlier siblings.
        if(parent != null){
            deep("Adding node "+name+" as child of "+parent.getName());
            parent.addChild(this);
        }
        List kids = node.getAllChildren();
        Iterator ki = kids.iterator();
        while( ki.hasNext()){
            INode kid = (INode)ki.next();
            String nodeName = kid.getName();
            // Only elements named field or node become child nodes; other child elements are
            // skipped.
            if(nodeName.equals("field") || nodeName.equals("node")){
                // The constructor attaches the new node to this one, so the result needs no
                // assignment.
                new LegacyRecordNode(logger, this, kid);
            }
        }
    }

    /**
     * Appends to the end, which fixes the child's byte position within this group.
     */
    public void addChild(LegacyRecordNode child)
    {
        if( lfa != null ){
            logger.error("Parse error, LegacyField has already been set for"+name);
            throw new IllegalStateException("Parse error, LegacyField has already been set for"+name);
        }
        children.add(child);
    }

    public LegacyRecordNode getParent()
    {
        return parent;
    }

    public String getName()
    {
        return name;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * Flattens the subtree into its leaf fields in depth-first child order. A leaf yields one
     * field built from its own length, type and decimal places. The array is cached on every node
     * visited, which also locks the tree against changes. Redefinitions appear like any other
     * leaf, and an occurs node's leaves appear once, not once per repetition.
     */
    public LegacyField[] toLegacyFieldArray()
    {
        if( lfa != null ){
            return lfa;
        }
        if(children.size() == 0 ){
            LegacyField lf = new LegacyField(name,getByteLength(), getFDUsageType() );
            lf.setDec(getDec());
            lfa = new LegacyField[1];
            lfa[0] = lf;
            return lfa;
        }
        // The first pass counts leaves so the array can be sized exactly; the second pass copies
        // from each child's cached array. E.g. children with 2 and 3 leaves give a 5-element
        // array.
        int count =0;
        Iterator ci = children.iterator();
        while(ci.hasNext()){
            LegacyRecordNode kid = (LegacyRecordNode)ci.next();
            count += kid.toLegacyFieldArray().length;
        }
        lfa = new LegacyField[count];
        count =0;
        ci = children.iterator();
        while(ci.hasNext()){
            LegacyRecordNode kid = (LegacyRecordNode)ci.next();
            LegacyField[] kidlfa = kid.toLegacyFieldArray();
            for(int j=0;j<kidlfa.length;j++){
                lfa[count] = kidlfa[j];
                count++;
            }
        }
        return lfa;
    }

    /**
     * Records one clause; a second clause of the same type throws. Redefines and occurs clauses
     * are resolved at once against nodes already in the tree, so the node they name must exist
     * first. Once toLegacyFieldArray has run, every clause is rejected.
     */
    public void addClause(LRNClauseType type, Object clause)
        throws IllegalStateException
    {
        if( lfa != null ){
            logger.error("Parse error, LegacyField has already been set for"+name);
            throw new IllegalStateException("Parse error, LegacyField has already been set for"+name);
        }
        if( clauses.containsKey(type)){
            logger.error("Parse error, a duplicate "+ type.toString() +" clause has been found for"+name);
            throw new IllegalStateException("Parse error, a duplicate "+ type.toString() +" clause has been found for"+name);
        }
        deep("adding clause "+ type.toString());
        clauses.put(type,clause);

        if( type == LRNClauseType.LRNRedefinesClause ){
            // For a redefines clause, the value is the target's name.
            redeftarget = findRelativeByName( (String)clause );
            if( redeftarget == null ){
                throw new IllegalStateException("Parse error, "+name+" redefines "+clause+", which is not found");
            }
            redeftarget.setRedefiner(this);
            isRedefinition = true;
            getRoot().redefinesAreInTree = true;
        }

        if(type == LRNClauseType.LRNOccursClause){
            // For an occurs clause, the value is the Occurs itself. A varying one marks its count
            // field, so later conversions can set the run-time count.
            occurs = (Occurs)clause;
            deep("validating occurs type "+occurs.getTypeString());
            if(occurs.getType() == Occurs.varying){
                getRoot().hasVaryingOccurs = true;
                String oKey = occurs.getField();
                deep("looking for occurs field "+oKey);
                LegacyRecordNode oNode = findRelativeByName(oKey);
                if(oNode == null){
                    throw new IllegalStateException("Occurs field "+oKey+" is not found in data definition");
                }
                oNode.setTargetOccurs( this.occurs );
            }
            getRoot().occursAreInTree = true;
        }

        if(type == LRNClauseType.LRNValueClause){
            // For a value clause, the value is the String[] of literals.
            values = (String[])clauses.get(LRNClauseType.LRNValueClause);
        }

    }

    /**
     * Casts the stored clause to String, so it serves clauses stored as strings, such as usage and
     * redefines; for an occurs or value clause the cast raises ClassCastException.
     */
    public String getClause(LRNClauseType type)
    {
        if( clauses.containsKey(type)){
            return (String)clauses.get(type);
        }
        return null;
    }

    public void setBinaryOverride(boolean b){
        binaryOverride = b;
    }

    /**
     * Unlike the metadata constructor, an invalid mask here throws IllegalStateException.
     */
    public void setPicture(Picture picture)
    {
        this.picture = picture;

        if(picture != null && picture.maskIsInvalid() )
        {
            throw new IllegalStateException("PIC mask for "+name+"is invalid:"+picture.getMask());
        }
    }

    /**
     * Called on the count field named by a varying Occurs. The same Occurs object is held by the
     * repeating node, so run-time values set here are seen there.
     */
    public void setTargetOccurs(Occurs targetOccurs)
    {
        deep("Node "+name+" has been set as an Occurs target");
        this.targetOccurs = targetOccurs;
    }

    /**
     * Accepts only a sibling: the level numbers must match and the parent must be the same object.
     */
    public void setRedefiner(LegacyRecordNode redefiner)
    {
        deep("setting node "+redefiner.getName()+" as a redefiner of "+name);
        if( redefiner.getLevel() != level ){
            throw new IllegalStateException(
                "Redefinition Error, "+redefiner.getName()+" is not the same level as "+name);
        }
        if( redefiner.getParent() != parent ){
            throw new IllegalStateException(
                "Redefinition Error, "+redefiner.getName()+" does not have the same parent as "+name);
        }
        redefiners.add(redefiner);
        isRedefined = true;
    }

    /**
     * Maps the usage code to a LegacyField type. Non-alpha usages map directly. Alpha usage
     * becomes hex under binaryOverride; otherwise the mask is scanned for X, A, 9 and then G, and
     * the first hit wins, so a mask holding both X and 9 is alpha, not zoned. No mask, or a mask
     * with none of these letters, gives alpha. Any other usage code, such as 0, throws.
     */
    public int getFDUsageType()
    {
        int type = getUsageType();
        int maskLen;
        String mask;
        if (picture == null) {
            maskLen = 0;
            mask = "";
        }
        else {
            mask = picture.getMask();
            maskLen = picture.getMaskLen();
        }
        switch ( type )
        {
            case FLOAT16 : return LegacyField.FD_FLOAT_TYPE;
            case FLOAT32 : return LegacyField.FD_DOUBLE_TYPE;
            case PACKED  : return LegacyField.FD_PACK_TYPE;
            case BINARY  : return LegacyField.FD_INTEGER_TYPE;
            case ALPHA:
                if(binaryOverride){
                    return LegacyField.FD_HEX_TYPE;
                }
                if(maskLen != 0){

                    int p = mask.indexOf("X");
                    if(p != -1)
                    {
                    	return LegacyField.FD_ALPHA_TYPE;
                    }
                    p = mask.indexOf("A");
                    if(p != -1)
                    {
                        return LegacyField.FD_ALPHA_TYPE;
                    }
                    p = mask.indexOf("9");
                    if(p != -1)
                    {
                        return LegacyField.FD_ZONE_TYPE;
                    }
                    p = mask.indexOf("G");//Double Byte
                    if(p != -1)
                    {
                        return LegacyField.FD_DBCS_TYPE;
                    }
                    return LegacyField.FD_ALPHA_TYPE;
                }
                else{ return LegacyField.FD_ALPHA_TYPE; }

            case NBINARY : return LegacyField.FD_INTEGER_TYPE;

            default:
               throw new IllegalStateException("Type not support for field "+name);
        }
    }

    /**
     * Metadata nodes return the stored code. Otherwise the usage clause is matched
     * case-insensitively: COMP-1 gives FLOAT16, COMP-2 FLOAT32, COMP-3 or PACKED-DECIMAL PACKED,
     * COMP, COMP-4 or BINARY BINARY, and COMP-5 NBINARY. A missing clause or any other word, such
     * as DISPLAY, gives ALPHA.
     */
    private int getUsageType()
    {
        if( fromMetadata ){
            return usageType;
        }
        // else from COBOL DATADEF
        String usage = (String)clauses.get(LRNClauseType.LRNUsageClause);
        int type = ALPHA;

        if( usage == null ){
            type = ALPHA;
        }
        else if(    usage.equalsIgnoreCase("COMP-1")    ||
                    usage.equalsIgnoreCase("COMPUTATIONAL-1")  ){
            type = FLOAT16;
        }
        else if(    usage.equalsIgnoreCase("COMP-2")    ||
                    usage.equalsIgnoreCase("COMPUTATIONAL-2")  ){
            type = FLOAT32;
        }
        else if(    usage.equalsIgnoreCase("COMP-3")    ||
                    usage.equalsIgnoreCase("COMPUTATIONAL-3")  ||
                    usage.equalsIgnoreCase("PACKED-DECIMAL")  ){
            type = PACKED;
        }
        else if(    usage.equalsIgnoreCase("COMP-4")    ||
                    usage.equalsIgnoreCase("COMPUTATIONAL-4")  ||
                    usage.equalsIgnoreCase("COMPUTATIONAL" )  ||
                    usage.equalsIgnoreCase("COMP" )  ||
                    usage.equalsIgnoreCase("BINARY")           ){
            type = BINARY;
        }
        else if(    usage.equalsIgnoreCase( "COMP-5")          ||
                    usage.equalsIgnoreCase( "COMPUTATIONAL-5") ){
            type = NBINARY;
        }
        return type;
    }

    /**
     * A group's length is the sum of its children's lengths. A redefinition adds nothing, and a
     * redefined child counts as the largest of itself and its redefiners; e.g. a 4-byte field
     * redefined by a 6-byte one adds 6. Occurs repetitions are not multiplied in. A leaf's length
     * comes from its usage and mask.
     */
    public int getByteLength()
    {
        int len = 0;
        int nKids = children.size();

        if( nKids != 0){
            LegacyRecordNode kid;
            for(int i=0;i<nKids;i++){
                kid = (LegacyRecordNode)children.get(i);
                if( !kid.isRedifinition() ){
                    if(kid.isRedefined){
                        int maxLen = kid.getByteLength();
                        Iterator redefers = kid.redefiners.iterator();
                        while(redefers.hasNext()){
                            LegacyRecordNode redefer = (LegacyRecordNode)redefers.next();
                            if( redefer.getByteLength() > maxLen ){
                               deep("length of node "+kid.name+" is less than the len of redefiner "+redefer.name);
                               maxLen = redefer.getByteLength();
                            }
                        }
                        len += maxLen;
                    }
                    else{
                        len += kid.getByteLength();
                    }
                }
                else{
                    deep("Length of "+kid.getName()+" is not counted, is a redefinition");
                }
            }
            return len;
        }
         // nKids == 0
        int type = getUsageType();

        // Single and double floats have fixed sizes of 4 and 8 bytes, whatever the mask says.
        if( type == FLOAT16 ){
            return 4;
        }
        if( type == FLOAT32){
            return 8;
        }
        int maskLen=0;
        if( picture != null ){
            maskLen = picture.getMaskLen();
        }
        // Alpha, zoned and hex fields take one byte per mask position, and a G mask doubles that,
        // e.g. 5 positions give 10 bytes. With no mask the length is 0.
        if( type == ALPHA ){
            int fdType = getFDUsageType();
            if( maskLen == 0 ){
                return 0;
            }
            else if( fdType == LegacyField.FD_DBCS_TYPE ){
                // double byte
                return (maskLen * 2);
            }
            else{
                return maskLen;
            }
        }
       // else not ALPHA
        if(( type == BINARY) || (type == NBINARY)){
            if( maskLen == 0 ){
                return 1;
            }
            else if( maskLen <= 4 ){
                return 2;
            }
            else if( maskLen <= 9 ){
                return 4;
            }
            else if( maskLen <= 18 ){
                return 8;
            }
        }
        if( type == PACKED){
            // Packed decimal holds two digits per byte plus a sign nibble, so 7 digits give 7/2+1
            // = 4 bytes, and 6 digits also give 4.
            int psize = maskLen / 2 + 1;
            return psize;
        }
        deep("LRN.getLength is returning 0");
        return 0;
    }

    /**
     * Decimal places come from the picture, or 0 when there is none.
     */
    private int getDec()
    {
        if ( picture == null ){
            return 0;
        }

        return picture.getDec();
    }



    /**
     * Appends schema declarations under node. When full is false, the subtree is flattened and
     * each leaf becomes an optional element, with maxLength on string and hexBinary types. When
     * full is true, the nesting is kept: groups become complexType sequences, leaves get a
     * restriction of their base type, and occurs bounds set minOccurs and maxOccurs.
     */
    public void toSchema(IDocument doc, INode node, String nameSpace, boolean full)
    {
        deep("toSchema for level "+level+" "+name);
        int nKids = children.size();

        if(!full){
            LegacyField[] fa = toLegacyFieldArray();
            for( int i=0; i<fa.length; i++){

                LegacyField ifld = fa[i];
                INode el = doc.createNode(nameSpace+":element");
                el.setAttribute("name", ifld.getName());
                el.setAttribute("minOccurs","0");
                el.setAttribute("maxOccurs","1");
                String baseType;
                // All numeric field types, floats and packed included, are declared as integer;
                // any type not listed defaults to string.
                switch( ifld.getType() )
                {
                    case LegacyField.FD_INTEGER_TYPE:
                    case LegacyField.FD_FLOAT_TYPE:
                    case LegacyField.FD_DOUBLE_TYPE:
                    case LegacyField.FD_PACK_TYPE:
                    case LegacyField.FD_ZONE_TYPE:
                        baseType = nameSpace+":integer";
                        break;
                    case LegacyField.FD_ALPHA_TYPE:
                    case LegacyField.FD_TEXT_TYPE:
                    case LegacyField.FD_ALPHAV_TYPE:
                    case LegacyField.FD_ALPHAW_TYPE:
                        baseType = nameSpace+":string";
                        break;
                    case LegacyField.FD_HEX_TYPE:
                        baseType = nameSpace+":hexBinary";
                        break;

                    default:
                        baseType = nameSpace+":string";
                }
                // A zero-length field gets a bare element with no type restriction.
                if( ifld.getLength() > 0 ){
                    INode st = doc.createNode(nameSpace+":simpleType");
                    el.setLastChildNode(st);
                    INode res = doc.createNode(nameSpace+":restriction");
                    res.setAttribute("base", baseType);
                    st.setLastChildNode(res);
                    if(    baseType.equalsIgnoreCase(nameSpace+":string" )||
                           baseType.equalsIgnoreCase(nameSpace+":hexBinary")){
                        INode len = doc.createNode(nameSpace+":maxLength");
                        len.setAttribute("value", Integer.toString(ifld.getLength() ));
                        res.setLastChildNode(len);
                   }
                }
                node.setLastChildNode(el);
            }
            return;
        }

        INode seq;
        // A level-0 node writes no element of its own; its children are declared directly under
        // node.
        if( level != 0){
            INode schemaEl = doc.createNode(nameSpace+":element");
            schemaEl.setAttribute("name", name);

            // Leaves, and groups without occurs, are required unless they redefine or are
            // redefined; for overlapping views minOccurs is 0, so any one view may be left out.
            if( nKids == 0 && occurs == null){
                if( ! isRedefined && ! isRedefinition){
                    schemaEl.setAttribute("minOccurs","1");
                }
                else{
                    schemaEl.setAttribute("minOccurs","0");
                }
                schemaEl.setAttribute("maxOccurs","1");
            }
            else if( occurs != null ){
                // A fixed occurs pins both bounds to its count; a varying one uses its minimum and
                // maximum.
                if(occurs.getType() == Occurs.fixed){
                    schemaEl.setAttribute("minOccurs", ""+ occurs.getTimes() );
                    schemaEl.setAttribute("maxOccurs", ""+ occurs.getTimes() );
                }
                else{
                    schemaEl.setAttribute("minOccurs", ""+ occurs.getMinTimes() );
                    schemaEl.setAttribute("maxOccurs", ""+ occurs.getMaxTimes() );
                }
            }
            else{
                if( ! isRedefined && ! isRedefinition){
                    schemaEl.setAttribute("minOccurs","1");
                }
                else{
                    schemaEl.setAttribute("minOccurs","0");
                }
                schemaEl.setAttribute("maxOccurs","1");
            }
            node.setLastChildNode(schemaEl);

            if( nKids == 0 ){
                int type = getFDUsageType();
                String baseType;
                switch( type )
                {
                    case LegacyField.FD_INTEGER_TYPE:
                    case LegacyField.FD_FLOAT_TYPE:
                    case LegacyField.FD_DOUBLE_TYPE:
                    case LegacyField.FD_PACK_TYPE:
                    case LegacyField.FD_ZONE_TYPE:
                        baseType = nameSpace+":integer";
                        break;
                    case LegacyField.FD_ALPHA_TYPE:
                    case LegacyField.FD_ALPHAV_TYPE:
                    case LegacyField.FD_ALPHAW_TYPE:
                        baseType = nameSpace+":string";
                        break;
                    case LegacyField.FD_HEX_TYPE:
                        baseType = nameSpace+":hexBinary";
                        break;

                    default:
                        baseType = nameSpace+":string";
                }
                INode st = doc.createNode(nameSpace+":simpleType");
                schemaEl.setLastChildNode(st);
                INode res = doc.createNode(nameSpace+":restriction");
                res.setAttribute("base", baseType);
                st.setLastChildNode(res);
                // String leaves get an exact length equal to the byte length, so a DBCS field,
                // which falls to string, is declared at twice its mask positions.
                if(    baseType.equalsIgnoreCase(nameSpace+":string" )){
                    INode len = doc.createNode(nameSpace+":length");
                    len.setAttribute("value", Integer.toString(getByteLength() ));

                    res.setLastChildNode(len);
                }
            }
            if( nKids != 0 ){
                INode ctype = doc.createNode(nameSpace+":complexType");
                schemaEl.setLastChildNode(ctype);

                String sequence = ":sequence";
                seq = doc.createNode(nameSpace+sequence);
                ctype.setLastChildNode(seq);
            }
            else{
                // A leaf below level 0 has no children, so seq is not used for it.
                seq = node;
            }
        }
        else{
            seq = node;
        }

        if( nKids != 0 ){
            LegacyRecordNode kid;
            for(int i=0;i<nKids;i++){
                kid = (LegacyRecordNode)children.get(i);
                kid.toSchema(doc, seq, nameSpace, full);
            }
        }
    }

    /**
     * Writes this node as a field element (leaf) or a node element (group) under root, then
     * recurses so the element nesting mirrors the tree. It writes the attributes the metadata
     * constructor reads back; type and fdtype are also written, though that constructor reads
     * neither.
     */
    public void toMetadata(IDocument doc, INode root)
    {

        INode node;
        int nKids = children.size();

        if( nKids == 0 ){
           node = doc.createNode("field");
        }
        else{
           node = doc.createNode("node");
        }
        // Computed first, so an unsupported usage throws before any attribute is set.
        int fdType = getFDUsageType();

        node.setAttribute("name", name);
        node.setAttribute("length", Integer.toString(getByteLength() ));
        node.setAttribute("usagetype", Integer.toString(getUsageType()));
        node.setAttribute("type", LegacyField.getTypeAsSchemaType(fdType));
        node.setAttribute("fdtype", Integer.toString(fdType));
        node.setAttribute("level", Integer.toString(level));
        node.setAttribute("binaryoverride", Boolean.toString(binaryOverride));
        // Mask and punctLen are written only for a non-empty mask, matching the metadata
        // constructor's check.
        if(picture != null && picture.getMaskLen() != 0){
            node.setAttribute("mask", picture.getMask());
            node.setAttribute("punctLen", "" +picture.getPunctLen() );
        }
        int dec = getDec();
        if( dec != 0 ){
            node.setAttribute("decplaces", Integer.toString(dec) );
        }
        if( occurs != null ){
            occurs.toMetadata(node);
        }
        if( isRedefinition ){
            // The target is written by name. On reload it is found by a search from the root,
            // which returns the first match in pre-order.
            node.setAttribute("redefines", redeftarget.getName());
        }
        if( values.length == 2 ){
            node.setAttribute("value1", values[0]);
            node.setAttribute("value2", values[1]);
        }
        else if( values.length == 1 ){
            node.setAttribute("value1", values[0]);
        }
        root.setLastChildNode(node);
        for(int i=0;i<nKids;i++){
            LegacyRecordNode kid = (LegacyRecordNode)children.get(i);
            kid.toMetadata(doc, node);
        }
    }


    /**
     * Produces one line per node in pre-order: level, name, mask, usage clause and first value,
     * each line ended by CRLF.
     */
    public String toString()
    {
        StringBuffer sb;
        if( picture == null ){
            sb = new StringBuffer("Level "+level+"  "+name);
        }
        else{
            sb = new StringBuffer("Level "+level+"  "+name+" "+ picture.getMask());
        }
        String usageClause = getClause(LRNClauseType.LRNUsageClause);
        if( usageClause != null ){
           sb.append(" "+ usageClause);
        }
        if( values != null && values.length > 0 ){
            sb.append(" "+ values[0]);
        }
        sb.append("\r\n");
        for(int i=0;i<children.size();i++){
            LegacyRecordNode kid = (LegacyRecordNode)children.get(i);
            sb.append(kid.toString());
        }
        return sb.toString();
    }

    /**
     * Searches the whole tree from the root, so a reference may name any attached node, not only a
     * sibling.
     */
    private LegacyRecordNode findRelativeByName(String rname){
        LegacyRecordNode root = getRoot();
        return root.findDecendantByName(rname);
    }

    /**
     * A depth-first pre-order search that checks this node first and returns the first match; with
     * duplicate names, the earliest in declaration order wins. Names are compared exactly, case
     * included.
     */
    public LegacyRecordNode findDecendantByName(String name){
        if( this.name.equals(name )){
            return this;
        }
        int nKids = children.size();
        LegacyRecordNode kid, dec;
        for(int i=0;i<nKids;i++){
            kid = (LegacyRecordNode)children.get(i);
            dec = kid.findDecendantByName(name);
            if( dec != null ){
                return dec;
            }
        }
        return null;
    }

    /**
     * Follows parent links to the top. It also works inside the metadata constructor, since parent
     * is set before the node is attached.
     */
    private LegacyRecordNode getRoot(){
        LegacyRecordNode kid;
        kid = this;
        while( kid.parent != null ){
           kid = kid.parent;
        }
        return kid;
    }

    private boolean isRedifinition(){
        return isRedefinition;
    }

    public Occurs getOccurs(){
        return occurs;
    }

    // START TO XML METHODS

    public int toXml(byte[] rec, IDocument doc, INode root, int offset, LegacyFieldConverter lfc){
        // Renders this node's slice of rec, starting at offset, as an element under root and
        // returns the number of bytes consumed. A redefinition is skipped and consumes 0, so its
        // bytes are read only through the node it overlays.
        if( isRedefinition ){
            deep("node "+name+" is a redefinition and not rendered to XML");
            return 0;
        }
        INode node = doc.createNode(name);
        root.setLastChildNode(node);
        int nKids = children.size();

        if( nKids == 0){
            try{
                // The leaf value is converted with the cached LegacyField, so its length and type
                // are fixed from the first conversion on.
                String value = lfc.toString( getLegacyField(), offset, rec);
                deep("setting node "+name+" to "+value+"from offset "+offset);
                node.setValue(value);
                // When this leaf is a count field, its parsed value becomes the run-time count of
                // the dependent Occurs. The count field must come before the repeating node, so
                // the count is set by the time the loop reaches it.
                if( targetOccurs != null ){
                    deep("Setting occurs value to "+value);
                    targetOccurs.setRunTimeValue( Integer.parseInt(value));
                }
            }
            catch(NumberFormatException nfe){
                // Handles both a failed conversion and a count that is not an integer. Without
                // redefiners the exception propagates. Otherwise the first redefiner with ALPHA
                // usage renders the same bytes, and its result is returned. If no redefiner has
                // ALPHA usage, the node's own length is returned.
                if( ! isRedefined ){
                    throw nfe;
                }
                // if a formatting exception occurs, then attempt
                // any defined redefiners for the 'real' node
                deep(" Formating exception caught, trying redefinitions");
                Iterator redefers = redefiners.iterator();
                while(redefers.hasNext()){
                    LegacyRecordNode redefer = (LegacyRecordNode)redefers.next();
                    if( redefer.getUsageType() == ALPHA ){
                        deep("attempting to use "+redefer.getName()+" to render XML");
                        return redefer.toXml( rec, doc, root, offset, lfc);
                    }
                }
            }
            // The offset advances only by the node's own length, even when longer siblings
            // redefine it.
            return getByteLength();
        }
        int occursCount;
        Occurs kidOccurs;
        int occursLimit;
        String kidName;
        LegacyRecordNode kid;
        int cnt = 0;
        for( int i=0; i<nKids;++i){
            kid = (LegacyRecordNode)children.get(i);
            kidName = kid.getName();
            kidOccurs = kid.getOccurs();
            occursCount = 0;
            // A child without occurs renders once; an occurs child renders as many times as its
            // run-time value, which for a varying occurs was set earlier in this same pass. Each
            // instance starts after the bytes already consumed, e.g. three 5-byte instances after
            // a 2-byte field start at offset+2, +7 and +12.
            occursLimit = kidOccurs != null ? kidOccurs.getRunTimeValue() : 1;
                if( ! kid.isRedifinition() ){
                    deep("toXml producing XML for "+occursLimit+" instances of "+kidName);
                    for( ;occursLimit>occursCount;++occursCount){
                        cnt += kid.toXml(rec, doc, node, offset + cnt, lfc);
                    }
                }
                else{
                    deep(kidName+" is a redefinition and not rendered to XML");
                }
        }
        deep(" toXml has eaten "+cnt+" bytes processing node "+name);
        return cnt;
    }
  // END TO XML METHODS


  // START TO BYTE METHODS
    public byte[] toBytes( INode node, LegacyFieldConverter lfc, boolean pad)
    {
        // toBytes and toRedefinedBytes both pass the same arguments straight to toBytesAll.
        return toBytesAll( node, lfc, pad);
    }

    public byte[] toRedefinedBytes( INode node, LegacyFieldConverter lfc, boolean pad)
    {
        return toBytesAll( node, lfc, pad );
    }

    /**
     * Converts an XML element into bytes for this subtree. A leaf must match the element's name or
     * hand the element to a redefiner of that name; anything else throws. A group walks its
     * children in order, matches XML children by name, and pads missing instances when pad is set.
     */
    private byte[] toBytesAll( INode node, LegacyFieldConverter lfc, boolean pad)
    {
        int nKids = children.size();

        if( nKids == 0)
        {
            if(name.equals(node.getName()))
            {
                deep("toBytes for nodename "+name);
                LegacyField lf = getLegacyField();
                String value = node.getValue();
                // An empty or missing value yields fill bytes, or the single VALUE literal for an
                // alpha field.
                if( value == null || value.length() == 0){
                    return toLfcPadBytes( lfc, lf );
                }
                // A count field sets the dependent Occurs while the bytes are built, so a later
                // varying array in the same pass uses it; a non-numeric count throws.
                if(targetOccurs != null){
                    deep("setting occurs count for "+targetOccurs.getField()+" to "+value);
                   try{
                       int occursCount = Integer.parseInt(value);
                       targetOccurs.setRunTimeValue(occursCount);
                   }
                   catch(NumberFormatException nfe){
                       throw new IllegalStateException("Occurs count for "+name+" could not be created from "+value);
                   }
                }
                deep(" Converting  "+value +" to "+ lf.getLength()+" bytes");
                return lfc.toBytes( lf, value);
            }
            else if( isRedefined ){
                Iterator redefers = redefiners.iterator();
                while(redefers.hasNext()){
                    LegacyRecordNode redefer = (LegacyRecordNode)redefers.next();
                    if( redefer.getName().equals(node.getName())){
                         // The redefiner's element stands in for this node, so the overlaid bytes
                         // come from whichever view the XML supplied.
                         return redefer.toRedefinedBytes( node, lfc, pad);
                    }
                }
            }
            logger.error("Error, node "+node.getName()+" is misplaced in doc");
            throw new IllegalStateException("Error, node "+node.getName()+" is misplaced in doc");
        }
        //here is where redefines processing takes place
        List kidNodes = node.getAllChildren();
        INode kidNode;
        String kidName;
        LegacyRecordNode kid;
        IwByteBuffer buf = new IwByteBuffer();
        int occursCount=0;
        int occursLimit=0;
        int occursRunLimit=0;
        for( int i=0; i<nKids;i++){
            kid = (LegacyRecordNode)children.get(i);
            Occurs kidOccurs = kid.getOccurs();
            kidName = kid.getName();
            kidNode = null;
            occursCount = 0;
            // For a child without occurs, both limits are 1. occursLimit, the maximum, bounds the
            // scan; occursRunLimit, the run-time count, caps how many instances are written.
            occursLimit = kidOccurs != null ? kidOccurs.getMaxTimes() : 1;
            occursRunLimit = kidOccurs != null ? kidOccurs.getRunTimeValue() : 1;
            deep("Looking for "+kidName+", maxOcc="+occursLimit+", minOcc="+occursRunLimit);
            // Every record child scans the whole XML child list, so elements of different names
            // may come in any order. Matches beyond the run-time count are not written.
            for( Iterator nodesIt = kidNodes.iterator(); nodesIt.hasNext() && occursLimit>occursCount; ){
                kidNode = (INode)nodesIt.next();
                if( kidNode.getName().equals(kidName) && occursRunLimit>occursCount){

                    buf.writeByteArray( kid.toBytes( kidNode, lfc, pad));
                    ++occursCount;
                }
            }
            // check if redefines in the incoming xml doc is here,
            // and if it is, skip the padding.
            boolean hasRedefiningSibling = false;
            // A redefined child that did not fill its instances is checked for an XML sibling
            // named after one of its redefiners. If one is found, that redefiner writes the bytes
            // on its own turn in this loop, so padding here would write the area twice.
            if( kid.isRedefined && occursLimit>occursCount ){
            	Iterator redefs = kid.redefiners.iterator();
            	while(redefs.hasNext()){
            		LegacyRecordNode redefiningLRN = (LegacyRecordNode)redefs.next();
            		for( Iterator nodesIt = kidNodes.iterator(); nodesIt.hasNext(); ){
            			INode redefiningNode = (INode)nodesIt.next();
            			String redefiningNodeName = redefiningNode.getName();
                	    if( redefiningNodeName.equals(redefiningLRN.getName()) ){
			                deep("Node "+kidName+" is redefined by "+redefiningNodeName+" and not padded");
                            hasRedefiningSibling = true;
                	    }
            	    }
            	}
            }
            if( ! hasRedefiningSibling ){
		    // A redefinition absent from the XML writes nothing, since its bytes belong to the
		    // node it overlays.
		    if( kid.isRedefinition && occursRunLimit>occursCount ){
		            deep("Padding skipped for "+kidName);
		    }
		    else{
                // Missing instances up to the run-time count are filled with pad bytes, or the
                // call throws when pad is false. E.g. a run-time count of 3 with one element
                // present writes two padded instances.
                for( ;occursRunLimit>occursCount; ++occursCount){
                    if( pad ){
                        deep("Padding byte[] for "+kidName );
                        buf.writeByteArray(kid.toPadBytes(lfc));
                    }
                    else{
                        throw new IllegalStateException(
                            "Expected node, "+kidName+", not found in inbound document");
                    }
                }
            }
            }
            deep("node "+kidName+" rendered to bytes "+occursLimit+" times");
        }
        return buf.toByteArray();
    }

    /**
     * A single VALUE literal on an alpha field is converted as the fill content; every other case
     * uses the converter's pad bytes.
     */
    private byte[] toLfcPadBytes(LegacyFieldConverter lfc, LegacyField lf){

        if( values != null && values.length == 1 && lf.getType() == LegacyField.FD_ALPHA_TYPE){
            return lfc.toBytes( lf, values[0] );
        }
        else{
            return lfc.toPadBytes(lf);
        }
    }

    /**
     * Builds the fill image for this subtree. Occurs children repeat to their maximum count, not
     * the run-time count, and the do-while writes each child at least once, so a maximum of 0
     * still gives one copy.
     */
    public byte[] toPadBytes(LegacyFieldConverter lfc)
    {
        int nKids = children.size();
        if( nKids == 0 )
        {
            return toLfcPadBytes( lfc, getLegacyField() );
        }
        else
        {
            IwByteBuffer buf = new IwByteBuffer();
            int count = 0;
            for(int i=0;i<nKids;i++){
                LegacyRecordNode kid = (LegacyRecordNode)children.get(i);
                Occurs kidOccurs = kid.getOccurs();
                int occursLimit = kidOccurs != null ? kidOccurs.getMaxTimes() : 1;
                count = 0;
                do{
                   buf.writeByteArray(kid.toPadBytes(lfc));
                }while( ++count < occursLimit );
            }
            return buf.toByteArray();
        }
    }

  // END TO BYTE METHODS


    // START TO XML TEMPLATE METHODS

    public void toXMLTemplate(IDocument doc, INode root)
    {
        // occursAreInTree is set only on the root, so called on the root this rejects any tree
        // containing an occurs, while calls on child nodes see false. The template nests one
        // valueless element per non-redefinition node.
        if( occursAreInTree ){
            throw new IllegalStateException("cant build XML Template");
        }
        if( isRedefinition ){
            return;
        }
        INode node = doc.createNode(name);
        root.setLastChildNode(node);
        LegacyRecordNode kid;
        for (Iterator it = children.iterator(); it.hasNext();){
            kid = (LegacyRecordNode)it.next();
            kid.toXMLTemplate(doc, node);
        }
    }

    // END TO XML TEMPLATE  METHODS

    private LegacyField getLegacyField(){
        // Built once from the current length, type and decimals; changes made later to the tree or
        // clauses do not reach the cached field.
        if( legField == null){
            int len = getByteLength();
            int fdtype = getFDUsageType();
            int dec = 0;
            if( picture != null ){
                dec = picture.getDec();
            }
            legField = new LegacyField(name, len, fdtype, dec);
        }
        return legField;
    }

    /**
     * Returns the first direct child with the given name, or null; grandchildren are not searched.
     */
    private LegacyRecordNode getChildByName(String name){

        int nChildren = children.size();
        if( nChildren == 0 ){
            return null;
        }
        for( int i=0; i<nChildren; i++){
            LegacyRecordNode lrn = (LegacyRecordNode)children.get(i);
            if(name.equals(lrn.getName())){
                return lrn;
            }
        }
        return null;
    }

    /**
     * All trace output goes to the logger at debug level.
     */
    void deep(String msg){
        logger.debug(msg);
    }

}
