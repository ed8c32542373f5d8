/*
 * Stand-in for the object storage SDK's client options: each option sets one thing on a new TOSClient.
 */
package com.volcengine.tos;

import com.volcengine.tos.auth.StaticCredentials;

public interface ClientOptions {
    void apply(TOSClient client);

    static ClientOptions withRegion(String region) {
        return client -> client.region = region;
    }

    static ClientOptions withCredentials(StaticCredentials credentials) {
        return client -> client.credentials = credentials;
    }
}
