package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.Parser;
import com.dortenia.mediacenter.core.xml.ParserException;

import java.util.Vector;

/**
 * A DIDL-Lite document: the top-level content objects it holds. Nodes added here keep their parent
 * in the content tree, and only their own properties are written, not their child nodes.
 */
public class DIDLLite {

    private Vector<ContentNode> contentNodes = new Vector<ContentNode>();

    public DIDLLite() {
    }

    /**
     * Parses a document: containers become ContainerNodes, items FileItemNodes, and every element
     * inside them a property. A document that cannot be parsed gives no nodes.
     */
    public DIDLLite(String xml) {
        Node root;
        try {
            root = new Parser().parse(xml);
        } catch (ParserException e) {
            return;
        }
        for (int i = 0; i < root.getNNodes(); i++) {
            Node element = root.getNode(i);
            ContentNode node;
            if (element.isName("container")) {
                node = new ContainerNode();
            } else if (element.isName("item")) {
                node = new FileItemNode();
            } else {
                continue;
            }
            for (Attribute attribute : element.getAttributeList()) {
                node.setAttribute(attribute.getName(), attribute.getValue());
            }
            for (int n = 0; n < element.getNNodes(); n++) {
                node.addProperty(toProperty(element.getNode(n)));
            }
            addContentNode(node);
        }
    }

    private static ContentProperty toProperty(Node element) {
        ContentProperty property = new ContentProperty(element.getName(), element.getValue());
        property.getAttributeList().addAll(element.getAttributeList());
        for (int i = 0; i < element.getNNodes(); i++) {
            property.addNode(element.getNode(i));
        }
        return property;
    }

    public int getNContentNodes() {
        return contentNodes.size();
    }

    public ContentNode getContentNode(int index) {
        return contentNodes.get(index);
    }

    public void addContentNode(ContentNode node) {
        contentNodes.add(node);
    }

    /**
     * Makes the node the only one in the document.
     */
    public void setContentNode(ContentNode node) {
        contentNodes.clear();
        contentNodes.add(node);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"")
                .append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">\n");
        for (ContentNode node : contentNodes) {
            node.output(out, 1, false);
        }
        return out.append("</DIDL-Lite>").toString();
    }
}
