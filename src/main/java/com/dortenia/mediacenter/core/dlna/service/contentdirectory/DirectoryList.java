/*
 * Holds the shared directories in order and runs their rescans. update() rescans each one on the
 * calling thread, and since the stop flag is volatile, stopUpdate() called from another thread
 * makes the running scan return early.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory;

import java.util.Objects;
import java.util.Vector;

public class DirectoryList extends Vector<Directory> {
    private static final long serialVersionUID = 1L;

    public Directory getDirectory(int index) {
        return get(index);
    }

    /**
     * Returns the first directory whose path equals the given one, or null; a null path matches a
     * directory without a path.
     */
    public Directory getDirectoryByPath(String path) {
        for (Directory directory : this) {
            if (Objects.equals(path, directory.getPath())) {
                return directory;
            }
        }
        return null;
    }

    public void stopUpdate() {
        for (Directory directory : this) {
            directory.setNeedStopUpdate(true);
        }
    }

    /**
     * Refreshes each directory in turn, clearing its stop flag first.
     */
    public void update() {
        for (Directory directory : this) {
            // A flag left set by an earlier stopUpdate() would otherwise make this scan return
            // before its first file.
            directory.setNeedStopUpdate(false);
            directory.updateContentList();
        }
    }
}
