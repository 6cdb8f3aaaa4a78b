package com.dortenia.mediacenter.common.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool with a bounded queue. When the queue is full the oldest queued task is dropped to make
 * room, and after shutdown new tasks are dropped, so execute never throws.
 */
public class ThreadPoolTaskExecutor extends ThreadPoolExecutor
{
    public static final int QUEUE_CAPACITY = 32;
    
    public ThreadPoolTaskExecutor(int corePoolSize, int maxPoolSize, int keepAliveSeconds)
    {
        super(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY), new ThreadPoolExecutor.DiscardOldestPolicy());
    }
}
