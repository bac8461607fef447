package com.melnero.validate.rule;

import com.cydetia.common.IDocument;
import com.cydetia.common.ILogger;
import com.cydetia.common.INode;
import com.melnero.util.LocaleStringManager;
import com.melnero.validate.IRuleHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

// Runs the rule methods named in a rule tree against the nodes of a document
public final class RuleEngine
{
  /**
   * ackFlag, err, lastClassName, EOS and EOV are not read anywhere in this class.
   */
  private boolean ackFlag = true;
  private IDocument indoc;
  private String docName;
  private Class myClass;
  private String lastClassName = "";
  private String err;
  /**
   * Shared by every engine and keyed by class name plus method name. It is cleared whenever the
   * active class changes, so lookups always resolve against the current using class.
   */
  private static HashMap methodHash = new HashMap(51);
  private java.util.Map errors; // error map

  private IRuleHandler errHandler = null;

  // this is a performance enhancer.  If we ask for the same DOM path more than once
  // this will avoid the cost of finding it again if we have it's value
  private HashMap applicables = new HashMap(15);
  /**
   * Holds the attributes of the most recent using element except "class". It is reset at each
   * using.
   */
  private HashMap usingAttribs = new HashMap(15);
  /**
   * The engine itself sits at the bottom. Each using pushes the enclosing instance, and leaving
   * the using pops it back.
   */
  private Stack instanceStack = new Stack();

  private Object activeInstance; // the object we actively use
  private Class activeClass;

  private int thePiece;  // saved to check piece selection in tags like etag="my tag:2"
  private int thePosition; // child position selected by an stag
  private String theSegID; // segment name taken from the current rule's tag

  private Object sargs[] = new Object[1];
  private Object sargs2[] = new Object[1];
  private static final Class sp[] = new Class[1];// needed for reflections
  private static final Class sp2[] = new Class[1];// needed for reflections

  private char EOS = '~';
  private char EOC = ':';
  private char EOV = '*';

  private String preload_dir;
  private ILogger logger;
  private LocaleStringManager lsm;
  private LocaleStringManager adapterlsm;

  /**
   * The engine is its own first rule class, so rules outside any using run methods declared here.
   */
  public RuleEngine(IDocument doc, String filedir, ILogger logger, LocaleStringManager lsm, LocaleStringManager adapterlsm)
  {
    this.logger = logger;
    this.lsm = lsm;
    this.adapterlsm = adapterlsm;
    this.preload_dir = filedir;
    indoc = doc;
    myClass = this.getClass();
    activeClass = myClass;
    activeInstance = this;
    instanceStack.push(activeInstance);
    try
    {
      // This is the parameter type used to find setEngine(RuleEngine) on loaded rule classes. The
      // static array is written by every engine.
      sp2[0] = Class.forName("com.melnero.validate.rule.RuleEngine");
    }
    catch (Exception e)
    {}

    // The argument handed to setEngine, so rule classes can call back into this engine.
    sargs2[0] = this;
  }

  // utility needed by methods for parsing data input
  public String getPiece(int piece, String value, String sep)
  {

    // Pieces are numbered from 1. A piece of 0 or less skips the loop and yields "".
    if (value == null)
    {
      return null;
    }
    int begin = 0;
    int count = 0, end = 0;
    int vLen = value.length() + 1;

    // The appended separator lets the last piece end at a separator too. With getPiece(3, "a:b:c",
    // ":") the text becomes "a:b:c:" and "c" ends at index 5.
    String vv = value + sep;

    while (count < piece)
    {
      end = vv.indexOf(sep, begin);
      if (end == -1)
      {
        // There are fewer pieces than asked for. For example, piece 4 of "a:b:c" returns null.
        return null;
      }
      count++;
      // Two adjacent separators give an empty piece. For example, piece 2 of "a::c" returns "".
      if (count != piece)
        begin = end + 1;
      else if (end == begin) return "";
      else break;
    }

    String sub = vv.substring(begin, end);
    return sub;
  }

