/*
 * Holds per-parameter flags: whether it may be edited, whether it is configurable, and its current
 * state, defaulting to editable, not configurable and CONFIRMED.
 */
package com.sap.businessone.installer.configuration.parameters;

public final class ParameterProperties {

	private boolean editable;
	private boolean configurable;
	private Parameter.ParameterState state;

	public ParameterProperties() {
		editable = true;
		configurable = false;
		state = Parameter.ParameterState.CONFIRMED;
	}

	public ParameterProperties(ParameterProperties other) {
		state = other.state;
		editable = other.editable;
		configurable = other.configurable;
	}

	public boolean editable() {
		return editable;
	}

	public void editable(boolean value) {
		editable = value;
	}

	public boolean configurable() {
		return configurable;
	}

	public void configurable(boolean value) {
		configurable = value;
	}

	public Parameter.ParameterState state() {
		return state;
	}

	/**
	 * The state changes only while the parameter is editable; once editable is switched off, every
	 * call throws IllegalStateException, even with the same value.
	 */
	public void state(Parameter.ParameterState value) {
		if (!editable()) {
			throw new IllegalStateException("State cannot be modified!");
		} else {
			state = value;
		}
	}

}
