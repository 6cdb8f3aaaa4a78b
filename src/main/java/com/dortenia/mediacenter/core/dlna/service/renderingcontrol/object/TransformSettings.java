package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

/**
 * The current transform values, written as &lt;TransformSettings&gt;.
 */
public class TransformSettings extends Node {
	public static final String ELEM_NAME = "TransformSettings";

	public TransformSettings() {
		super(ELEM_NAME);
	}

	/**
	 * Reads the Transform children of a parsed TransformSettings node.
	 */
	public TransformSettings(Node node) {
		this();
		for (int i = 0; i < node.getNNodes(); i++) {
			if (Transform.ELEM_NAME.equals(node.getNode(i).getName()))
				addNode(new Transform(node.getNode(i)));
		}
	}

	public static boolean isTransformSettingsNode(Node node) {
		return node != null && ELEM_NAME.equals(node.getName());
	}

	/**
	 * Replaces the transform of the same name, or adds it.
	 */
	public void addOrUpdateTransform(Transform transform) {
		for (int i = 0; i < getTransformNNodes(); i++) {
			Transform old = getTransform(i);
			if (old.getTransformName().equals(transform.getTransformName())) {
				removeNode(old);
				insertNode(transform, i);
				return;
			}
		}
		addNode(transform);
	}

	public Transform getTransform(int index) {
		return (Transform) getNode(index);
	}

	public int getTransformNNodes() {
		return getNNodes();
	}
}
