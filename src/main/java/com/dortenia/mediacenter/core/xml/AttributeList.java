package com.dortenia.mediacenter.core.xml;

import java.util.Vector;

/**
 * Attributes in insertion order; a lookup by name returns the first match.
 */
public class AttributeList extends Vector<Attribute> {
    private static final long serialVersionUID = 1L;

    public Attribute getAttribute(int index) {
        return get(index);
    }

    /**
     * A null name returns null instead of matching. The scan uses case-sensitive equals, so of
     * duplicate names only the earliest added is ever found.
     */
    public Attribute getAttribute(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < size(); i++) {
            Attribute attribute = getAttribute(i);
            if (name.equals(attribute.getName())) {
                return attribute;
            }
        }
        return null;
    }
}
