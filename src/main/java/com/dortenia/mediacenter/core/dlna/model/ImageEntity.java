/*
 * An image row keeps only the shared columns. convert is not overridden, so duration stays 0 and
 * no duration attribute is written.
 */
package com.dortenia.mediacenter.core.dlna.model;

import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;

/**
 * A media store image row.
 */
public class ImageEntity extends MediaEntity {

    @Override
    public MediaEntity createEntity() {
        return new ImageEntity();
    }

    @Override
    public String getMediaClass() {
        return MediaClassType.IMAGE.getDefaultObjectClass();
    }
}
