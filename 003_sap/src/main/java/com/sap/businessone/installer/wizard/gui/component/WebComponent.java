/*
 * Base for every page component: it holds identity, style, enabled state and a string value,
 * serializes only its @Expose fields to JSON for the page, and dispatches incoming events to
 * registered listeners by event type. The value lives in the properties map under a per-instance
 * binding key, so setData and getData exchange it with the page while subclasses read and write it
 * through getValue and setValue. Style setters all go through updateStyle, which rebuilds the
 * serialized CSS string on every change.
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sap.businessone.installer.wizard.gui.Graphics;
import com.sap.businessone.installer.wizard.gui.event.WebClickListener;
import com.sap.businessone.installer.wizard.gui.event.WebCloseListener;
import com.sap.businessone.installer.wizard.gui.event.WebDisplayListener;
import com.sap.businessone.installer.wizard.gui.event.WebEvent;
import com.sap.businessone.installer.wizard.gui.event.WebEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * 所有网页组件的基类，所有组件具备以下特性：<br>
 * 1、能够接收事件通知，接受模型数据变更的通知；<br>
 * 2、触发的事件消息，变更的模型数据可发送至模型；<br>
 * 3、匹配模型及界面的静态特性，比如颜色等。<br>
 */
public abstract class WebComponent {
  private static final Gson BUILDER = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
  private static final String UNIVERSAL_ID = "WIZARD";

  @Expose
  @SerializedName("id")
  private final String identifier = UUID.randomUUID().toString();

  @Expose
  @SerializedName("name")
  private String name;

  @Expose
  @SerializedName("type")
  private final String type;

  @Expose
  @SerializedName("enabled")
  private String enabled;

  @Expose
  @SerializedName("style")
  private String style;
  private final Map<String, String> styles = new HashMap<>();

  @Expose
  @SerializedName("data-binding")
  private final String dataBinding;
  private final Map<String, String> properties = new HashMap<>();

  @Expose
  @SerializedName("event-binding")
  private final Set<String> eventBinding = new HashSet<>();
  private final List<WebEventListener> eventListeners = new LinkedList<>();

  private Graphics graphics;

  public WebComponent(String type) {
    this.type = type;
    this.enabled = String.valueOf(true);
    this.style = "";
    this.name = "";
    // The binding key is unique per instance, for example "textbox-" followed by the UUID, and it
    // is also the properties key that holds the value.
    this.dataBinding = String.format("%s-%s", this.type, this.identifier);
  }

  public final String getId() {
    return identifier;
  }

  public final void setName(String value) {
    this.name = value;
  }

  public final boolean hasId(String value) {
    // True for the component's own id and also for "WIZARD", which every component answers to.
    return Arrays.asList(UNIVERSAL_ID, identifier).contains(value);
  }

  public final void setGraphics(Graphics value) {
    graphics = value;
  }

  public final String getProperty(String key) {
    return properties.getOrDefault(key, "");
  }

  public final void setProperty(String key, String value) {
    properties.put(key, value);
  }

  public final boolean hasProperty(String key) {
    return properties.containsKey(key);
  }

  public final boolean hasProperty(String key, String value) {
    // The "" default from getProperty is only compared when the key is actually present.
    return hasProperty(key) && getProperty(key).equals(value);
  }

  public final String toJsonString() {
    return BUILDER.toJson(this);
  }

  protected final void setValue(String data) {
    // The value shares the properties map, so setProperty with the binding key also changes the
    // value.
    properties.put(dataBinding, data);
  }

  protected final String getValue() {
    return properties.getOrDefault(dataBinding, "");
  }

  public final void setData(Map<String, String> data) {
    // Entries under other components' binding keys are ignored, so the same map can be handed to
    // every component.
    if (data.containsKey(dataBinding)) {
      setValue(data.get(dataBinding));
    }
  }

  public final Map<String, String> getData() {
    // Always returns a fresh single-entry map, holding "" when no value was set.
    Map<String, String> data = new HashMap<>();
    data.put(dataBinding, getValue());
    return data;
  }

  public final void fireEvent(WebEvent event) {
    fireEvent(event, false);
  }

  private void fireEvent(WebEvent event, boolean updateUi) {
    switch (event.getType()) {
      case "display":
        fireEvent(WebDisplayListener.class, listener -> listener.onDisplay(event));
        break;

      case "click":
        fireEvent(WebClickListener.class, listener -> listener.onClick(event));
        if (updateUi && graphics != null) {
          graphics.repaint();
        }
        break;

      case "close":
        fireEvent(WebCloseListener.class, listener -> listener.onClose(event));
        break;

      default:
        throw new IllegalArgumentException("Event type [" + event.getType() + "] not supported!");
    }
  }

  private <T> void fireEvent(Class<T> listenerClass, Consumer<T> action) {
    // All listeners share one list in registration order; a listener that implements several
    // listener interfaces receives every matching event type.
    eventListeners.stream()
        .filter(listenerClass::isInstance)
        .map(listenerClass::cast)
        .forEach(action);
  }

  public final void addDisplayListener(WebDisplayListener listener) {
    eventListeners.add(Objects.requireNonNull(listener));
  }

  public final void addClickListener(boolean freezeUi, WebClickListener listener) {
    eventListeners.add(Objects.requireNonNull(listener));
    // This registers the page-side binding. Adding both kinds of click listener leaves both
    // "click" and "click-freeze" in the set, and repeated kinds collapse into one entry.
    eventBinding.add(freezeUi ? "click-freeze" : "click");
  }

  public final void addClickListener(WebClickListener listener) {
    addClickListener(false, listener);
  }

  protected final void updateStyle(String key, String value) {
    // A null or blank value removes the declaration, which is how setVisible(true) and
    // setEnabled(true) clear their effect.
    if ((value == null) || value.trim().isEmpty()) {
      styles.remove(key);
    } else {
      styles.put(key, value.trim());
    }
    // Declarations come out in HashMap order, not insertion order; setWidth(120) alone yields
    // "width: 120px;".
    style = styles.entrySet().stream().map((Map.Entry<String, String> entry) -> {
      return String.format("%s: %s;", entry.getKey(), entry.getValue());
    }).collect(Collectors.joining(" "));
  }

  public final boolean isEnabled() {
    return Boolean.parseBoolean(enabled);
  }

  public final void setEnabled(boolean value) {
    enabled = String.valueOf(value);
    // Re-enabling removes the color declaration entirely, including any color set earlier through
    // setColor.
    setColor(value ? "" : "#AAA");
  }

  public final void setVisible(boolean value) {
    updateStyle("visibility", value ? "" : "hidden");
  }

  public final void setWidth(String value) {
    updateStyle("width", value);
  }

  public final void setWidth(int value) {
    setWidth(String.format("%dpx", value));
  }

  public final void setColor(String value) {
    updateStyle("color", value);
  }

  public final void setFontWeight(String value) {
    updateStyle("font-weight", value);
  }

  public final void setFontStyle(String value) {
    updateStyle("font-style", value);
  }

  public final void setAlign(String value) {
    updateStyle("text-align", value);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // A matching id is not enough on its own; both objects must also be of exactly the same class.
    if ((!(obj instanceof WebComponent)) || (getClass() != obj.getClass())) {
      return false;
    }

    WebComponent other = (WebComponent) obj;
    return Objects.equals(this.identifier, other.identifier);
  }

  @Override
  public final int hashCode() {
    // Matches equals on the immutable id, so components work as HashSet members, as in
    // WebButtonGroup.
    return Objects.hashCode(identifier);
  }

}
