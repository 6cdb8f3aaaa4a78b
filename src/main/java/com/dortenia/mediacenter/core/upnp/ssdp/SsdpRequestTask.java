/*
 * Wraps an SSDP search request as a task that a thread pool can run. The constructor copies
 * target, priority and location from the request, and run reports the request to the listener
 * through complete unless cancel came first. finished is set at the end of run whether or not the
 * listener was told, and SsdpTaskManager relies on that flag to prune tasks and to allow an equal
 * task to be submitted again. Equality and hashing use only target, priority and location.
 */
package com.dortenia.mediacenter.core.upnp.ssdp;

import com.dortenia.mediacenter.core.http.IRequestExecutor;

public class SsdpRequestTask extends SsdpTask {
    /**
     * Volatile so that a cancel made on another thread is seen by run on the pool thread.
     */
    private volatile boolean active = true;
    private boolean finished = false;
    private String target = null;
    protected IRequestExecutor executor;
    protected SsdpEventListener manager;
    private String location = null;
    private SsdpSearchRequest task;
    private int priority;

    public SsdpRequestTask(SsdpEventListener manager, IRequestExecutor requestExecutor, SsdpSearchRequest task) {
        this.manager = manager;
        this.executor = requestExecutor;
        this.task = task;
        this.target = task.getTarget();
        this.priority = task.getPriority();
        this.location = task.getLocation();
    }

    public void execute() {
        // Re-arms active before the executor gets the task, so a task that was cancelled earlier
        // reports again when it runs.
        this.active = true;
        this.executor.ssdpRequestExecute(this);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void cancel() {
        // Only affects a run that has not yet reached its active check, and also disables the
        // wrapped request.
        this.active = false;
        this.task.setEnabled(false);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void complete() {
        this.manager.onTaskComplete(this.task);
    }

    public boolean isFinished() {
        return this.finished;
    }

    public String getTarget() {
        return this.target;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SsdpRequestTask other = (SsdpRequestTask) obj;
        if (this.target == null) {
            if (other.target != null) {
                return false;
            }
        } else if (!this.target.equals(other.target)) {
            return false;
        }
        if (this.priority != other.priority) {
            return false;
        }
        if (this.location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (!this.location.equals(other.location)) {
            return false;
        }
        return true;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getLocation() {
        return this.location;
    }

    /**
     * Uses the same three fields as equals. For example, a null target, priority 2 and a null
     * location give 31*(0+31)=961, then (961+2)*31+0=29853.
     */
    public int hashCode() {
        int result = 31 * ((this.target == null ? 0 : this.target.hashCode()) + 31);
        return (result + this.priority) * 31 + (this.location == null ? 0 : this.location.hashCode());
    }

    /**
     * finished is set even for a cancelled task, so the manager treats it as done and drops it on
     * the next submit.
     */
    public void run() {
        if (this.active) {
            complete();
        }
        this.finished = true;
    }
}
