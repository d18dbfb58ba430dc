// Stand-in for Firebase's app object: remembers the application context; no configuration, no network.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp m_default;

    private final Context m_context;

    private FirebaseApp(Context context) {
        m_context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // This always succeeds. The real initializeApp returns null when no Firebase options are
        // found in resources.
        if (m_default == null) {
            m_default = new FirebaseApp(context.getApplicationContext());
        }
        return m_default;
    }
}
