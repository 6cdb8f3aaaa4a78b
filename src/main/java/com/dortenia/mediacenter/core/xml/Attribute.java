/*
 * A mutable name/value pair. The name is fixed at construction, and setValue lets
 * Node.setAttribute update an existing attribute in place.
 */
package com.dortenia.mediacenter.core.xml;

/**
 * One name="value" pair of an XML element.
 */
public class Attribute {
    private String name;

    private String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
