/*
 * Runs at most one delayed task on its own thread. run wakes every 200 ms under mLock, adds 200 to
 * the elapsed duration, and once duration reaches delay seconds runs the task and clears it, so it
 * fires once. runTaskDelay restarts the count and replaces any pending task, reset cancels it, and
 * stopSelf ends the loop.
 */
package com.pelrovik.boyaonetlib;

public class TimerThread extends Thread {

    private Object mLock = new Object();

    private Runnable task = null;

    private long duration = 0;
    private int delay;

    private boolean isStoped;

    public TimerThread() {
        super();
        isStoped = false;
    }

    @Override
    public void run() {
        super.run();

        duration = 0;
        int waitTime = 200;

        while (!isStoped) {
            synchronized (mLock) {
                try {
                    mLock.wait(waitTime);
                    duration += waitTime;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // delay is in seconds: with delay 3 the task fires once duration reaches 3000,
                // after fifteen 200 ms waits.
                if (task != null && duration >= delay * 1000) {
                    // The task runs while holding mLock, so runTaskDelay and reset from other
                    // threads block until it returns.
                    task.run();
                    reset();
                }
            }
        }
        duration = 0;
    }

    public void runTaskDelay(Runnable task, int delay) {
        synchronized (mLock) {
            // Zeroing duration makes the delay count from this call, even if an earlier task was
            // pending.
            duration = 0;
            this.task = task;
            this.delay = delay;
            mLock.notifyAll();
        }
    }

    public void reset() {
        synchronized (mLock) {
            task = null;
            delay = 0;
            mLock.notifyAll();
        }
    }

    public boolean isFree() {
        return task == null;
    }

    public void stopSelf() {
        // The flag and the notify let the loop exit at its next check instead of waiting out its
        // full 200 ms.
        isStoped = true;
        reset();
        synchronized (mLock) {
            mLock.notify();
        }
    }
}
