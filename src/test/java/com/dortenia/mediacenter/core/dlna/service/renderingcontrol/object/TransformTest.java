package com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.Parser;

import org.junit.Test;

public class TransformTest {
	private static TransformSettings parse(String xml) throws Exception {
		Node node = new Parser().parse(xml);
		assertTrue(TransformSettings.isTransformSettingsNode(node));
		return new TransformSettings(node);
	}

	@Test
	public void settingsRoundTripReplaceByName() throws Exception {
		TransformSettings current = parse(new TransformSettings().toString());
		current.addOrUpdateTransform(parse("<TransformSettings><Transform name=\"Zoom\">"
				+ "<Value>120</Value></Transform></TransformSettings>").getTransform(0));
		current.addOrUpdateTransform(parse("<TransformSettings><Transform name=\"Volume\">"
				+ "<Value>5</Value></Transform></TransformSettings>").getTransform(0));
		current.addOrUpdateTransform(parse("<TransformSettings><Transform name=\"Zoom\">"
				+ "<Value>140</Value></Transform></TransformSettings>").getTransform(0));

		TransformSettings read = parse(current.toString());
		assertEquals(2, read.getTransformNNodes());
		TransformItem zoom = new TransformItem(read.getTransform(0));
		assertEquals("Zoom", zoom.getName());
		assertEquals("140", zoom.getValue());
		assertEquals("Volume", read.getTransform(1).getTransformName());
		assertEquals("5", read.getTransform(1).getTransformValueList().get(0).getValue());
	}

	@Test
	public void validValuesLieInsideTheAllowedRange() throws Exception {
		Transform zoom = new Transform("Zoom");
		TransformAllowedValueRange range = new TransformAllowedValueRange();
		range.setMinimum("1");
		range.setMaximum("400");
		range.setStep("20");
		zoom.setAllowedValueRange(range);
		TransformList list = new TransformList();
		list.addTransform(zoom);

		Node written = new Parser().parse(list.toString()).getNode("Transform");
		assertEquals("Zoom", written.getAttributeValue("name"));
		assertEquals("400", written.getNode("allowedValueRange").getNodeValue("maximum"));

		Transform allowed = list.getTransform("Zoom");
		assertTrue(allowed.isValidValue("1"));
		assertTrue(allowed.isValidValue("400"));
		assertFalse(allowed.isValidValue("0"));
		assertFalse(allowed.isValidValue("401"));
		assertFalse(allowed.isValidValue("big"));
		assertFalse(new Transform("Zoom").isValidValue("100"));
	}
}
