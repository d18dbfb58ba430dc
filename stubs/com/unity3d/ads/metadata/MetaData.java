// Stand-in for Unity Ads: metadata such as "gdpr.consent", kept in memory on commit.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> s_committed = new HashMap<>();

    private final Map<String, Object> m_values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        m_values.put(key, value);
    }

    /**
     * Unlike Unity Ads, committed values affect nothing here.
     */
    public void commit() {
        synchronized (s_committed) {
            s_committed.putAll(m_values);
        }
    }
}
