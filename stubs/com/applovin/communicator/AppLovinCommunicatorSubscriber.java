// Stand-in for the AppLovin communicator: receives messages of the topics it subscribed to.
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();
    void onMessageReceived(AppLovinCommunicatorMessage message);
}
