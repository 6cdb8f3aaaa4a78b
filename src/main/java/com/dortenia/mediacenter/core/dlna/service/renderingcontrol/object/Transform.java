package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A transform, written as
 * &lt;Transform name="Zoom" shared="0"&gt;&lt;friendlyName/&gt;&lt;allowedValueRange/&gt;&lt;/Transform&gt;
 * in a {@link TransformList}, and as &lt;Transform name="Zoom"&gt;&lt;Value&gt;120&lt;/Value&gt;&lt;/Transform&gt;
 * in {@link TransformSettings}.
 */
public class Transform extends Node {
	public static final String ELEM_NAME = "Transform";

	public Transform(String name) {
		super(ELEM_NAME);
		setAttribute("name", name);
	}

	/**
	 * Reads the name and the values of a parsed Transform node.
	 */
	Transform(Node node) {
		this(node.getAttributeValue("name"));
		for (int i = 0; i < node.getNNodes(); i++) {
			Node child = node.getNode(i);
			if (TransformValue.ELEM_NAME.equals(child.getName()))
				addNode(new TransformValue(child.getValue()));
		}
	}

	public String getTransformName() {
		return getAttributeValue("name");
	}

	public void setFriendlyName(String friendlyName) {
		setNode("friendlyName", friendlyName);
	}

	public void setShared(boolean shared) {
		setAttribute("shared", shared ? "1" : "0");
	}

	public void setAllowedValueRange(TransformAllowedValueRange range) {
		removeNode(TransformAllowedValueRange.ELEM_NAME);
		addNode(range);
	}

	public List<TransformValue> getTransformValueList() {
		List<TransformValue> values = new ArrayList<TransformValue>();
		for (int i = 0; i < getNNodes(); i++) {
			if (getNode(i) instanceof TransformValue)
				values.add((TransformValue) getNode(i));
		}
		return values;
	}

	/**
	 * A value is valid when it is a number from the allowed minimum to the allowed maximum.
	 */
	public boolean isValidValue(String value) {
		Node range = getNode(TransformAllowedValueRange.ELEM_NAME);
		if (range == null)
			return false;
		try {
			double v = Double.parseDouble(value);
			return v >= Double.parseDouble(range.getNodeValue("minimum"))
					&& v <= Double.parseDouble(range.getNodeValue("maximum"));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
