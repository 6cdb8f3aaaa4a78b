package com.dortenia.mediacenter.core.util;

/**
 * Base of the background jobs: a subclass puts its work in run(), and start() runs it on a new
 * thread.
 */
public class ThreadCore extends Thread {
}
