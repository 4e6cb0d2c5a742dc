/*
 * Loads a template by one name, or by the first resolvable name among several candidates.
 */
package com.sap.businessone.sld.utils.templates;

public interface TemplateLoader {
    Template load(String template) throws TemplateNotFoundException;

    Template load(String[] templates) throws TemplateNotFoundException;
}
