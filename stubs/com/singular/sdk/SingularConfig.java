// Stand-in for Singular's SDK configuration: keeps the keys and the custom user id.
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    final String secret;
    String customUserId;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        return this;
    }
}
