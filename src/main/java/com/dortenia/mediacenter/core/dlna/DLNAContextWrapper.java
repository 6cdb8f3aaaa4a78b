package com.dortenia.mediacenter.core.dlna;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the DLNAContext of a player or controller and runs its work off the caller's thread, one
 * task after another in the order they were scheduled.
 */
public class DLNAContextWrapper {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DLNA task");
        thread.setDaemon(true);
        return thread;
    });

    private DLNAContext context;

    public DLNAContextWrapper(DLNAContext context) {
        this.context = context;
    }

    public void attchContext(DLNAContext context) {
        this.context = context;
    }

    protected void scheduleTask(Runnable task) {
        executor.execute(task);
    }

    protected <T> void scheduleActionRequest(BaseActionRequest request, AsyncTaskCallback<T> callback) {
        scheduleActionRequest(request, 0, callback);
    }

    /**
     * Posts the request on another thread, then hands its response and the code to the callback.
     */
    @SuppressWarnings("unchecked")
    protected <T> void scheduleActionRequest(final BaseActionRequest request, final int requestCode,
            final AsyncTaskCallback<T> callback) {
        scheduleTask(new Runnable() {
            @Override
            public void run() {
                BaseActionResponse response = request.post();
                if (callback != null) {
                    callback.onCompleted((T) response, requestCode);
                }
            }
        });
    }
}
