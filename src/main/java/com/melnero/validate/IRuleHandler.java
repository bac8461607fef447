package com.melnero.validate;

import com.cydetia.common.INode;

import java.util.Map;

/**
 * Interface implemented by rule error handlers. onError is invoked
 * for each rule error encountered during validation.
 *
 */
public interface IRuleHandler {
    /**
     * Callback for handling a rule error.
     * @param nodes 
	*		The document node the error refers to.
     * @param rule 
	*		The rule node in execution.
     * @param rc 
	*		Code for the location of the error in the document.
     * @param rsc 
	*		Code for the location of the error in the rule document.
     * @param msg The error message.
     * @param attrs The rules attributes.
     * @throws Exception if the application is unable to handle the error.
     *
     */
	void onError(INode nodes, INode rule, int rc, int rsc, String msg, Map attrs) throws Exception;

}
