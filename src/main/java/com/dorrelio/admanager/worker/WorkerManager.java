/*
 * A singleton created on first use holds the workers in registration order, plus three flags
 * recording whether the activity is created, started and resumed. Pause, stop and destroy reach
 * the workers only after onCreate, and every loop walks a copy of the list.
 */
package com.dorrelio.admanager.worker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards ProviderManager's lifecycle calls to every registered worker. onCreate comes only
 * once consent is known, which may be after the activity has started and resumed: the workers
 * then also get the start and resume they missed.
 */
public class WorkerManager {

    private static WorkerManager m_singleton = null;

    public static WorkerManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new WorkerManager();
        }
        return m_singleton;
    }

    private final List<Worker> m_workers = new ArrayList<>();
    private boolean m_isCreated;
    private boolean m_isStarted;
    private boolean m_isResumed;

    private WorkerManager() {
    }

    public void registerWorker(Worker worker) {
        // Null and an already registered worker (by equals) are ignored, so each worker gets each
        // hook once.
        if (worker != null && !m_workers.contains(worker)) {
            m_workers.add(worker);
        }
    }

    public void onCreate(Activity activity) {
        m_isCreated = true;
        // Iterating a copy lets a hook call registerWorker without a
        // ConcurrentModificationException; the added worker gets only later hooks.
        for (Worker worker : new ArrayList<>(m_workers)) {
            worker.onActivityCreate(activity);
        }
        // Example: if start and resume were recorded first, this one call delivers create, start
        // and resume in that order.
        if (m_isStarted) {
            forwardStart(activity);
        }
        if (m_isResumed) {
            forwardResume(activity);
        }
    }

    public void onStart(Activity activity) {
        m_isStarted = true;
        if (m_isCreated) {
            forwardStart(activity);
        }
    }

    public void onResume(Activity activity) {
        m_isResumed = true;
        if (m_isCreated) {
            forwardResume(activity);
        }
    }

    public void onPause(Activity activity) {
        // Cleared even before onCreate, so a resume and then a pause that both come early are not
        // replayed.
        m_isResumed = false;
        if (m_isCreated) {
            for (Worker worker : new ArrayList<>(m_workers)) {
                worker.onActivityPause(activity);
            }
        }
    }

    public void onStop(Activity activity) {
        m_isStarted = false;
        if (m_isCreated) {
            for (Worker worker : new ArrayList<>(m_workers)) {
                worker.onActivityStop(activity);
            }
        }
    }

    /**
     * m_isCreated is never reset, so after one onCreate every later hook is forwarded directly.
     */
    public void onDestroy(Activity activity) {
        if (m_isCreated) {
            for (Worker worker : new ArrayList<>(m_workers)) {
                worker.onActivityDestroy(activity);
            }
        }
    }

    public boolean onBackPressed(Activity activity) {
        // Not gated on onCreate; the first worker that returns true stops the loop and the rest
        // are not asked.
        for (Worker worker : new ArrayList<>(m_workers)) {
            if (worker.onBackPressed(activity)) {
                return true;
            }
        }
        return false;
    }

    private void forwardStart(Activity activity) {
        for (Worker worker : new ArrayList<>(m_workers)) {
            worker.onActivityStart(activity);
        }
    }

    private void forwardResume(Activity activity) {
        for (Worker worker : new ArrayList<>(m_workers)) {
            worker.onActivityResume(activity);
        }
    }
}
