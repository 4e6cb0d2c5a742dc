/*
 * Loads plain-text templates from files under a base directory, trying candidate names in order
 * and wrapping the first file that exists as a PlaceholderTemplate.
 */
package com.sap.businessone.sld.utils.templates;

import com.sap.businessone.sld.utils.FileUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileSystemTemplateLoader implements TemplateLoader {

    private Path basePath;

    public FileSystemTemplateLoader(Path basePath) {
        this.basePath = basePath;
    }

    @Override
    public Template load(String template) throws TemplateNotFoundException {
        return load(new String[] {template});
    }

    @Override
    public Template load(String[] templates) throws TemplateNotFoundException {
        // Each name is resolved against the absolute base path and tried in array order, so the
        // first existing file wins. An empty array, or no existing file, ends in
        // TemplateNotFoundException with code 14004.
        for(String template : templates) {
            String path = Paths.get(basePath.toAbsolutePath().toString(), template).toString();
            if(FileUtil.exists(path)) {
                return new PlaceholderTemplate(FileUtil.readFileContent(path));
            }
        }
        throw new TemplateNotFoundException(14004, templates);
    }
}
