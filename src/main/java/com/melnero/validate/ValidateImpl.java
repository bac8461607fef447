package com.melnero.validate;

import com.cydetia.common.IConfig;
import com.cydetia.common.IDocument;
import com.cydetia.common.ILogger;
import com.cydetia.common.INode;
import com.melnero.util.LocaleStringManager;
import com.melnero.validate.rule.RuleEngine;
import com.melnero.validate.schema.xsdErrorHandler;
import com.melnero.validate.schema.xsdHandler;
import com.melnero.validate.schema.xsdParser;

import java.io.StringReader;
import java.util.Locale;
import java.util.Map;

/**
 * ValidateImpl is used by Adapters to validate documents against an XSD schema and
 * against rules. The XSD errors can be retrieved with getXSDErrors, the rule errors
 * with getRuleErrors. A ruleHandler of type IRuleHandler has an onError method which 
 * will be called if any rule errors are generated.
 *
 *
 */
public class ValidateImpl implements IValidate {
    // Defines logger and localized strings
    private ILogger logger = null;
    // each thread's errors of its last validation, as the instance is shared
    private ThreadLocal errors = new ThreadLocal() {
        // Runs lazily on a thread's first get, after the constructor has set lsm, so getXSDErrors
        // on a thread that has not yet validated gets a fresh handler rather than failing.
        protected Object initialValue() {
            return new xsdErrorHandler(lsm);
        }
    };
    private xsdHandler handler = null;
    private xsdParser parser = null;
    /**
     * No initial value: getRuleErrors needs an earlier validateRules on the same thread, or there
     * is no engine to read.
     */
    private ThreadLocal rule_engine = new ThreadLocal();
    private String preload_dir = null;
    private LocaleStringManager lsm;
    private LocaleStringManager adapterlsm;

    /**
     * Shared validate instance.
     */

    public static IValidate validate;

    /**
     * Initializes validate engine using Adapter Configuration.
     * @param config
     * @return the Validate Engine
     */
    public static IValidate createValidate(IConfig config, LocaleStringManager adapterlsm) {
        // an instance made without adapter messages cannot validate rules: it is replaced
        if (validate == null || validate instanceof ValidateImpl && ((ValidateImpl) validate).adapterlsm == null) {
            // The condition is tested again under the lock so that racing callers build at most
            // one replacement.
            synchronized(IValidate.class) {
                if (validate == null || validate instanceof ValidateImpl && ((ValidateImpl) validate).adapterlsm == null)
                    validate = new ValidateImpl(config, adapterlsm);
            }
        }
        return validate;
    }

    /**
     * Initializes validate engine using a locale and a logger.
     * @param loc Default Locale
     * @param logger the logger
     * @return the Validate Engine
     */
    public static IValidate createValidate(Locale loc, ILogger logger) {
        // Any existing instance is returned as is, even one built with other arguments; only the
        // IConfig factory ever replaces it.
        if (validate == null) {
            synchronized(IValidate.class) {
                if (validate == null)
                    validate = new ValidateImpl(loc, logger);
            }
        }
        return validate;
    }

    /**
     * Initializes validate enginer without Adapter configuration.
     * @param loc Default Locale
     * @return the Validate Engine
     */
    public static IValidate createValidate(Locale loc) {
        if (validate == null) {
            synchronized(IValidate.class) {
                if (validate == null)
                    validate = new ValidateImpl(loc);
            }
        }
        return validate;
    }

    /**
     * Initializes validate engine without Adapter configuration.
     * @param loc Default Locale
     */

