/*
 * Builds template names from a group folder and a template name and passes them to the wrapped
 * TemplateLoader, optionally expanding them into locale-specific candidates.
 */
package com.sap.businessone.sld.utils.templates;

import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LocaleUtil;

import java.nio.file.Paths;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

public class GroupTemplateLoader {
    private TemplateLoader templateLoader;

    public GroupTemplateLoader(TemplateLoader templateLoader) {
        this.templateLoader = templateLoader;
    }

    public Template load(String groupName, String templateName) {
        return templateLoader.load(Paths.get(groupName,templateName).toString());
    }

    /**
     * The string is parsed with LocaleUtils.toLocale, e.g. "de_DE". A malformed value throws
     * IllegalArgumentException before any loading starts.
     */
    public Template load(String groupName, String templateName, String locale) {
        return load(groupName, templateName, LocaleUtils.toLocale(locale));
    }

    public Template load(String groupName, String templateName, Locale locale) {
        // LocaleUtil supplies the list of candidate names, and the whole list goes to the loader,
        // which returns the first one it can resolve.
        String[] templates = LocaleUtil.fileNamesForLocale(
                FileUtil.combinePath(groupName, templateName), locale);
        return templateLoader.load(templates);
    }
}