  // here's an important part of the process
  // we search for the methods to be run and execute the methods

  private void getAndInvokeMethod(INode contentRule, INode docRoot)  throws Throwable
  {

    Method m = null;
    String theValue = null;

    java.util.Map nodeAttributes = new java.util.HashMap(); // note. non thread safe.

    Iterator i = contentRule.getAttributeNames();

    while (i.hasNext())
    {
      String key = (String) i.next();
      nodeAttributes.put(key, contentRule.getAttribute(key));
    }
    // Every rule element must name the method to run.
    String methodName = (String) nodeAttributes.get("method");
    if (methodName == null)
    {
      throw new Exception(lsm.getString("ex.rule.attrnotfound"));
    }

    // need to get set of applicables
    // and then for each method, invoke the verb against each element
    List applicable = getApplicables(docRoot, contentRule);

    // Null means a malformed ":n" suffix in the tag. An empty list means no node has that name.
    // Either way the rule is skipped without error.
    if (applicable == null) // inconsistent semantics of a segment missing vs  segement that is not valid.
    {
      return;
    }

    int applicablesSize = applicable.size();

    if (applicablesSize == 0)
    {
      return;
    }

    // getMethod matches exact parameter types, and nodeAttributes is a HashMap. Rule methods must
    // therefore be declared (INode, String, HashMap); a Map parameter would not be found.
    Class[] parms =
    {
    INode.class, Class.forName("java.lang.String"), nodeAttributes.getClass()
    };

    // check to see if we remember this method
    String methodKey = activeClass.getName() + methodName;
    m = (Method) methodHash.get(methodKey);

    if (m == null)
    {
      try
      {
        m = activeClass.getMethod(methodName, parms);
      }
      catch (NoSuchMethodException nsme)
      {
        throw new Exception(lsm.getString("ex.rule.methodnotfound", methodName));
      }

      synchronized (methodHash)
      {
        methodHash.put(methodKey, m);
      }
    } // end find method and remember it
    // apply the method

    for (int i1 = 0; i1 < applicablesSize; i1++)
    {
      INode node = (INode) applicable.get(i1);

      if (node != null)
      {
        // With a ":n" tag the value is the nth ":"-separated piece. It is null when there are
        // fewer pieces, which the mandatory check below catches.
        if (thePiece > 0)
          if (node.getValue() != null)
            theValue = getPiece(thePiece, node.getValue(), ":");
          else
          theValue = node.getValue();
          else theValue = node.getValue();

        // if presence is mandatory and the value is null or empty, error.
        String must = node.getAttribute("usage");
        // A usage starting with M or m marks the node mandatory. An empty or missing value records
        // a SEVERE RE_MISSING error, and the rule method is not called for that node.
        if (must != null)
          if ((must.startsWith("M") || must.startsWith("m")) & (theValue == null || theValue.length() == 0))
          {
          // errors must have been set through setErrors before any mandatory node can fail here.
          String name = node.getAttribute("name");
          String msg;
          if (name == null) msg = lsm.getString("ex.rule.nodenull");
          else msg = lsm.getString("ex.rule.nodenamenull", name);
          // record it as the node's error, as RuleBase.postErr does, and go on
          // an XSD message already on the node starts its list
          List errlist = errors.get(node) instanceof List ? (List) errors.get(node)
            : errors.get(node) != null ? new ArrayList(Collections.singletonList(errors.get(node))) : new ArrayList();
          errors.put(node, errlist);
          errlist.add(new RuleError(node, theValue, methodName, RuleError.SEVERE, RuleError.RE_MISSING, 0, msg));
          if (errHandler != null)
            errHandler.onError(node, contentRule, thePosition, thePiece, msg, nodeAttributes);
          continue;
        }

        Object[] args =
        {
        node, theValue, nodeAttributes
        };

        try
        {
          // This runs on the current using class, or on the engine when outside any using.
          m.invoke(activeInstance, args); // grind out a result !
        }
        catch (Exception e)
        {
          Throwable exp = e;
          // Reflection wraps whatever the rule method threw, so unwrap it to see the real cause.
          if (e instanceof InvocationTargetException)
            exp = ((InvocationTargetException) e).getTargetException();
          if (exp instanceof RuleException) // only rule based exceptions
          {
            RuleException xde = (RuleException) exp;
            String fullExplanation = methodName + ": " + xde.getMessage();
            int type = xde.getType();
            switch (type)
            {
              // Type 2 is non-fatal. It goes to the handler and the log, and the loop moves on to
              // the next node.
              case 2 :
              {
                if(errHandler!=null)
                  errHandler.onError(node, contentRule, thePosition, thePiece, fullExplanation, nodeAttributes);
                break;
              }
              default :
              {
                // Any other RuleException type stops validation.
                throw exp; //rethrow severe errors
              }
            } // end switch

            System.out.println(fullExplanation);
            logger.debug(lsm.getString("ex.rule.violatefrom") + fullExplanation);
          }
          else
          {
            //rethrow - this should stop. Otherwise continue
            throw exp;
          }
        }
      }
    }
  }

