/*
 * An allowedValueRange element whose setters each write one named child (inactiveValue, unit,
 * minimum, maximum, step) through setNode; Transform.isValidValue parses minimum and maximum back
 * as doubles, so those two need numeric text.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

/**
 * The allowedValueRange of a {@link Transform}.
 */
public class TransformAllowedValueRange extends Node {
	public static final String ELEM_NAME = "allowedValueRange";

	public TransformAllowedValueRange() {
		super(ELEM_NAME);
	}

	public void setInactiveValue(String value) {
		setNode("inactiveValue", value);
	}

	public void setUnit(String unit) {
		setNode("unit", unit);
	}

	public void setMinimum(String minimum) {
		setNode("minimum", minimum);
	}

	public void setMaximum(String maximum) {
		setNode("maximum", maximum);
	}

	public void setStep(String step) {
		setNode("step", step);
	}
}
