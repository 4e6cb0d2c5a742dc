/*
 * Drop-down list that maps typed keys to displayed texts. Each option is sent with its key's
 * toString as "key" and its description as "value". The selected key string is kept as the
 * component's bound value and is mapped back to the typed key on read.
 */
package com.sap.businessone.installer.wizard.gui.component;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 下拉列表框控件，带有数据关联功能。
 */
public final class WebComboBox<T> extends WebComponent {
  private static final class ComboBoxOption<T> {
    private final T objectKey;

    @Expose
    @SerializedName("key")
    private final String textKey;

    @Expose
    @SerializedName("value")
    private final String textValue;

    /**
     * The key must not be null, because its toString becomes the option's identity.
     */
    ComboBoxOption(T key, String value) {
      this.objectKey = key;
      this.textKey = key.toString();
      this.textValue = value;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }

      if (!(obj instanceof ComboBoxOption)) {
        return false;
      }

      ComboBoxOption<?> other = (ComboBoxOption<?>) obj;
      return Objects.equals(this.textKey, other.textKey);
    }

    @Override
    public int hashCode() {
      return this.textKey.hashCode();
    }

  }

  @Expose
  @SerializedName("options")
  private List<ComboBoxOption<T>> options = new ArrayList<>();

  public WebComboBox() {
    super("combobox");
  }

  public void clearOptions() {
    options.clear();
  }

  public void addOption(T option, String description) {
    addOption(new ComboBoxOption<T>(option, description));
  }

  public void addOption(T option) {
    addOption(option, option.toString());
  }

  private void addOption(ComboBoxOption<T> option) {
    // Options count as duplicates when their keys have the same toString, for example Integer 1
    // and String "1"; a duplicate raises IllegalArgumentException.
    if (options.stream().anyMatch(option::equals)) {
      throw new IllegalArgumentException("Option [" + option + "] already exists!");
    }

    options.add(option);
    // The first option added after construction or clearOptions becomes the selection, which also
    // replaces any value left over from before clearing.
    if (options.size() == 1) {
      setSelected(option);
    }
  }

  public void setSelected(T id) {
    // An id that matches no option leaves the selection unchanged.
    options.stream().filter(option -> option.objectKey.equals(id)).findFirst()
        .ifPresent(this::setSelected);
  }

  private void setSelected(ComboBoxOption<T> option) {
    setValue(option.textKey);
  }

  public T getSelected() {
    String value = getValue();
    // Throws NoSuchElementException when the stored value matches no option, such as when the list
    // is empty.
    return options.stream().filter(option -> option.textKey.equals(value))
        .map(option -> option.objectKey).findFirst().get();
  }

}
