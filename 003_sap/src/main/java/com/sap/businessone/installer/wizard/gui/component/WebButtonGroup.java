/*
 * Keeps at most one member selected by writing "true" or "false" into each member's bound value;
 * constructing a group registers it with every member, so each member's getGroup then points here.
 */
package com.sap.businessone.installer.wizard.gui.component;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * 单选按钮组控件，用于维护单选按钮互斥状态，可以包括普通单选按钮以及模拟单选框功能的复选框集合。
 */
public final class WebButtonGroup {
  private static final String VALUE_TRUE = Boolean.toString(true);
  private static final String VALUE_FALSE = Boolean.toString(false);

  private final String identifier = UUID.randomUUID().toString();
  private final Set<AbstractWebButton> buttons;

  public WebButtonGroup(Collection<AbstractWebButton> components) {
    this.buttons = new HashSet<>(components);
    this.buttons.forEach(btn -> btn.setGroup(this));
  }

  public static WebButtonGroup create(AbstractWebButton... components) {
    return new WebButtonGroup(Arrays.asList(components));
  }

  public String getId() {
    return identifier;
  }

  public void setSelected(AbstractWebButton component, boolean value) {
    // Components outside the group are ignored. Otherwise every member is cleared first, so
    // setSelected(b, false) deselects the whole group, not just b.
    if (!buttons.contains(component)) {
      return;
    }
    buttons.forEach(btn -> btn.setValue(VALUE_FALSE));

    if (value) {
      component.setValue(VALUE_TRUE);
    }
  }

  public Optional<AbstractWebButton> getSelected() {
    return buttons.stream().filter(this::isSelected).findFirst();
  }

  public boolean isSelected(AbstractWebButton component) {
    // A member whose value was never set reads as "", so it counts as unselected.
    return buttons.contains(component) && VALUE_TRUE.equals(component.getValue());
  }

}
