/*
 * Runs an Android Looper on its own thread so other threads can post work to its Handler. The
 * caller starts the thread and then calls waitThreadStart, because getHandler returns null until
 * run has created the handler. stopThread puts a stop message at the front of the queue, so the
 * looper quits before any messages that are still waiting.
 */
package com.melritia.Hermes.Service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SimpleHandlerThread extends Thread {
    private static final int HANDLE_STOP = 1;

    private Handler m_handler;
    private Object m_threadStartedObject = new Object();
    private boolean m_ready = false;

    /**
     * Blocks until run has built the handler; the loop re-checks the flag after each wake-up. On
     * interruption it returns, and the handler may still be unset.
     */
    public void waitThreadStart() {
        try {
            synchronized (m_threadStartedObject) {
                while (!m_ready) {
                    m_threadStartedObject.wait();
                }
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void threadStarted() {
        m_ready = true;

        synchronized (m_threadStartedObject) {
            m_threadStartedObject.notifyAll();
        }
    }

    @Override
    public void run() {
        Looper.prepare();

        createHandler();

        threadStarted();

        Looper.loop();
    }

    /**
     * The no-argument Handler binds to the current thread's Looper, so this must run inside run
     * after Looper.prepare. Messages other than the stop message are ignored.
     */
    private void createHandler() {
        m_handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == HANDLE_STOP) {
                    Looper.myLooper().quit();
                    return;
                }
            }
        };
    }

    public void stopThread() {
        postMessageFront(HANDLE_STOP, 0, null);
    }

    public Handler getHandler() {
        return m_handler;
    }

    private void postMessageFront(int arg1, int arg2, Object obj) {
        Message m = m_handler.obtainMessage();

        m.arg1 = arg1;
        m.arg2 = arg2;
        m.obj = obj;

        // Send message on front so that it is processed in precedence over the messages in queue.
        m_handler.sendMessageAtFrontOfQueue(m);
    }
}
