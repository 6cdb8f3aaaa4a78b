package com.dortenia.mediacenter.core.http;

import java.util.Vector;

public class ParameterList extends Vector<Parameter> {
    private static final long serialVersionUID = 1;

    /**
     * The value of the first parameter with this name, or "" when there is none.
     */
    public String getValue(String name) {
        for (Parameter parameter : this) {
            if (parameter.getName().equals(name)) {
                return parameter.getValue();
            }
        }
        return "";
    }
}
