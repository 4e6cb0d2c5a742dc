/*
 * Holds buttons of type T under the three ButtonKey values, which subclasses fill through set, and
 * lets callers configure one by key with setup, which rejects any key that was never set.
 */
package com.sap.businessone.installer.wizard.collector;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public abstract class ButtonAccess<T> {

	public enum ButtonKey {

		CANCEL,

		NEXT,

		PREVIOUS;
	}

	private final Map<ButtonKey, T> buttons;

	public ButtonAccess() {
		this.buttons = new HashMap<>();
	}

	protected final void set(ButtonKey key, T value) {
		this.buttons.put(key, value);
	}

	public final ButtonAccess<T> setup(ButtonKey key, Consumer<T> context) {
		if (!this.buttons.containsKey(key)) {
			throw new IllegalArgumentException("Button [" + key + "] is not accessible!");
		}
		context.accept(this.buttons.get(key));
		return this;
	}
}
