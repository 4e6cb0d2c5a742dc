/*
 * Resolves templates through a FreeMarker Configuration, trying each candidate name in turn and
 * returning the first one FreeMarker can load, wrapped as a FreemarkerTemplate. The configuration
 * comes from the constructor or the setter and must be set before load is called.
 */
package com.sap.businessone.sld.utils.templates;

import com.sap.businessone.sld.utils.LogUtils;

import freemarker.template.Configuration;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreemarkerTemplateLoader implements TemplateLoader {

    private static final Logger logger = LoggerFactory.getLogger(FreemarkerTemplateLoader.class);

    private Configuration freemarkerConfiguration;

    public FreemarkerTemplateLoader(Configuration freemarkerConfiguration) {
        this.freemarkerConfiguration = freemarkerConfiguration;
    }

    /**
     * No-argument form for setter injection; setFreemarkerConfiguration has to run before any load
     * call.
     */
    public FreemarkerTemplateLoader() {}

    public void setFreemarkerConfiguration(Configuration freemarkerConfiguration) {
        this.freemarkerConfiguration = freemarkerConfiguration;
    }

    @Override
    public Template load(String template) throws TemplateNotFoundException {
        return load(new String[] {template});
    }

    @Override
    public Template load(String[] templates) throws TemplateNotFoundException {
        // When a lookup throws IOException, a warning is logged and the next name is tried. If
        // none loads, or the array is empty, an unchecked RuntimeException names every candidate,
        // e.g. "Template not found: a.ftl, b.ftl".
        for(String template : templates) {
            try {
                return new FreemarkerTemplate(freemarkerConfiguration.getTemplate(template));
            } catch (IOException e) {
                logger.warn(LogUtils.getCurMethod() + "get template failed for template: "+ template +"::",e);
            }
        }
        throw new RuntimeException("Template not found: " + StringUtils.join(templates, ", "));
    }
}