  // This method is critical to the drive of the system!
  // we DRIVE the edit based on the names in this tag statement


  private List getApplicables(INode root, INode rule) throws Exception
  {
    // Reset on every call so one rule's piece or position never carries into the next rule.
    boolean stag = false;

    thePiece = 0;
    thePosition = 0;
    theSegID = null;
    // tag contains a simplified name if we select a repeating group we use name:#
    // separate the segmetn name from the postion
    String tag = (String) rule.getAttribute("tag");
    logger.debug("tag:"+tag);
    if (tag == null)
    {
      stag = true;
      // stag is read only when tag is absent. Its last token ends with a two-digit child position.
      tag = (String) rule.getAttribute("stag");
    }
    int ix = tag.indexOf(EOC);
    if (ix > -1)
    { // its a grouped repeating element
      String pp = tag.substring(ix + 1);
      int pq = 0;

      try
      {
        // For "SEG:2" the piece is 2 and the name searched becomes "SEG".
        pq = Integer.parseInt(pp);
        thePiece = pq;
      }
      catch (NumberFormatException e)
      {
        logger.debug(lsm.getString("ex.rule.tagmsg1",tag,pp));
        System.out.println(lsm.getString("ex.rule.tagmsg1",tag,pp));
        // A non-numeric or zero piece returns null, and the caller skips the rule.
        return null;
      }

      if (pq == 0)
        {
          logger.debug(lsm.getString("ex.rule.tagmsg2",tag));
          System.out.println(lsm.getString("ex.rule.tagmsg2",tag));
          return null;
        }
      tag = tag.substring(0, ix);
    }

    StringTokenizer st = new StringTokenizer(tag, "/");
    String[] tokens = new String[st.countTokens()];
    for (int i = 0; i < tokens.length; i++)
      tokens[i] = st.nextToken();

    // remember the name of the last part of the xpath
    // the logic for our xpath starts at tokens.length-1
    int tokenIndex = tokens.length - 1;
    // if the tag is root, we simply pass in the root of the document and return
    if (tokens[0].equalsIgnoreCase("root"))
    {
      List result = new ArrayList(1);
      result.add(root);
      return result; // we found it! Return it in a List
    }

    if (stag)
    {
      try
      {
        // The last two characters give the position. "LOOP/SEG03" yields position 3 and name
        // "SEG".
        thePosition = Integer.parseInt(((String) tokens[tokenIndex]).substring(tokens[tokenIndex].length() - 2)); // get the index position out
      }
      catch (NumberFormatException nfe)
      {
        throw new Exception(lsm.getString("ex.rule.invalidstag",tag));
      }

      tokens[tokenIndex] = tokens[tokenIndex].substring(0, tokens[tokenIndex].length() - 2);
    }

    // fetch this xpath off of the set of all arrays, which we may have already found during a previous execution

    List r = (List) applicables.get(tokens[tokenIndex]);

    // The cache is keyed by the final name alone. Rules ending in the same name share one search,
    // and validateRules clears the cache on each run.
    if (r == null)
    {
      r = root.findAllByName(tokens[tokenIndex], null);
      applicables.put(tokens[tokenIndex], r);
    }

    if (r.size() == 0)
    {

      logger.debug(lsm.getString("ex.rule.getapplicables",tokens[tokenIndex]));
      return r; // bad rule. Might be a result of a missing XML element
    }

    // we are culling out the node depending upon the STAG and TAG parts of the path
    int theSize = r.size();
    // Work on a copy, because entries are replaced or nulled below and the cached list must stay
    // intact.
    List result = new ArrayList(theSize);

    for (int xx = 0; xx < theSize; xx++) // copy the source hash into the result hash
    {
      result.add(r.get(xx));
    }

    // we are down to the last name in the list that must be equal
    // bump all by the segment postion nth reference in the tag to get the target
    if (stag)
    {
      for (int i = 0; i < result.size(); i++)
      {
        INode n = (INode) result.get(i);
        // Each matched node is replaced by its child at thePosition.
        INode child = (INode) n.getNthChildNode(thePosition);
        result.set(i, child); // this represents the position desired.  i.e. 6th only
      }
    }
    else
      tokenIndex--;

    // tokenIndex now names the first ancestor to match. For a tag the candidate is the last token
    // itself. For an stag the candidate is a child, so its parent must match the last token.
    if (stag)
      theSegID = tokens[tokenIndex];
    else
      theSegID = tokens[tokenIndex + 1];

    for (int i = 0; i < result.size(); i++)
    {
      INode candidate = (INode) result.get(i);

      if (candidate != null)
      {
        INode parent = candidate.getParentNode();

        // Walk upward, matching parents against tokens in reverse, and null out the entry on the
        // first mismatch. Only as many ancestors as there are tokens are checked. "A/B/C" keeps C
        // nodes under B under A, whatever lies above A.
        for (int lookIndex = tokenIndex; lookIndex >= 0; lookIndex--)
        {
          if (parent != null && parent.getName().equals(tokens[lookIndex]))
          { // we match and more tokens to look for
            parent = parent.getParentNode();

          }
          else
          { // fail and does not match to go up
            result.set(i, null);
            break;
          }
        } 
      }
    }

    return result;
  }

