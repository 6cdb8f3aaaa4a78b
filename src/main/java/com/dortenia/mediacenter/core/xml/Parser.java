/*
 * Turns XML from a stream, a string or an HTTP URL into a Node tree. All three parse methods go
 * through parse(InputStream). That method runs a SAX parser with TreeHandler, which adds each
 * element under the one still open and stores trimmed text when an element closes. Any failure,
 * whether in I/O, parser setup or malformed XML, comes back as a ParserException.
 */
package com.dortenia.mediacenter.core.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a {@link Node} tree with SAX. Element and attribute names keep their prefixes, such as
 * "dc:title", and the text of an element is trimmed.
 */
public class Parser {

    /**
     * Keeps the element that is currently open in current and walks back up through getParentNode.
     * The parent link set by addNode is what makes this possible.
     */
    private static class TreeHandler extends DefaultHandler {
        private Node root;

        private Node current;

        private StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            Node node = new Node(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                node.addAttribute(attributes.getQName(i), attributes.getValue(i));
            }
            // The first element has no open parent and becomes the root that parse returns.
            if (current == null) {
                root = node;
            } else {
                current.addNode(node);
            }
            current = node;
            // Clearing the buffer at each start tag drops a parent's text that comes before a
            // child. For example, <a>x<b/>y</a> gives a the value "y".
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String value = text.toString().trim();
            // Whitespace-only text leaves the node's value at its default "".
            if (value.length() > 0) {
                current.setValue(value);
            }
            text.setLength(0);
            current = current.getParentNode();
        }
    }

    public Node parse(InputStream in) throws ParserException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace processing, qName keeps prefixes such as "dc:title", and xmlns
            // declarations arrive as ordinary attributes.
            factory.setNamespaceAware(false);
            SAXParser parser = factory.newSAXParser();
            TreeHandler handler = new TreeHandler();
            parser.parse(new InputSource(in), handler);
            return handler.root;
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }

    public Node parse(String description) throws ParserException {
        if (description == null) {
            throw new ParserException("nothing to parse");
        }
        // The string is passed as UTF-8 bytes, with no separate encoding given to the parser.
        return parse(new ByteArrayInputStream(description.getBytes(StandardCharsets.UTF_8)));
    }

    public Node parse(URL url) throws ParserException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // 15-second limits on connecting and on each read, so a silent host cannot block the
            // caller forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } catch (IOException e) {
            throw new ParserException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
