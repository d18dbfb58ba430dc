/*
 * Fetches the ad-mediation sequence JSON for this app's package from a Firebase Storage bucket and
 * keeps the last parsed copy in shared preferences. A built-in default is used when neither the
 * download nor the cache yields valid JSON. Fetches start from reload() or from NetworkMonitor
 * connection events subscribed in onActivityCreate(). download() resolves the path, DownloadTask
 * reads the body in the background, and parseSequence() decides which sequence to keep and which
 * listener callbacks to fire. m_isDownloadingSequence and m_jsonObject are guarded by this
 * object's monitor; together they allow one fetch at a time and none while a sequence is held.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.dorrelio.admanager.worker.Worker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SequenceClient extends Worker {
	
    private static final String TAG = "SequenceClient";
    
    private static SequenceClient m_singleton = null;
    
    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static SequenceClient getInstance() {
        if (m_singleton == null) {
        	m_singleton = new SequenceClient();
        }
        return m_singleton;
    }
	
    /**
     * Only added to, never removed; parseSequence() calls them in insertion order.
     */
    private final List<SequenceListener> m_listeners = new ArrayList<SequenceListener>();
    private Activity m_activity;
    /**
     * Set by download() when a fetch starts and cleared by parseSequence(); while true, download()
     * does nothing.
     */
    private boolean m_isDownloadingSequence;
    /**
     * Held sequence; while non-null, download() skips fetching until reload() clears it.
     */
    private JSONObject m_jsonObject;
    private String m_storageBucket;
    
    private SequenceClient() {
    }
    
    public void addListener(SequenceListener listener) {
    	m_listeners.add(listener);
    }
    
	public interface SequenceListener {
        void onSequenceServerSuccess();
        void onSequenceServerError(String reason);
        void onSequenceDownloaded(JSONObject jsonObject);
    }
    
    /**
     * Adds one network listener per call, and each one calls download() on every connection event;
     * the guard in download() lets at most one fetch start.
     */
    @Override
    public void onActivityCreate(final Activity activity) {
    	NetworkMonitor.getInstance().addListener(
    			new NetworkMonitor.NetworkListener() {
			public void onNetworkConnected() {
				// network just connected, check for updated sequence
        		download(activity);
			}
		});
    }
    
	/**
	 * Clears the held sequence under download()'s lock; a fetch already running is not restarted,
	 * and its result is kept because m_jsonObject is now null.
	 */
	public void reload(Activity activity) {
		synchronized (this) {
			m_jsonObject = null;
			download(activity);
		}
	}
	
    /**
     * Starts a fetch only when nothing is held and nothing is running. If the path build throws,
     * for example because no bucket was set, the lookup fails, or the URL comes back null,
     * parseSequence() runs with a null feed. That call clears the flag and supplies the cached or
     * default sequence.
     */
    @SuppressWarnings("deprecation")
	private void download(final Activity activity) {
    	synchronized (this) {
	    	if (m_jsonObject == null && !m_isDownloadingSequence) {
    			m_activity = activity;		// synchronize guarantees m_activity set before calling onFailure/parseSequence()
    			
	    		m_isDownloadingSequence = true;
	    		
	    		// Dots become hyphens: package "com.example.app" gives "com-example-app".
	    		String bundleName = activity.getPackageName().replace('.', '-');
	    		
	    		try {
	    			FirebaseStorage storage = FirebaseStorage.getInstance();

	    			final String storagePath = "gs://%bucket%/mediation/android/%package%.json".replace("%bucket%", m_storageBucket).replace("%package%", bundleName);
	    	        storage.getReferenceFromUrl(storagePath).
	    	        	getDownloadUrl().
	    				addOnSuccessListener(new OnSuccessListener<Uri>() {
							@Override
	    		    	    public void onSuccess(Uri uri) {
	    		    			if (uri != null) {
	    		    				// Runs on the thread pool rather than AsyncTask's default
	    		    				// serial executor, so it does not wait behind other tasks.
	    		    				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri.toString());
	    		    			} else {
	    		    				Log.d(TAG, "error, got null Firebase storage uri for: " + storagePath);
	    		            		parseSequence(null, "firebaseFailure");
	    		            	}
	    		    	    }
	    		    	}).
	    				addOnFailureListener(new OnFailureListener() {
	    		    	    public void onFailure(Exception exception) {
	    		    			Log.d(TAG, "error getting Firebase storage url for: " + storagePath + ": " + exception.toString());
	    		            	parseSequence(null, "firebaseFailure");
	    		    	    }
	    		    	});
	    		} catch (Throwable e) {
	    			com.dorrelio.admanager.utils.Log.e(TAG, "error getting Firebase storage url: " + e.toString());
	            	parseSequence(null, "firebaseException");
	    		}
	    	}
    	}
    }

    /**
     * Reads the URL on a background thread; any error yields null, and onPostExecute() passes the
     * result to parseSequence() on the main thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
    	 
        @Override
        protected String doInBackground(String... urls) {
        	try {
        		final String url = urls[0];
        		
        		com.dorrelio.admanager.utils.Log.d(TAG, "download sequence");

        		URL sequenceUrl = new URL(url);
	    	    URLConnection ucon = sequenceUrl.openConnection(); 

		    	ucon.setUseCaches(false);
		    	// Connect and read are each capped at 15000 ms; a timeout throws and ends as a
		    	// null result.
		    	ucon.setConnectTimeout(15000);
		    	ucon.setReadTimeout(15000);
		    	
		    	ucon.connect();

		    	InputStream is = ucon.getInputStream();
		    	BufferedInputStream bis = new BufferedInputStream(is);

		    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		    	byte buffer[] = new byte[4096];
	    	    int nRead;
		    	// Buffers the full body in memory, 4096 bytes per read.
		    	while ((nRead = is.read(buffer)) > 0) {
		    		outStream.write(buffer, 0, nRead);
		    	}
		    	is.close();
		    	
		    	return outStream.toString("UTF-8");
        	} catch (Throwable e) {
        		com.dorrelio.admanager.utils.Log.e(TAG, "error downloading sequence: " + e.toString());
    		}
        	return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	// A null result is reported with status downloadRemoteJSON unless the text later fails
        	// to parse.
        	parseSequence(result, "downloadRemoteJSON");
        }
    }

    /**
     * Chooses, in order, the downloaded text, the cached text under key sequence in
     * admanager_prefs, then the built-in default. Success callbacks fire only when downloaded text
     * parsed; otherwise the error callback gets errorStatus. m_activity must already be set by
     * download().
     */
    private void parseSequence(String feed, String errorStatus) {
    	JSONObject jsonObject = null;
    	
    	boolean isFeedDownloaded = false;
    	
    	SharedPreferences prefs = m_activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
		if (feed != null) {
			try {
		        jsonObject = new JSONObject(feed);
				// Only text that parsed is cached; commit() writes synchronously before
				// continuing.
				prefs.edit().putString("sequence", feed).commit();
				com.dorrelio.admanager.utils.Log.d(TAG, "sequence downloaded");
				isFeedDownloaded = true;
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error parsing sequence as json: " + e.toString(), e);
				// Downloaded text that is not valid JSON is reported as parseRemoteJSON even if
				// the cache or default then supplies a sequence.
				errorStatus = "parseRemoteJSON";
				jsonObject = null;			// set to null in case is partially set
			}
		}
		
		// Also used when the download failed outright; a corrupt cached value just falls through
		// to the default.
		if (jsonObject == null && prefs.contains("sequence")) {
			feed = prefs.getString("sequence", null);
			try {
				jsonObject = new JSONObject(feed);
				com.dorrelio.admanager.utils.Log.d(TAG, "loaded last known good sequence");
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error parsing sequence as json: " + e.toString(), e);
				jsonObject = null;			// set to null in case is partially set
			}
		}
		
		// fall back to a built-in default sequence if none could be downloaded or loaded
		if (jsonObject == null) {
			try {
		        // Every provider under enabled is true, and the interstitial and rewarded default
		        // lists hold the same five entries in the same order, each with value 100.
		        jsonObject = new JSONObject("{ \"enabled\" : { " +
		        					"\"admob\": true," +
		        					"\"facebook\": true," +
		        					"\"unity\": true," +
		        					"\"admob_backfill\": true," +
		        					"\"facebook_backfill\": true " +
		        				"}, " +
		        				"\"ads\" : { " +
		        					"\"interstitial\" : { " +
				        				"\"default\" : " +
		        							"[{\"facebook\":100},{\"admob\":100},{\"unity\":100},{\"facebook_backfill\":100},{\"admob_backfill\":100}] " +
		        					"}, " +
		        					"\"rewarded\" : { " +
				        				"\"default\" : " +
		        							"[{\"facebook\":100},{\"admob\":100},{\"unity\":100},{\"facebook_backfill\":100},{\"admob_backfill\":100}] " +
		        					"} " +
		        				"} " +
		        			"}");
				com.dorrelio.admanager.utils.Log.d(TAG, "loaded fallback sequence");
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error parsing sequence as json: " + e.toString(), e);
				jsonObject = null;			// set to null in case is partially set
			}
		}
		
		// The flag is cleared on every outcome; an already-held sequence is kept in preference to
		// this result.
		if (jsonObject != null) {
			synchronized (this) {
				m_isDownloadingSequence = false;	// note set to true in download() before calling this
				
				if (m_jsonObject == null) {
					m_jsonObject = jsonObject;
				} else {
					jsonObject = null;			// not updating m_jsonObject so clear jsonObject to skip onSequenceDownloaded()
				}
			}
		} else {					// did not download or find previous sequence
			synchronized (this) {
				m_isDownloadingSequence = false;	// note set to true in download() before calling this
			}
		}
		
		// Example: a failed download with no cached copy calls
		// onSequenceServerError("downloadRemoteJSON"), then onSequenceDownloaded with the built-in
		// default.
		if (isFeedDownloaded) {
			try {
		    	for (SequenceListener listener : m_listeners) {
		    		listener.onSequenceServerSuccess();
		    	}
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error in parseSequence: " + e.toString(), e);
			}
    	} else {
			try {
		    	for (SequenceListener listener : m_listeners) {
		    		listener.onSequenceServerError(errorStatus);
		    	}
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error in parseSequence: " + e.toString(), e);
			}
    	}
    	
    	if (jsonObject != null) {
			try {
				for (SequenceListener listener : m_listeners) {
					listener.onSequenceDownloaded(m_jsonObject);
				}
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error in parseSequence: " + e.toString(), e);
			}
    	}
    }
	
    public JSONObject getJSONObject() {
    	// Null until parseSequence() first stores a sequence, and again right after reload().
    	return m_jsonObject;
    }
    
	public void setStorageBucket(String storageBucket) {
		m_storageBucket = storageBucket;
	}
	
}
