/*
 * Holds a web wizard page as a set of table layouts of components and turns it into JSON, keeping
 * only fields marked with Expose. update sends incoming data to every layout. fireEvent routes
 * events to components by id. toJson first fires a display event, then rebuilds the flat component
 * list and the merged data map, and only then serializes.
 */
package com.sap.businessone.installer.wizard.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sap.businessone.installer.wizard.gui.component.WebComponent;
import com.sap.businessone.installer.wizard.gui.event.WebEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class WebPanel {

    /**
     * Fields without Expose, such as the graphics callback, are left out of the JSON.
     */
    private static final Gson BUILDER = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    // panel properties
    @Expose
    @SerializedName("properties")
    private final Map<String, String> panelProperties;

    @Expose
    @SerializedName("layout")
    private final List<WebTableLayout> componentLayout;

    @Expose
    @SerializedName("components")
    private final List<WebComponent> componentUI;

    @Expose
    @SerializedName("data")
    private final Map<String, String> componentData;

    /**
     * Not serialized; kept so that update can hand it to the components again.
     */
    private Graphics graphics;

    public WebPanel() {
        panelProperties = new HashMap<>();
        componentLayout = new LinkedList<>();
        componentUI = new LinkedList<>();
        componentData = new HashMap<>();
    }

    public final void setGraphics(final Graphics g) {
        this.graphics = g;
        this.componentUI.forEach(cmp -> cmp.setGraphics(g));
    }

    protected final void setProperty(String key, String value) {
        this.panelProperties.put(key, value);
    }

    protected final WebTableLayout addLayout(final WebTableLayout layout) {
        componentLayout.add(layout);
        return layout;
    }

    public final void update(final Map<String, String> data) {
        componentLayout.forEach(layout -> layout.update(data));
        // Only components in componentUI receive the graphics, and toJson is what fills that list.
        // Components added after the last toJson call are therefore not reached here.
        componentUI.forEach(cmp -> cmp.setGraphics(graphics));
    }

    protected final Stream<WebComponent> components() {
        return componentLayout.stream()
                              .map(WebTableLayout::getComponents)
                              .flatMap(Collection::stream);
    }

    public final void fireEvent(final WebEvent event) {
        // Each component whose id matches gets its own copy of the event, with itself as the
        // source; if nothing matches, nothing happens.
        components().filter(cmp -> cmp.hasId(event.getSourceId()))
                    .forEach(cmp -> cmp.fireEvent(new WebEvent(event.getType(), cmp)));
    }

    public final boolean contains(final String componentId) {
        return components().anyMatch(cmp -> cmp.hasId(componentId));
    }

    public final String toJsonString() {
        return toJson().toString();
    }

    public final JsonObject toJson() {
        fireEvent(new WebEvent("display", "WIZARD"));

        componentUI.clear();
        // Rebuilt on every call, so components added to a layout since the last call are included.
        components().forEach(componentUI::add);

        componentData.clear();
        // putAll merges in list order, so when two components give the same key, the later one
        // wins.
        componentUI.stream()
                   .map(WebComponent::getData)
                   .forEach(componentData::putAll);

        return (JsonObject) BUILDER.toJsonTree(this);
    }
}
