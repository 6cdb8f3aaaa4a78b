/*
 * A TransformList element whose children are Transforms, looked up by their name attribute.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import com.dortenia.mediacenter.core.xml.Node;

/**
 * The transforms a renderer allows, written as &lt;TransformList&gt;.
 */
public class TransformList extends Node {
	public static final String ELEM_NAME = "TransformList";

	public TransformList() {
		super(ELEM_NAME);
	}

	public void addTransform(Transform transform) {
		addNode(transform);
	}

	public Transform getTransform(String name) {
		for (int i = 0; i < getNNodes(); i++) {
			// Every child is cast to Transform, so only Transforms may be added; the first
			// matching name wins, and null means none matched.
			Transform transform = (Transform) getNode(i);
			if (transform.getTransformName().equals(name))
				return transform;
		}
		return null;
	}
}
