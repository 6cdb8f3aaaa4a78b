/*
 * Renders the .ftl templates under DIR with TemplateApplicator and parses the output as XML. The
 * four service templates need no model, while the two device templates must fill udn and
 * friendlyName from it and throw without one.
 */
package com.dortenia.mediacenter.core.config;

import static org.junit.Assert.assertEquals;

import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.Parser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TemplateApplicatorTest {
    /**
     * Classpath folder holding the templates.
     */
    private static final String DIR = "com/dortenia/mediacenter/core/config/";

    @Test
    public void descriptionsAreWellFormedAndModelValuesEscaped() throws Exception {
        for (String name : new String[] {"RenderingControl", "RemoteControl", "ContentDirectory",
                "MediaReceiverRegistrar"}) {
            Node scpd = new Parser().parse(
                    TemplateApplicator.applyTemplate(DIR + "serviceDescription-" + name + ".ftl", null));
            assertEquals("scpd", scpd.getName());
        }
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("udn", "uuid:1");
        // The ampersand and angle brackets would break the XML unless escaped; the parsed node
        // gives the raw text back.
        model.put("friendlyName", "Tom & <Jerry>");
        for (String name : new String[] {"MediaRenderer", "MediaServer"}) {
            Node device = new Parser().parse(TemplateApplicator.applyTemplate(
                    DIR + "deviceDescription-" + name + ".ftl", model)).getNode("device");
            assertEquals("Tom & <Jerry>", device.getNodeValue("friendlyName"));
            assertEquals("uuid:1", device.getNodeValue("UDN"));
        }
    }

    @Test(expected = RuntimeException.class)
    public void missingModelValueFails() {
        TemplateApplicator.applyTemplate(DIR + "deviceDescription-MediaRenderer.ftl", null);
    }
}
