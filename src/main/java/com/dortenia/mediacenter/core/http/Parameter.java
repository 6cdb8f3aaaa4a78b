package com.dortenia.mediacenter.core.http;

/**
 * A name and value pair from a request's query string.
 */
public class Parameter {
    private String name;

    private String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
