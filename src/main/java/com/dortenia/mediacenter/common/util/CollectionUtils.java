/*
 * Treats a null collection and an empty collection the same way.
 */
package com.dortenia.mediacenter.common.util;

import java.util.Collection;

public class CollectionUtils
{
    public static boolean isEmpty(Collection<?> collection)
    {
        return null == collection || collection.isEmpty();
    }
}
