// Stand-in for the AppLovin communicator: in-process topics; the MAX ad stand-ins publish
// "max_revenue_events" here. Messages reach subscribers later on the main thread.
package com.applovin.communicator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinCommunicator {
    private static AppLovinCommunicator s_instance;

    private final Map<String, List<AppLovinCommunicatorSubscriber>> m_subscribers = new HashMap<>();

    public static synchronized AppLovinCommunicator getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new AppLovinCommunicator();
        }
        return s_instance;
    }

    public synchronized void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        if (!m_subscribers.containsKey(topic)) {
            m_subscribers.put(topic, new ArrayList<AppLovinCommunicatorSubscriber>());
        }
        if (!m_subscribers.get(topic).contains(subscriber)) {
            m_subscribers.get(topic).add(subscriber);
        }
    }

    public synchronized void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        if (m_subscribers.containsKey(topic)) {
            m_subscribers.get(topic).remove(subscriber);
        }
    }

    /** Used by the stand-in SDK itself to deliver a message to the topic's subscribers. */
    public synchronized void publish(final AppLovinCommunicatorMessage message) {
        if (!m_subscribers.containsKey(message.getTopic())) {
            return;
        }
        for (final AppLovinCommunicatorSubscriber subscriber : new ArrayList<>(m_subscribers.get(message.getTopic()))) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    subscriber.onMessageReceived(message);
                }
            });
        }
    }
}
