/*
 * Runs SSDP tasks on a thread pool and keeps a list of the tasks it has submitted so that
 * duplicates are ignored. submit skips a task equal to one that is still pending, prunes finished
 * entries, cancels older tasks when a replacing task arrives, and drops the oldest list entry when
 * the pool queue is full. Every method that touches the list is synchronized. stop and stopNow
 * shut the pool down and forget all tracked tasks.
 */
package com.dortenia.mediacenter.core.upnp.ssdp;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.ThreadPoolTaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class SsdpTaskManager {
    private static final Log log = LogFactory.getLog(SsdpTaskManager.class);
    private ThreadPoolExecutor executor;
    private List<SsdpTask> tasks = new ArrayList<>();

    public SsdpTaskManager() {
        this.executor = new ThreadPoolTaskExecutor(1, 4, 60);
    }

    public SsdpTaskManager(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * Linear search by the task's equals; for SsdpRequestTask this compares target, priority and
     * location.
     */
    private SsdpTask findTask(SsdpTask task) {
        for (SsdpTask taskSaved : this.tasks) {
            if (taskSaved.equals(task)) {
                return taskSaved;
            }
        }
        return null;
    }

    public synchronized void stop() {
        this.executor.shutdown();
        this.tasks.clear();
    }

    public synchronized void submit(SsdpTask task) {
        SsdpTask taskSaved = findTask(task);
        // A duplicate is accepted again only once the earlier equal task has finished.
        if (taskSaved == null || taskSaved.isFinished()) {
            Iterator<SsdpTask> itr = this.tasks.iterator();
            while (itr.hasNext()) {
                SsdpTask ssdpTask = itr.next();
                if (ssdpTask.isFinished()) {
                    itr.remove();
                } else if (task.isReplacing()) {
                    // a replacing task cancels pending non-replacing tasks for the same location
                    String location = task.getLocation();
                    if (location != null && location.equals(ssdpTask.getLocation()) && !ssdpTask.isReplacing()) {
                        ssdpTask.cancel();
                    }
                }
            }
            // Only the list entry is removed, and the pool still holds and runs that task.
            // Example: with no queue capacity left, 5 tracked tasks and 3 queued, the first
            // tracked entry is dropped.
            if (this.executor.getQueue().remainingCapacity() == 0 && this.tasks.size() > this.executor.getQueue().size()) {
                this.tasks.remove(0);
                log.debug("SSDPTaskManager discard oldest task. queuesize: " + this.executor.getQueue().size());
            }
            this.tasks.add(task);
            this.executor.execute(task);
        }
    }

    public synchronized void stopNow() {
        this.executor.shutdownNow();
        this.tasks.clear();
    }
}
