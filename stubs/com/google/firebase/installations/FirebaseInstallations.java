// Stand-in for Firebase Installations: gives a random installation id, made once and kept for the life of the
// process; no network. The task completes later on the main thread.
package com.google.firebase.installations;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations m_instance = new FirebaseInstallations();

    /**
     * This id is lost with the process. The real installation id persists across app launches.
     */
    private final String m_id = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstallations getInstance() {
        return m_instance;
    }

    public Task<String> getId() {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(m_id));
        return source.getTask();
    }
}
