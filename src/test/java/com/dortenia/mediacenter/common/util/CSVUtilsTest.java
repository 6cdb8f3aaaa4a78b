/*
 * Builds "3,17" by appending to null, then checks lookup, that deleting the only value leaves "",
 * and that listToCSV joins items as given or wraps each in double quotes when its last flag is
 * true.
 */
package com.dortenia.mediacenter.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CSVUtilsTest {

    @Test
    public void intListsAppendFindAndDelete() {
        String ids = CSVUtils.appendIntCSV(CSVUtils.appendIntCSV(null, 3, ","), 17, ",");
        assertEquals("3,17", ids);
        assertTrue(CSVUtils.containIntCSV(ids, 17, ","));
        assertFalse(CSVUtils.containIntCSV(ids, 1, ","));
        assertFalse(CSVUtils.containIntCSV("", 1, ","));
        assertEquals("17", CSVUtils.deleteIntCSV(ids, 3, ","));
        assertEquals("", CSVUtils.deleteIntCSV("17", 17, ","));
        assertEquals("a: 1,b", CSVUtils.listToCSV(Arrays.asList("a: 1", "b"), ",", false));
        assertEquals("\"a\";\"b\"", CSVUtils.listToCSV(Arrays.asList("a", "b"), ";", true));
    }
}
