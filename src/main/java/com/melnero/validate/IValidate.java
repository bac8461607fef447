package com.melnero.validate;

import com.cydetia.common.IDocument;

import java.util.Map;

/**
 * Interface used to validate a document against a schema
 * and to validate a document against a rule file and return the validation errors.
 * 
 */
public interface IValidate {


    /**
     * Validates a document defined using IStructure or IDocument. If the validation fails then a Map
     * containing errors for each of the nodes will be provided.
     *
     * @param indoc The document in IStructure or IDocument format which will be validated.
     * @param schema The complete path to the xsd schema file created using IStructure.
     *
     * @throws Exception When the document fails XSD validation
     */
    void validateXSD(IDocument indoc, String schema) throws Exception;

    /**
     * Retrieve all XSD errors in one go after validateXSD is called.
     * @return The XSD errors generated from the validate call.
     */
    Map getXSDErrors();

    /**
     * Retrieve all Rule errors in one go after validateRules is called.
     * @return The Rule errors generated from the validate call.
     */
    Map getRuleErrors();

    /**
     * Sets the path to where the operating system readable code files used for code
     * validations in Rules can be found.
     * @param preload_dir
     */
    void setCodeSets(String preload_dir);

    /**
     * Validate a document using rules.
     * @param indoc IDocument document object.
     * @param rules IDocument containing the rules used for validation.
     * @param errors A Map generated from the XSD Validation, the errors captured here will
     * also be used in rule validation
     * @param ruleHandler The IRuleHandler interface is used to handle any rule errors
     * that are found. If no ruleHandler is passed then all errors will be contained in
     * a Map which can be retrieved using getRuleErrors().
     * @throws Exception If validating the document against the rules file causes an error.
     */
    void validateRules(IDocument indoc, IDocument rules, Map errors, IRuleHandler ruleHandler) throws Exception;

}