    private ValidateImpl(Locale loc) {
        //sets the classes which will manage the specific parts of the validation
        lsm = LocaleStringManager.getManager(this, "iwutillocale", loc);
        this.handler = new xsdHandler();
        try {
            this.parser = new xsdParser(handler, lsm);
        }catch(Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Initializes validate engine using Adapter Configuration.
     * @param config
     */

    private ValidateImpl(IConfig config, LocaleStringManager adapterlsm) {
        //get logger
        this.logger = config.getContainerServices().getLogger();
        // Only this constructor sets adapterlsm, so only instances from the IConfig factory can
        // run validateRules. A null adapterlsm passed here leaves the instance replaceable by the
        // next IConfig call.
        this.adapterlsm = adapterlsm;
        //get a local lsm manager
        try {
            this.lsm = LocaleStringManager.getManager(this, "iwutillocale", config.getLocale());
        } catch (Exception e) {
            logger.fatal("Problem loading LocaleStringManager.", e);
            throw new java.lang.IllegalStateException("Problem loading LocaleStringManager. " + e.getMessage());
        }
        if (lsm==null){
            logger.fatal("LocaleStringManager is null.");
            throw new java.lang.IllegalStateException("LocaleStringManager is null. ");
        }
        //sets the classes which will manage the specific parts of the validation
        this.handler = new xsdHandler();
        try {
            this.parser = new xsdParser(handler, lsm);
        }catch(Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Initializes validate engine using a locale and a logger.
     * @param loc default locale.
     * @param logger the logger
     */

    private ValidateImpl(Locale loc, ILogger logger) {
        //set the logger
        this.logger = logger;
        adapterlsm = null;
        //get a local lsm manager
        try {
            this.lsm = LocaleStringManager.getManager(this, "iwutillocale", loc);
        } catch (Exception e) {
            logger.fatal("Problem loading LocaleStringManager.", e);
            throw new java.lang.IllegalStateException("Problem loading LocaleStringManager. " + e.getMessage());
        }
        if (lsm==null){
            logger.fatal("LocaleStringManager is null.");
            throw new java.lang.IllegalStateException("LocaleStringManager is null. ");
        }
        //sets the classes which will manage the specific parts of the validation
        this.handler = new xsdHandler();
        try {
            this.parser = new xsdParser(handler, lsm);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Validates a document defined using IStructure or IDocument. If the validation fails then a Map
     * containing errors for each of the node will be provided.
     *
     * @param indoc The document in IStructure or IDocument format which will be validated.
     * @param schema The complete path to the xsd schema file created using IStructure.
     *
     * @throws Exception When the document fails XSD validation
     */
    public synchronized void validateXSD(IDocument indoc, String schema) throws Exception {
        //******* Init to capture errors***************
        xsdErrorHandler errors = new xsdErrorHandler(lsm);
        // Stored per thread before parsing, so getXSDErrors on this thread reports this call's
        // errors even when parseIt throws.
        this.errors.set(errors);
        INode docRoot = indoc.getRootTree();
        String input = indoc.getRootXML();
        System.out.println("input from iwutil:" + input);
            // parser and handler are shared by all threads; the method is synchronized so that one
            // call at a time configures and uses them.
            this.parser.SetValidationOn();
            this.parser.setSchemaLocation(schema);
            //now set the xsdErrorhandler to get data from above
            errors.setroot(docRoot);
            this.parser.setErrorHandler(errors);
            errors.setContentHandler(handler);
            StringReader stringinput = new StringReader(input);
            this.parser.parseIt(stringinput); //parse the document and capture all needed info
            stringinput.close();
    }

    public Map getXSDErrors() {
        return ((xsdErrorHandler) errors.get()).get_xsd_errors();
    }

    public Map getRuleErrors() {
        return ((RuleEngine) rule_engine.get()).getErrors();
    }

    /**
     * Read when validateRules builds its engine; as a field of the shared instance it applies to
     * later calls on every thread.
     */
    public void setCodeSets(String dir) {
        preload_dir = dir;
    }

    /**
     * Validate a document using rules.
     * @param indoc IDocument document object.
     * @param rules IDocument containing the rules used for validation.
     * @param errors A Map generated from the XSD Validation, the errors captured here will also be used in rule validation
     * @param ruleHandler The IRuleHandler interface is used to handle any rule errors that are found. If no ruleHandler
     * is passed then all errors will be contained in a Map which can be retrieved using getRuleErrors().
     * @throws Exception If validating the document against the rules file causes an error.
     */

    public void validateRules(IDocument indoc, IDocument rules, Map errors, IRuleHandler ruleHandler) throws Exception {
        // This check also keeps the logger calls below from running on an instance built by the
        // Locale-only constructor, which sets neither adapterlsm nor the logger.
        if (adapterlsm == null)
            throw new Exception("Adapter Locale String Manager is not defined, cannot use rule validations!");

        logger.debug("RuleDocument:\n" + rules.getRootXML());
        logger.debug("Indoc:\n" + indoc.getRootXML());
        // A new engine for each call, kept per thread so that getRuleErrors returns this call's
        // errors while other threads validate.
        RuleEngine rule_engine = new RuleEngine(indoc, this.preload_dir, logger, lsm, adapterlsm);
        this.rule_engine.set(rule_engine);
        // Rule errors are added per node into the map the engine holds, beside any XSD entries;
        // see RuleBase.postErr.
        rule_engine.setErrors(errors);
        if (ruleHandler != null) {
            rule_engine.setRuleErrHandler(ruleHandler);
        }
        INode ruleRoot = rules.getRootTree();
        rule_engine.validateRules(ruleRoot);
    }
}
