/*
 * Stand-in for the host platform's named locks. There is one machine here, so a "distributed"
 * lock is the same in-process lock of that name, taken with a time limit.
 */
package com.meldaria.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLock {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    /** A held lock; give it back with release. */
    public static class LockHandle {
        private final ReentrantLock lock;

        LockHandle(ReentrantLock lock) {
            this.lock = lock;
        }

        /** Gives this lock back. */
        public void release() {
            ResourceLock.release(this);
        }
    }

    /** Waits until the lock of that name is free and takes it. */
    public static LockHandle getLock(String name) {
        ReentrantLock lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
        lock.lock();
        return new LockHandle(lock);
    }

    /** Takes the lock of that name, waiting at most timeoutMillis; null when it stays taken. */
    public static LockHandle getDistributedLock(String name, long timeoutMillis) throws InterruptedException {
        ReentrantLock lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
        return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS) ? new LockHandle(lock) : null;
    }

    /** Gives the lock back; null is ignored. */
    public static void release(LockHandle handle) {
        if (handle != null && handle.lock.isHeldByCurrentThread()) {
            handle.lock.unlock();
        }
    }
}
