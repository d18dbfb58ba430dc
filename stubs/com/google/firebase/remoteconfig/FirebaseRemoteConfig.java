// Replacement of Firebase Remote Config: no server. fetch() reads a flat JSON object of values
// from the file named by the Java system property "stubs.remoteconfig.file" and fails without it;
// activate() makes the fetched values active. Sample values: stubs/server-data/remote_config.json.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static FirebaseRemoteConfig m_instance;

    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private Map<String, String> m_fetched;
    private Map<String, String> m_active = new HashMap<>();
    private int m_lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    public static synchronized FirebaseRemoteConfig getInstance() {
        // No FirebaseApp is needed here. The real getInstance throws when the default app is not
        // initialized.
        if (m_instance == null) {
            m_instance = new FirebaseRemoteConfig();
        }
        return m_instance;
    }

    private FirebaseRemoteConfig() {
    }

    /**
     * The file is read on each call (cacheExpiration is not kept: every fetch is fresh). Completes
     * later on the main thread.
     */
    public Task<Void> fetch(long cacheExpiration) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = System.getProperty("stubs.remoteconfig.file");
                    if (name == null) {
                        throw new Exception("remote config file not set");
                    }
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    try (InputStream in = new FileInputStream(name)) {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            text.write(buffer, 0, n);
                        }
                    }
                    JSONObject json = new JSONObject(text.toString("UTF-8"));
                    Map<String, String> values = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                        String key = keys.next();
                        values.put(key, String.valueOf(json.get(key)));
                    }
                    m_fetched = values;
                    m_lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
                    source.setResult(null);
                } catch (Exception e) {
                    m_lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                    // The failure is a plain Exception. A real fetch fails with
                    // FirebaseRemoteConfigException or one of its subclasses, so catch blocks for
                    // those types miss this one.
                    source.setException(new Exception("fetch failed: " + e, e));
                }
            }
        });
        return source.getTask();
    }

    /**
     * True when fetched values were made active, false when there were none waiting.
     */
    public Task<Boolean> activate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean activated = false;
                if (m_fetched != null) {
                    // Active values last only for the process here. The real SDK keeps them on
                    // disk across app launches.
                    m_active = m_fetched;
                    m_fetched = null;
                    activated = true;
                }
                source.setResult(activated);
            }
        });
        return source.getTask();
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(m_lastFetchStatus);
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        // Only the activated fetched values are returned. The real getAll also includes in-app
        // defaults, which this class cannot set.
        for (Map.Entry<String, String> entry : m_active.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue(entry.getValue()));
        }
        return all;
    }
}
