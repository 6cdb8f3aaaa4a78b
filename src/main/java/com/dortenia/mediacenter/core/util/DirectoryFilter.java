/*
 * Rejects files whose names match one of a fixed set of folder names, ignoring case; until
 * initFilter runs, every non-null file is accepted.
 */
package com.dortenia.mediacenter.core.util;

import java.io.File;

public class DirectoryFilter {

    private static String[] filters;

    public static boolean accept(File file) {
        if (file == null)
            return false;
        if (filters == null) {
            return true;
        }
        String name = file.getName();
        for (String filter : filters) {
            if (filter.equalsIgnoreCase(name)) {
                return false;
            }
        }
        return true;
    }

    public static void initFilter() {
        filters = new String[]{"LOST.DIR", "RECYCLE", "DUMMY.DIR"};
    }
}
