// Replacement of Firebase Storage: no server. gs://BUCKET/PATH resolves to the file BUCKET/PATH
// below the folder named by the Java system property "stubs.storage.dir"; the download URL is
// that file's file: Uri. Sample server data lives in stubs/server-data/storage.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage m_instance;

    public static synchronized FirebaseStorage getInstance() {
        if (m_instance == null) {
            m_instance = new FirebaseStorage();
        }
        return m_instance;
    }

    private FirebaseStorage() {
    }

    /**
     * Like the real one, refuses a URL that is not gs://BUCKET/PATH at once.
     */
    public StorageReference getReferenceFromUrl(String url) {
        String prefix = "gs://";
        if (url == null || !url.startsWith(prefix)) {
            throw new IllegalArgumentException("The storage Uri could not be parsed.");
        }
        String rest = url.substring(prefix.length());
        int slash = rest.indexOf('/');
        if (slash <= 0 || slash == rest.length() - 1) {
            throw new IllegalArgumentException("The storage Uri could not be parsed.");
        }
        return new StorageReference(rest.substring(0, slash), rest.substring(slash + 1));
    }
}
