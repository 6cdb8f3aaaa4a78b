/*
 * Tests DIDLLite parsing and writing, the attributes and properties of the nodes it builds, and
 * how containers track their children. DOC uses the dlna prefix without declaring it; the written
 * text gains that declaration, so it parses again.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.core.dlna.model.ProtocolInfo;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileDirectoryNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.RootNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DIDLLiteTest {
    /**
     * Escaped ampersands must come back as a plain & in the title and the res URL; restricted is
     * spelled "0" on the container and "true" on the item.
     */
    private static final String DOC = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<container id=\"c1\" parentID=\"0\" restricted=\"0\" dlna:dlnaManaged=\"00000003\">"
            + "<dc:title>Fotos</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>"
            + "<item id=\"i1\" parentID=\"c1\" restricted=\"true\"><dc:title>A &amp; B</dc:title>"
            + "<upnp:class>object.item.imageItem.photo</upnp:class><dc:date>2024-05-01T10:20:30</dc:date>"
            + "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1\" size=\"2048\""
            + " resolution=\"640x480\">http://127.0.0.1:1/x?id=i1&amp;a=1</res></item></DIDL-Lite>";

    @Test
    public void roundTripKeepsWhatCreateObjectReads() throws Exception {
        DIDLLite first = new DIDLLite(DOC);
        // Every check below runs on text that went through one write and one parse.
        String written = first.toString();
        assertTrue(written.contains("xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""));
        DIDLLite didl = new DIDLLite(written);
        assertEquals(2, didl.getNContentNodes());

        ContentNode container = didl.getContentNode(0);
        assertTrue(container.isContainerNode() && container instanceof ContainerNode);
        assertEquals("c1", container.getID());
        // "0" reads as 0, and "true" on the item reads as 1.
        assertEquals(0, container.getRestricted());
        assertEquals("00000003", container.getAttribute("dlna:dlnaManaged").getValue());
        assertEquals("Fotos", container.getTitle());

        // Items of this class come back as FileItemNode, so the cast holds.
        FileItemNode item = (FileItemNode) didl.getContentNode(1);
        assertTrue(item.isItemNode());
        assertEquals("c1", item.getParentID());
        assertEquals(1, item.getRestricted());
        assertEquals("A & B", item.getTitle());
        assertEquals("object.item.imageItem.photo", item.getUPnPClass());
        // res's value is the URL text, unescaped; size and resolution are its attributes.
        assertEquals("http://127.0.0.1:1/x?id=i1&a=1", item.getProperty("res").getValue());
        assertEquals("2048", item.getPropertyAttribureValue("res", "size"));
        assertEquals("640x480", item.getProperty("res").getAttribute("resolution").getValue());
        // The T-separated dc:date is read in the default time zone, so the expected value parses
        // the same time locally.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 10:20:30").getTime(),
                item.getDateTime());

        // CreateObject keeps only the profile and forces http-get.
        ProtocolInfo pi = new ProtocolInfo(item.getProtocolInfo());
        // The third field is the content format.
        assertEquals("image/jpeg", pi.getContentFormat());
        pi.setProtocol("http-get");
        pi.clearAdditionInfo();
        // After clearing, the fourth field prints as *.
        assertEquals("http-get:*:image/jpeg:*", pi.toString());
        pi.addAdditionInfo("DLNA.ORG_PN", "JPEG_SM");
        assertEquals("JPEG_SM", new ProtocolInfo(pi.toString()).getDlnaOrgPn());
        // Without DLNA.ORG_PN the profile is null.
        assertNull(new ProtocolInfo("http-get:*:audio/mpeg:*").getDlnaOrgPn());
    }

    @Test
    public void unparsableElementsGiveNoNodesAndBadDatesGiveZero() {
        // Broken or null input gives an empty list rather than an exception.
        assertEquals(0, new DIDLLite("<DIDL-Lite><item>").getNContentNodes());
        assertEquals(0, new DIDLLite(null).getNContentNodes());
        FileItemNode item = new FileItemNode();
        // No dc:date gives 0, and so does a date in the 01/05/2024 form.
        assertEquals(0, item.getDateTime());
        item.setDate("01/05/2024");
        assertEquals(0, item.getDateTime());
        // A null attribute value writes nothing, not even the property.
        item.setPropertyAttribure("res", "protocolInfo", null);
        assertNull(item.getProperty("res"));
    }

    @Test
    public void findsAndRemovesNodesThroughNestedContainers() {
        RootNode root = new RootNode();
        FileDirectoryNode dir = new FileDirectoryNode(null, "d");
        dir.setID("d1");
        root.addContentNode(dir);
        FileItemNode item = new FileItemNode();
        item.setID("i1");
        dir.addContentNode(item);

        // The root's own ID is "0"; the search includes the root itself and nested children, and a
        // null ID matches nothing.
        assertSame(root, root.findContentNodeByID("0"));
        assertSame(item, root.findContentNodeByID("i1"));
        assertNull(root.findContentNodeByID("nope"));
        assertNull(root.findContentNodeByID(null));
        assertEquals("d1", item.getParentID());
        // Adding a child set its parentID to the container's ID and raised childCount, stored as
        // text, to 1.
        assertEquals("1", dir.getAttributeValue("childCount"));
        assertTrue(ContainerNode.isContainerNode(item.getParentNode()));

        // Writing a container into a DIDL-Lite leaves it in the tree and omits its children.
        DIDLLite didl = new DIDLLite();
        didl.setContentNode(dir);
        assertSame(root, dir.getParentNode());
        assertEquals(1, new DIDLLite(didl.toString()).getNContentNodes());
        assertFalse(didl.toString().contains("i1"));

        ((ContainerNode) item.getParentNode()).removeContentNode(item);
        assertNull(root.findContentNodeByID("i1"));
        assertEquals("0", dir.getAttributeValue("childCount"));
    }
}
