/*
 * Signals that no candidate template was found. Only the error code reaches the parent, and
 * toString wraps the parent's message in a sentence.
 */
package com.sap.businessone.sld.utils.templates;

import com.sap.businessone.odata4j.enhance.ODataServiceException;

public class TemplateNotFoundException extends ODataServiceException {
    public TemplateNotFoundException(int errorCode, String[] triedTemplates) {
        super(errorCode);
    }

    @Override
    public String toString() {
        return "None of templates " + getMessage() + " was found";
    }
}
