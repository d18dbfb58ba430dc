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

public class CrossPromoClient extends Worker {
	
    private static final String TAG = "CrossPromoClient";
    
    private static CrossPromoClient m_singleton = null;
    
    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static CrossPromoClient getInstance() {
        if (m_singleton == null) {
        	m_singleton = new CrossPromoClient();
        }
        return m_singleton;
    }
	
    /**
     * Only added to, never removed; each callback loop in parseCrossPromoFeed() walks this list in
     * insertion order.
     */
    private final List<CrossPromoListener> m_listeners = new ArrayList<CrossPromoListener>();
    /**
     * Activity passed to the download() call that started the current fetch; parseCrossPromoFeed()
     * uses it to open shared preferences.
     */
    private Activity m_activity;
    /**
     * True from the moment download() starts a fetch until parseCrossPromoFeed() settles it; while
     * true, further download() calls do nothing.
     */
    private boolean m_isDownloadingFeed;
    /**
     * Last accepted feed; while non-null, download() does nothing, so a fresh fetch needs reload()
     * to clear it first.
     */
    private JSONObject m_jsonObject;
    private String m_storageBucket;
    
    private CrossPromoClient() {
    }
    
    public void addListener(CrossPromoListener listener) {
    	m_listeners.add(listener);
    }
    
	public interface CrossPromoListener {
        void onCrossPromoServerSuccess();
        void onCrossPromoServerError(String reason);
        void onCrossPromoFeedDownloaded(JSONObject jsonObject);
    }
    
    /**
     * Subscribes once per call, so each created activity adds another network listener; every
     * connection event calls download() once per subscription, and download()'s guard lets at most
     * one of those start a fetch.
     */
    @Override
    public void onActivityCreate(final Activity activity) {
    	NetworkMonitor.getInstance().addListener(
    			new NetworkMonitor.NetworkListener() {
			public void onNetworkConnected() {
				// network just connected, check for updated feed
        		download(activity);
			}
		});
    }
    
	/**
	 * Clears the held feed under the same lock download() takes; if a fetch is already running,
	 * nothing new starts, and that fetch's result is stored because m_jsonObject is now null.
	 */
	public void reload(Activity activity) {
		synchronized (this) {
			m_jsonObject = null;
			download(activity);
		}
	}
	
