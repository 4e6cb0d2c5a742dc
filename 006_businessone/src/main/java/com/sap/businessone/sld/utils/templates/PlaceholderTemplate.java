/*
 * Holds raw template text and renders it by literal substring replacement: each context key is
 * replaced by its value's string form, and then any remaining known placeholder tokens are
 * removed. renderWithoutContext returns the text unchanged, tokens included.
 */
package com.sap.businessone.sld.utils.templates;

import com.sap.businessone.sld.mailer.TemplatePlaceholders;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PlaceholderTemplate implements Template {

    private String text;

    public PlaceholderTemplate(String text) {
        this.text = text;
    }

    @Override
    public String render(Map<String, ?> context) {
        return replaceVariables(text, context);
    }

    @Override
    public String renderWithoutContext() {
        return text;
    }


    /**
     * Keys are matched literally, not as patterns, so a key must contain any delimiters the text
     * uses. A null value becomes empty text: with key "NAME" mapped to null, "Hi NAME" becomes "Hi
     * ". A null map or a null key is caught and skipped, and the text is left as it was.
     */
    private static String replaceVariables(String content, Map<String, ?> placeholderValues) {
        String body = content;
        try {
            Set<? extends Map.Entry<String, ?>> entries = placeholderValues.entrySet();
            for (Map.Entry<String, ?> entry : entries) {
                try {
                    Object value = entry.getValue();
                    body = body.replace(entry.getKey(), value !=null ? value.toString() : "");
                } catch (NullPointerException ex) {
                    // do nothing
                }
            }
        } catch (NullPointerException ex) {
            // do nothing
        }

        return removeVariables(body);
    }

    /**
     * Removes the string form of every TemplatePlaceholders constant, so tokens with no value do
     * not appear in the output.
     */
    private static String removeVariables(String content) {
        String body = content;
        for (TemplatePlaceholders placeholder : TemplatePlaceholders.values()) {
            body = body.replace(placeholder.toString(), "");
        }
        return body;
    }

    /**
     * Equality and the hash code both depend only on the text, so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlaceholderTemplate) {
            return new EqualsBuilder().append(text, ((PlaceholderTemplate) obj).text).isEquals();
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(text).toHashCode();
    }
}
