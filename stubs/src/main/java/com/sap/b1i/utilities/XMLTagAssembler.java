/*
 * Stand-in for the integration framework's XML writer (com.sap.b1i.utilities.XMLTagAssembler); the
 * framework cannot be had. Builds one element into a shared buffer: attributes first, then child
 * elements (attachTag) and text; close() ends the element. Attribute values and text are escaped.
 */
package com.sap.b1i.utilities;

public class XMLTagAssembler {
    private final StringBuilder result;
    private final String tag;
    private boolean startTagOpen = true;

    /**
     * @param tag the element name
     * @param prefix text written before the element
     * @param nsAttributes namespace declarations written into the start tag as they are (may be empty)
     * @param capacity initial size of the buffer
     */
    public XMLTagAssembler(String tag, String prefix, String nsAttributes, int capacity) {
        this(new StringBuilder(capacity), tag);
        result.insert(0, prefix);
        if (nsAttributes != null && !nsAttributes.isEmpty()) {
            result.append(' ').append(nsAttributes);
        }
    }

    private XMLTagAssembler(StringBuilder result, String tag) {
        this.result = result;
        this.tag = tag;
        result.append('<').append(tag);
    }

    public void appendAttribute(String name, String value) {
        result.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    /** Starts a child element; it must be closed before the next child or text. */
    public XMLTagAssembler attachTag(String childTag) {
        endStartTag();
        return new XMLTagAssembler(result, childTag);
    }

    public void appendContent(String text) {
        endStartTag();
        result.append(escape(text));
    }

    /** Ends the element. */
    public void close() {
        if (startTagOpen) {
            result.append("/>");
            startTagOpen = false;
        } else {
            result.append("</").append(tag).append('>');
        }
    }

    public StringBuilder getResult() {
        return result;
    }

    private void endStartTag() {
        if (startTagOpen) {
            result.append('>');
            startTagOpen = false;
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
