/*
 * Watches connectivity broadcasts while at least one activity is started, and notifies listeners
 * whenever a Wi-Fi or mobile connection is reported. onActivityStart() and onActivityStop() count
 * started activities. The first start registers ConnectivityActionReceiver on that activity, and
 * the stop that brings the count to zero unregisters it from the same activity. Each broadcast
 * runs updateConnectivityStatus(), which updates m_isConnected and calls the listeners.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NetworkMonitor extends Worker {
	
	private static final String TAG = "NetworkMonitor";
    
    private static NetworkMonitor m_singleton = null;
    
    public static NetworkMonitor getInstance() {
        if (m_singleton == null) {
        	m_singleton = new NetworkMonitor();
        }
        return m_singleton;
    }
	
    /**
     * Only added to; the sequence and cross-promo clients each add one per onActivityCreate()
     * call.
     */
    private final List<NetworkListener> m_listeners = new ArrayList<NetworkListener>();
    /**
     * Activity the receiver was registered on; it is kept so unregistering uses the same one even
     * after other activities start.
     */
    private Activity m_activity;
    private ConnectivityActionReceiver m_receiver;
    /**
     * Started-activity count; it stays balanced only if each onActivityStart() is paired with an
     * onActivityStop().
     */
    private int m_nNumActivities;
    /**
     * Status from the last broadcast handled; false before any broadcast arrives.
     */
    private boolean m_isConnected;
    private JSONObject m_jsonObject;
    
    private NetworkMonitor() {
    }
    
    public void addListener(NetworkListener listener) {
    	m_listeners.add(listener);
    }
    
	public interface NetworkListener {
        void onNetworkConnected();
    }
    
    @Override
    public void onActivityStart(final Activity activity) {
    	// note m_activity is used until last m_nNumActivities "unregisters" receiver
    	if (m_nNumActivities == 0 && m_receiver == null) {
    		m_activity = activity;
    		
    		m_receiver = new ConnectivityActionReceiver();
    		try {
    			m_activity.registerReceiver(m_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    		} catch (Throwable e) {
    			Log.e(TAG, "error registering receiver: " + e.toString(), e);
    		}
    	}
    	// Counted even when registration failed. Example: two activities start (count 2), one
    	// stops (count 1, receiver kept), then the other stops (count 0, receiver removed).
    	m_nNumActivities++;
    }
    
    @Override
	public void onActivityStop(Activity activity) {
    	// Keeps the count from going below zero when a stop arrives without a matching start.
    	if (m_nNumActivities > 0) {
	    	m_nNumActivities--;
	    	if (m_nNumActivities <= 0) {
	    		if (m_receiver != null && m_activity != null) {
	        		try {
	    				m_activity.unregisterReceiver(m_receiver);
	    			} catch (Throwable e) {
	    				Log.e(TAG, "error unregistering receiver: " + e.toString(), e);
	    			}
	    			m_receiver = null;
	    			m_activity = null;
	    		}
	    	}
    	}
	}

    /**
     * Updates the connectivity status whenever the connectivity changes.
     */
    class ConnectivityActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	updateConnectivityStatus(context);
        }
    }
    
    private void updateConnectivityStatus(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // Only Wi-Fi and mobile count as connected; any other type, a null active network or
            // an exception leaves isConnected false.
            if ((netInfo != null) && netInfo.isConnected() && ((netInfo.getType() == ConnectivityManager.TYPE_WIFI) || (netInfo.getType() == ConnectivityManager.TYPE_MOBILE))) {
            	isConnected = true;
            }
        } catch (Throwable e) {
        	Log.e(TAG, "error in updateConnectivityStatus: " + e.toString(), e);
        }

        // Listeners are called on every connected broadcast, not only on the change from
        // disconnected, so repeated broadcasts each trigger them.
        if (isConnected) {
        	// connected, notify listeners so they can check for updates
        	if (!m_isConnected) {
        		m_isConnected = true;
            	Log.d(TAG, "network is now connected");
        	}
        	
        	try { 
				for (NetworkListener l : m_listeners) {
					l.onNetworkConnected();
				} 
        	} catch (Throwable e) { 
        		Log.e(TAG, "error in updateConnectivityStatus: " + e.toString(), e); 
    		}
        } else {
        	if (m_isConnected) {
	        	// something changed, mark that we are now disconnected just for tracking
	        	m_isConnected = false;
	        	Log.d(TAG, "network is now disconnected");
        	}
        }
    }
    
    public boolean isNetworkConnected() {
    	// Stays false until a registered receiver has delivered at least one broadcast.
    	return m_isConnected;
    }
}