    /**
     * Starts a fetch only when no feed is held and none is running. Every failure before the HTTP
     * read goes straight to parseCrossPromoFeed() with a null feed: a null bucket that makes the
     * path build throw, a failed lookup, or a null URL. That call clears the flag and may load the
     * cached feed.
     */
    @SuppressWarnings("deprecation")
	private void download(final Activity activity) {
    	synchronized (this) {
	    	if (m_jsonObject == null && !m_isDownloadingFeed) {
    			m_activity = activity;		// synchronize guarantees m_activity set before calling onFailure/parseCrossPromoFeed()
    			
	    		m_isDownloadingFeed = true;
	    		
	    		try {
	    			FirebaseStorage storage = FirebaseStorage.getInstance();

	    			final String storagePath = "gs://%bucket%/crosspromo/android/crosspromo.json".replace("%bucket%", m_storageBucket);
	    	        storage.getReferenceFromUrl(storagePath).
	    	        	getDownloadUrl().
	    				addOnSuccessListener(new OnSuccessListener<Uri>() {
							@Override
	    		    	    public void onSuccess(Uri uri) {
	    		    			if (uri != null) {
	    		    				// THREAD_POOL_EXECUTOR runs the task in parallel with other
	    		    				// AsyncTasks instead of queuing it behind them on the default
	    		    				// serial executor.
	    		    				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri.toString());
	    		    			} else {
	    		    				Log.d(TAG, "error, got null Firebase storage uri for: " + storagePath);
	    		            		parseCrossPromoFeed(null, "firebaseFailure");
	    		            	}
	    		    	    }
	    		    	}).
	    				addOnFailureListener(new OnFailureListener() {
	    		    	    public void onFailure(Exception exception) {
	    		    			Log.d(TAG, "error getting Firebase storage url for: " + storagePath + ": " + exception.toString());
	    		            	parseCrossPromoFeed(null, "firebaseFailure");
	    		    	    }
	    		    	});
	    		} catch (Throwable e) {
	    			com.dorrelio.admanager.utils.Log.e(TAG, "error getting Firebase storage url: " + e.toString());
	            	parseCrossPromoFeed(null, "firebaseException");
	    		}
	    	}
    	}
    }

    /**
     * Reads the resolved URL on a background thread and hands the body, or null on any error, to
     * parseCrossPromoFeed() back on the main thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
    	 
        @Override
        protected String doInBackground(String... urls) {
        	try {
        		final String url = urls[0];
        		
        		com.dorrelio.admanager.utils.Log.d(TAG, "download cross-promo feed");

        		URL feedUrl = new URL(url);
	    	    URLConnection ucon = feedUrl.openConnection(); 

		    	ucon.setUseCaches(false);
		    	// Both connecting and reading are limited to 15000 ms; a timeout throws, is caught
		    	// below and yields a null result.
		    	ucon.setConnectTimeout(15000);
		    	ucon.setReadTimeout(15000);
		    	
		    	ucon.connect();

		    	InputStream is = ucon.getInputStream();
		    	BufferedInputStream bis = new BufferedInputStream(is);

		    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		    	byte buffer[] = new byte[4096];
	    	    int nRead;
		    	// Accumulates the whole body in memory, 4096 bytes at a time.
		    	while ((nRead = is.read(buffer)) > 0) {
		    		outStream.write(buffer, 0, nRead);
		    	}
		    	is.close();
		    	
		    	return outStream.toString("UTF-8");
        	} catch (Throwable e) {
        		com.dorrelio.admanager.utils.Log.e(TAG, "error downloading cross-promo feed: " + e.toString());
    		}
        	return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	// A null result means the download failed and is reported with status
        	// downloadRemoteJSON.
        	parseCrossPromoFeed(result, "downloadRemoteJSON");
        }
    }
    
	/**
	 * Settles one fetch attempt and must run after download() has set m_activity. Success
	 * callbacks fire only when new text parsed; otherwise listeners get errorStatus. The feed
	 * callback fires only when this call stored a feed into m_jsonObject.
	 */
	private void parseCrossPromoFeed(String feed, String errorStatus) {
    	JSONObject jsonObject = null;
    	
    	boolean isFeedDownloaded = false;
    	
    	SharedPreferences prefs = m_activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
		if (feed != null) {
			try {
		        jsonObject = new JSONObject(feed);
				// Text is cached under key crosspromo only after it parsed; commit() writes
				// synchronously.
				prefs.edit().putString("crosspromo", feed).commit();
				com.dorrelio.admanager.utils.Log.d(TAG, "cross-promo feed downloaded");
				isFeedDownloaded = true;
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error parsing cross-promo feed as json: " + e.toString(), e);
				jsonObject = null;			// set to null in case is partially set
			}
		}
		
		// Reached both when nothing arrived and when new text failed to parse; if the cached text
		// also fails, the reported status becomes parseRemoteJSON.
		if (jsonObject == null && prefs.contains("crosspromo")) {
			feed = prefs.getString("crosspromo", null);
			try {
				jsonObject = new JSONObject(feed);
				com.dorrelio.admanager.utils.Log.d(TAG, "loaded last known good cross-promo feed");
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error parsing cross-promo feed as json: " + e.toString(), e);
				errorStatus = "parseRemoteJSON";
				jsonObject = null;			// set to null in case is partially set
			}
		}
		
		// The flag is cleared whatever the outcome so the next download() can start; if
		// m_jsonObject was already set, it is kept and this result is dropped.
		if (jsonObject != null) {
			synchronized (this) {
				m_isDownloadingFeed = false;	// note set to true in download() before calling this
				
				if (m_jsonObject == null) {
					m_jsonObject = jsonObject;
				} else {
					jsonObject = null;			// not updating m_jsonObject so clear jsonObject to skip onCrossPromoFeedDownloaded()
				}
			}
		} else {					// did not download or find previous cross promo feed
			synchronized (this) {
				m_isDownloadingFeed = false;	// note set to true in download() before calling this
			}
		}
		
		// Example: a failed download with a cached feed calls
		// onCrossPromoServerError("downloadRemoteJSON"), then onCrossPromoFeedDownloaded with the
		// cached object.
		if (isFeedDownloaded) {
			try {
		    	for (CrossPromoListener listener : m_listeners) {
		    		listener.onCrossPromoServerSuccess();
		    	}
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error in parseCrossPromoFeed: " + e.toString(), e);
			}
    	} else {
			try {
		    	for (CrossPromoListener listener : m_listeners) {
		    		listener.onCrossPromoServerError(errorStatus);
		    	}
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error in parseCrossPromoFeed: " + e.toString(), e);
			}
    	}
    	
    	if (jsonObject != null) {
			try {
		    	for (CrossPromoListener listener : m_listeners) {
		    		// m_jsonObject here is the object just stored above, since the local is
		    		// non-null only when it was stored.
		    		listener.onCrossPromoFeedDownloaded(m_jsonObject);
		    	}
			} catch (Throwable e) {
				com.dorrelio.admanager.utils.Log.e(TAG, "error in parseCrossPromoFeed: " + e.toString(), e);
			}
    	}
    }
    
    /**
     * Get's JsonObject Data
     * @return	jsonObject- Data For CrossPromo Feed
     */
    public JSONObject getJSONObject() {
    	// Null until a feed is accepted, and again right after reload().
    	return m_jsonObject;
    }
    
	public void setStorageBucket(String storageBucket) {
		m_storageBucket = storageBucket;
	}
	
}
