/*
 * Builds a table layout with a fixed number of columns for a web panel and serializes it to JSON
 * with Gson. Rows are filled through a WebTableRow handed to a callback. Each row records
 * component ids with their column spans for the JSON, and keeps the components themselves for data
 * updates. A CSS style string is kept in step with a key/value map that starts with overflow, side
 * margins and a 300px maximum height.
 */
package com.sap.businessone.installer.wizard.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sap.businessone.installer.wizard.gui.component.WebComponent;
import com.sap.businessone.installer.wizard.gui.component.WebLabel;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class WebTableLayout {

    /**
     * Only fields marked with Expose reach the JSON, so maxSpan, the style map and the component
     * list stay out of it.
     */
    private static final Gson BUILDER = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private final int maxSpan;

    /**
     * A random UUID per instance, so two layouts get different ids even when their content is
     * equal.
     */
    @Expose
    @SerializedName("id")
    private final String identifier;

    @Expose
    @SerializedName("header")
    private final List<WebComponentPosition> header;

    @Expose
    @SerializedName("rows")
    private final Deque<List<WebComponentPosition>> rows;

    @Expose
    @SerializedName("class")
    private final String cssClass;

    @Expose
    @SerializedName("style")
    private String style;
    /**
     * The source for the style string, which is rebuilt from this map on every change.
     */
    private final Map<String, String> styles;

    // only for internal use
    private final List<WebComponent> components;

    public WebTableLayout(final String styleClass, final int maximumSpan) {
        this.identifier = UUID.randomUUID()
                              .toString();

        this.maxSpan = maximumSpan;
        this.cssClass = styleClass;
        this.header = new LinkedList<>();
        this.rows = new LinkedList<>();
        this.components = new LinkedList<>();

        this.styles = new HashMap<>();
        this.updateStyle("overflow", "auto");
        this.updateStyle("margin-left", "15px");
        this.updateStyle("margin-right", "15px");
        this.updateStyle("max-height", "300px");
    }

    public WebTableLayout(final int maximumSpan) {
        this("", maximumSpan);
    }

    public void clear() {
        this.header.clear();
        this.rows.clear();
        this.components.clear();
    }

    public List<WebComponent> getComponents() {
        return Collections.unmodifiableList(this.components);
    }

    /**
     * The callback fills the row before anything is appended, so a callback that throws leaves the
     * layout unchanged.
     */
    public WebTableLayout addRow(final Consumer<WebTableRow> rowSetup) {
        WebTableRow row = new WebTableRow(maxSpan);
        rowSetup.accept(row);
        this.rows.add(row.positions);
        this.components.addAll(row.components);
        return this;
    }

    public WebTableLayout addEmptyRow() {
        // A blank label spanning every column, filling the whole row.
        return addRow(row -> row.add(new WebLabel(), maxSpan));
    }

    public void update(final Map<String, String> data) {
        components.forEach(cmp -> cmp.setData(data));
    }

    public WebTableLayout addHeader(final Consumer<WebTableRow> headerSetup) {
        // A header can be set once; a header given no cells stays empty, so it can still be set
        // again.
        if (!this.header.isEmpty()) {
            throw new IllegalStateException("Header was already defined!");
        }

        WebTableRow row = new WebTableRow(maxSpan);
        headerSetup.accept(row);
        this.header.addAll(row.positions);
        this.components.addAll(row.components);
        return this;
    }

    /**
     * A null or blank value removes the key; any other value is trimmed and stored. The style
     * string then joins every entry as "key: value;" in the map's iteration order, which HashMap
     * does not define.
     */
    void updateStyle(final String key, final String value) {
        // update style map
        if (value == null || value.trim()
                                  .isEmpty()) {
            styles.remove(key);
        } else {
            styles.put(key, value.trim());
        }

        // update style string
        this.style = styles.entrySet()
                           .stream()
                           .map(entry -> String.format("%s: %s;", entry.getKey(), entry.getValue()))
                           .collect(Collectors.joining(" "));
    }

    // ------------------------------------------------------------------------------ //

    public void setMaxHeight(final String value) {
        updateStyle("max-height", value);
    }

    public void setMaxHeight(final int value) {
        // For example, 250 becomes 250px.
        setMaxHeight(String.format("%dpx", value));
    }

    public String toJsonString() {
        return BUILDER.toJson(this);
    }

    // ------------------------------------------------------------------------------ //

    public static final class WebTableRow {

        private final List<WebComponent> components;
        private final List<WebComponentPosition> positions;

        private final int maximumSpan;
        private int currentSpan;

        WebTableRow(final int maxSpan) {
            this.components = new LinkedList<>();
            this.positions = new LinkedList<>();
            this.maximumSpan = maxSpan;
        }

        public void add(final WebComponent component, final int span) {
            // A span of zero or less is dropped without an error, and the component is not added.
            if (span <= 0) {
                return;
            }

            // Integer.MAX_VALUE means the rest of the row. With 3 columns and 1 used, the call
            // becomes a span of 2. If the row is already full, the rest is 0 and the component is
            // dropped.
            if (span == Integer.MAX_VALUE) {
                add(component, maximumSpan - currentSpan);
                return;
            }

            // For example, with 2 columns and 1 already used, a span of 2 throws here.
            if (span + currentSpan > maximumSpan) {
                throw new IllegalStateException("Not enough space in row!");
            }

            components.add(component);
            positions.add(new WebComponentPosition(component.getId(), span));
            currentSpan += span;
        }

        public void add(final WebComponent component) {
            add(component, 1);
        }

        public void addEmptyColumn(final int span) {
            add(new WebLabel(""), span);
        }

        public void addEmptyColumn() {
            addEmptyColumn(1);
        }
    }

    /**
     * The JSON form of one cell: the component's id and the number of columns it spans.
     */
    static final class WebComponentPosition {

        @Expose
        @SerializedName("id")
        private final String identifier;
        @Expose
        @SerializedName("span")
        private final int span;

        WebComponentPosition(final String id, final int span) {
            this.identifier = id;
            this.span = span;
        }

        public String getId() {
            return identifier;
        }

        public int getSpan() {
            return span;
        }
    }
}
