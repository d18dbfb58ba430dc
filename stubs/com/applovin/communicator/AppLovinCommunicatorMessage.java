// Stand-in for the AppLovin communicator: a topic and its data.
package com.applovin.communicator;

import android.os.Bundle;

public class AppLovinCommunicatorMessage {
    private final Bundle m_data;
    private final String m_topic;

    public AppLovinCommunicatorMessage(Bundle data, String topic) {
        m_data = data;
        m_topic = topic;
    }

    public Bundle getMessageData() {
        return m_data;
    }

    public String getTopic() {
        return m_topic;
    }
}
