/*
 * Adapts a FreeMarker template to the Template interface and renders it into an in-memory string.
 */
package com.sap.businessone.sld.utils.templates;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class FreemarkerTemplate implements Template {
    private freemarker.template.Template template;

    public FreemarkerTemplate(freemarker.template.Template template) {
        this.template = template;
    }

    @Override
    public String render(Map<String, ?> context) {
        StringWriter out = new StringWriter();
        // FreeMarker and I/O errors are rethrown unchecked with the original as cause, which is
        // why render declares no checked exceptions.
        try {
            template.process(context, out);
        } catch (TemplateException | IOException e) {
            throw new RuntimeException(e);
        }
        return out.toString();
    }

    @Override
    public String renderWithoutContext() {
        // Hands FreeMarker a null data model rather than an empty map.
        return render(null);
    }
}