 /**
  *
  * set class
  * this function is called once per <using class="x"> element to add methods to a list
  * This allows a class to have a set of tests to be run against the data
  *
  */

  private void setClass(INode node) throws Exception
  {
    // The new class may declare methods with the same names, so forget cached lookups.
    methodHash.clear(); // force reflection on all new methods.. Can't use stale methods

    String name = node.getAttribute("class");
    if (name == null)
    {
      throw new Exception(lsm.getString("ex.rule.classnotfound"));
    }

    // Pushed before loading so that leaving the using restores the enclosing class.
    instanceStack.push(activeInstance);

    try
    {
      activeInstance = loadClass(name);
      activeClass = activeInstance.getClass();
      // set the helper engine
      Method setm = activeClass.getMethod("setEngine", sp2);
      setm.invoke(activeInstance, sargs2);
    }
    catch (Exception e)
    {
      throw new Exception(lsm.getString("ex.rule.classloadfailed", name)+e);
    }
  }

  public String getpreload_dir()
  {
    return this.preload_dir;
  }
  public ILogger getLogger()
  {
    return logger;
  }

  public LocaleStringManager getAdapterLsm()
  {
  return adapterlsm;
  }
   /**
    * Runs the rule siblings under ruleRoot in order, descending into each using element. Returns
    * true once the top level is exhausted; any rule failure throws instead.
    */
   public boolean validateRules(INode ruleRoot) throws Exception
  {
    INode docRoot = indoc.getRootTree();
    docRoot.getName();
    INode node = (INode) ruleRoot.getFirstChildNode(); // skip root
    INode currentClass = null;
    INode rn;
    // for every child down here, do this
    applicables.clear(); // prevents incorrect use of existing applicable, who's SegID might be wrong
    while (true)
    {
      if (node == null)
      {
        // leaving a using block: continue after it with the enclosing class
        if (currentClass != null && currentClass.getName().equals("using"))
        {
          node = (INode) currentClass.getRightNode();
          currentClass = (INode) currentClass.getParentNode();
          // This matches the push in setClass. The cache is cleared because its methods belonged
          // to the class just left.
          activeInstance = instanceStack.pop();
          activeClass = activeInstance.getClass();
          methodHash.clear();
          continue;
        }
        return true;
      }
      // check to see if we are entering a using
      if (node.getName().equals("using"))
      {
         usingAttribs.clear();// prevents incorrect use of existing attributes

        Hashtable ha = new Hashtable();
        Iterator i = node.getAttributeNames();

        while (i.hasNext())
        {
          String key = (String) i.next();
          ha.put(key, node.getAttribute(key));
        }

        if (ha != null)
        {
          Enumeration keys = ha.keys();
          while (keys.hasMoreElements())
          {
            String s = (String) keys.nextElement();

            // "class" is consumed by setClass and is not copied to the rules.
            if (s.equals("class")) continue;

            String val = (String) ha.get(s);
            usingAttribs.put(s, val);

          } // enddo enumeration
        }

        currentClass = node;
        // a new class
        setClass(node);
        // descend into the using element and copy its attributes onto every child rule
        node = (INode) node.getFirstChildNode();
        rn = node;
        while (rn != null)
        {
          Iterator iterx = usingAttribs.keySet().iterator();
          while (iterx.hasNext())
          {
            String key = (String) iterx.next();
            String value = (String) usingAttribs.get(key);
            // This overwrites a child's own attribute of the same key. A nested using is a child
            // too, so outer attributes reach its rules through this copy.
            rn.setAttribute(key, value);
          }
          rn = (INode) rn.getRightNode();
        }

      }
      else
      {
        try
        {
          getAndInvokeMethod(node, docRoot);
        }
        catch (Throwable e)
        {
          logger.debug(lsm.getString("ex.rule.errorinvoking")+e.getMessage(), e);
          // Errors pass through unchanged.
          if (e instanceof Error)
            throw (Error) e;
          throw (Exception) e; // cast to an exception
        }
        node = (INode) node.getRightNode();
      } // else needs a class set
    }
  }

