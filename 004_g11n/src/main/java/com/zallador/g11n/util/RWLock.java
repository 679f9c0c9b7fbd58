package com.zallador.g11n.util;

import java.util.LinkedList;

/**
 *  Read/write lock that prefers waiting writers over readers.
 */
public class RWLock {

    private int m_Readers = 0;
    private int m_ReadersWaiting = 0;
    private boolean m_bWriting = false;
    private int m_ReadGrants = 0;

    private final LinkedList<Object> m_WritersWaiting = new LinkedList<Object>();

    /**
     * Read lock.
     * A writer will be preferred to a reader!
     */
    public synchronized void readRequest() {
        // Produce a wait for a read if for the following conditions one holds.
        // 1. Somebody is writing at the same time.
        // 2. Somebody is waiting for a write.
        if (m_bWriting || (m_WritersWaiting.size() != 0)) {
            // The reader is counted as waiting, not as reading; writeDone moves all waiting
            // readers into m_Readers before waking them.
            m_ReadersWaiting++;
            int grant = m_ReadGrants;
            boolean interrupted = false;
            while (grant == m_ReadGrants) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        } else {
            m_Readers++;
        }
    }

    /**
     * Read unlock
     */
    public synchronized void readDone() {
        // Finished with reading, one reader less.
        // When there are no readers left, writers waiting will be notified.
        --m_Readers;
        // Each readRequest must be matched by exactly one readDone. The last reader out hands the
        // lock to the first waiting writer.
        if (m_Readers == 0)
            notifyWriters();
    }
    /**
     *  Write lock.
     */
    public void writeRequest() {
        // Each writer waits on its own lock object, so writers are woken
        // one at a time in the order they arrived.
        final boolean[] lock = new boolean[1];
        // The lock object's monitor is held from enqueueing until wait, so notifyWriters cannot
        // notify before this thread is waiting.
        synchronized (lock) {
            synchronized (this) {
                boolean safe = (m_WritersWaiting.size() == 0) && (m_Readers == 0) && !m_bWriting;
                if (safe) {
                    m_bWriting = true;
                    return;
                } else {
                    m_WritersWaiting.addLast(lock);
                }
            }
            boolean interrupted = false;
            while (!lock[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * Write unlock.
     */
    public synchronized void writeDone() {
        // When there is finished writing, the writers waiting will first notified.
        // When there are no writers but readers waiting, all the readers will be notified.
        m_bWriting = false;
        // Waiting writers go first; readers are admitted only when no writer is queued.
        if (m_WritersWaiting.size() > 0)
            notifyWriters();
        else if (m_ReadersWaiting > 0) {
            m_Readers += m_ReadersWaiting;
            m_ReadersWaiting = 0;
            m_ReadGrants++;
            notifyAll();
        }
    }

    /**
     * Notify the writers which are waiting for locks.
     */
    private void notifyWriters() {
        if (m_WritersWaiting.size() > 0) {
            Object lock = m_WritersWaiting.removeFirst();
            // Ownership passes directly to the woken writer, so no reader or new writer can get in
            // between.
            m_bWriting = true;
            synchronized (lock) {
                ((boolean[]) lock)[0] = true;
                lock.notify();
            }
        }
    }
}
