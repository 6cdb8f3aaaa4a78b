package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import java.util.List;

/**
 * The name and the value of a transform to apply, as the play controller receives it.
 */
public class TransformItem {
	private String name;

	private String value;

	public TransformItem(Transform transform) {
		name = transform.getTransformName();
		List<TransformValue> values = transform.getTransformValueList();
		if (!values.isEmpty())
			value = values.get(0).getValue();
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
