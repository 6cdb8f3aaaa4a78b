package com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.Directory;

/**
 * A folder container whose children are filled by its owner (CreateObject, the media library),
 * not by a scan.
 */
public class FileDirectoryNode extends Directory {

    public FileDirectoryNode(ContentDirectory contentDirectory, String title) {
        super(title, null);
        setContentDirectory(contentDirectory);
    }

    @Override
    public void updateContentList() {
    }
}