  // load the class and create an object out of it
  private Object loadClass(String className) throws Exception
  {
    Object o = null;
    Class c;

    java.lang.ClassLoader cl = className.getClass().getClassLoader();
    int subcause = 0;
    try
    {
      // Load the class through the class loader.
      if (cl == null)
      {
        c = Class.forName(className);
      }
      else
      {
        c = cl.loadClass(className);
      }
      // This needs an accessible no-argument constructor.
      o = c.newInstance();
    }
    catch (java.lang.ClassNotFoundException e)
    {
      throw e;
    }
    catch (java.lang.IllegalAccessException e)
    {
      throw e;
    }
    catch (java.lang.InstantiationException e)
    {
      throw e;
    }
    catch (java.lang.NoClassDefFoundError ncdfe)
    {
      // NoClassDefFoundError becomes a checked Exception carrying its message. Other Errors
      // propagate.
      String cause = lsm.getString("ex.rule.noclassfound") + ncdfe.getMessage();
      throw new Exception(cause);
    }
    catch (java.lang.Error er)
    {
      throw er;
    }
    catch (Exception ex)
    {
      throw ex;
    }
    return o;
  }

  /**
   * Returns the map given to setErrors, filled in place.
   */
  public Map getErrors()
  {
    return errors;
  }

  /**
   * The map is keyed by node. A value may already be a single non-List entry, which becomes the
   * first element when a list is built.
   */
  public void setErrors(Map errorsMap)
  {
    errors = errorsMap;
  }

  public void setRuleErrHandler(IRuleHandler rulehandler)
  {
    this.errHandler = rulehandler;
  }

  public IRuleHandler getRuleErrHandler()
  {
    return this.errHandler;
  }
  
}
