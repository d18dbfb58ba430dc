/*
 * onCreate reads the feed once from ProviderManager into two parallel lists: the names shown by
 * the adapter and the links used on taps, so row i opens m_links.get(i). The list view is built in
 * code without a layout resource. onDestroy sends the close result once and then drops the
 * listener.
 */
package com.dorrelio.admanager.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cross-promo wall: lists the "apps" of the cross-promo feed by "name" and opens an app's
 * "url" (its store page) when tapped. The "orientation" extra is 1 for portrait and 0 for
 * landscape. The "listener" ResultReceiver gets a result when the wall closes.
 */
public class CrossPromoActivity extends Activity {
    private static final String TAG = "CrossPromoActivity";

    /**
     * Filled in the same loop as the names, one entry per app, which keeps click positions aligned
     * with rows.
     */
    private final List<String> m_links = new ArrayList<>();
    private ResultReceiver m_listener;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 1, so an intent without the extra gets portrait; any value other than 1, not
        // just 0, gives landscape.
        int orientation = getIntent().getIntExtra("orientation", 1);
        setRequestedOrientation(orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Null when the caller passes no listener; onDestroy checks for that.
        m_listener = getIntent().getParcelableExtra("listener");

        List<String> names = new ArrayList<>();
        try {
            JSONObject feed = ProviderManager.getInstance().getCrossPromoFeed();
            // No feed, or no "apps" array, leaves both lists empty and shows an empty list.
            JSONArray apps = (feed == null) ? null : feed.optJSONArray("apps");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                // getJSONObject, which throws for an entry that is not an object, runs before both
                // adds, so a bad entry ends the loop with the two lists still the same length.
                JSONObject app = apps.getJSONObject(i);
                names.add(app.optString("name"));
                m_links.add(app.optString("url"));
            }
        } catch (Throwable e) {
            Log.e(TAG, "error reading cross-promo feed: " + e.toString(), e);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openStorePage(m_links.get(position));
            }
        });
        setContentView(listView);
    }

    private void openStorePage(String link) {
        try {
            // ACTION_VIEW lets the system choose the app for the link; if none handles it, the
            // exception is logged and the wall stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Throwable e) {
            Log.e(TAG, "error opening store page " + link + ": " + e.toString(), e);
        }
    }

    @Override
    protected void onDestroy() {
        // A rotation also destroys the wall; only a wall that is finishing has closed.
        if (isFinishing() && m_listener != null) {
            try {
                m_listener.send(RESULT_OK, null);
            } catch (Throwable e) {
                Log.e(TAG, "error sending wall closed: " + e.toString(), e);
            }
            m_listener = null;
        }
        super.onDestroy();
    }
}
