package com.dortenia.mediacenter.core.xml;

public class XML {
    public static final String DEFAULT_CONTENT_TYPE = "text/xml; charset=\"utf-8\"";

    public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * Escapes the five XML special characters, so the text can stand in element content or in a
     * quoted attribute. Null gives an empty string.
     */
    public static String escapeXMLChars(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
            case '&':
                out.append("&amp;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '"':
                out.append("&quot;");
                break;
            case '\'':
                out.append("&apos;");
                break;
            default:
                out.append(c);
            }
        }
        return out.toString();
    }
}
