package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

/**
 * A &lt;Value&gt; of a {@link Transform} in {@link TransformSettings}.
 */
public class TransformValue extends Node {
	public static final String ELEM_NAME = "Value";

	public TransformValue(String value) {
		super(ELEM_NAME);
		setValue(value);
	}
}
