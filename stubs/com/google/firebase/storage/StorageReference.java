// Replacement of Firebase Storage's reference: the object BUCKET/PATH is the file of that name
// below the folder set by the system property "stubs.storage.dir" (see FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;

public class StorageReference {

    private final String m_bucket;
    private final String m_path;

    StorageReference(String bucket, String path) {
        m_bucket = bucket;
        m_path = path;
    }

    /**
     * Completes later on the main thread: with the file's Uri, or with an exception when the
     * setting or the object is missing, as the server answers "object not found".
     */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String dir = System.getProperty("stubs.storage.dir");
                File file = (dir == null) ? null : new File(new File(dir, m_bucket), m_path);
                if (file != null && file.isFile()) {
                    // Unlike Firebase Storage, which gives an https download URL from the server
                    // and fails with a StorageException, this stub gives a file Uri of a local
                    // file or a plain Exception.
                    source.setResult(Uri.fromFile(file));
                } else {
                    source.setException(new Exception("Object does not exist at location: gs://" + m_bucket + "/" + m_path));
                }
            }
        });
        return source.getTask();
    }
}
