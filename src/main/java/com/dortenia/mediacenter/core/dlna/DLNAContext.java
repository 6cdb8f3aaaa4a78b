package com.dortenia.mediacenter.core.dlna;

import android.content.Context;

/**
 * What the DLNA parts share: the Android context and the local resource settings.
 */
public class DLNAContext {
    private Context context;

    private LocalResourceConfiguration localResourceConfiguration;

    public DLNAContext(Context context) {
        this.context = context;
        this.localResourceConfiguration = new LocalResourceConfiguration(context);
    }

    public Context getContext() {
        return context;
    }

    public LocalResourceConfiguration getLocalResourceConfiguration() {
        return localResourceConfiguration;
    }
}
