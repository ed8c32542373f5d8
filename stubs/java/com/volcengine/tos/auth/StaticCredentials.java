/*
 * Stand-in for the object storage SDK's fixed credentials: access key, secret key and an optional
 * security token of temporary credentials. A local folder needs no signing in, so only the access key is
 * kept, for the client's log.
 */
package com.volcengine.tos.auth;

public class StaticCredentials {
    private final String accessKey;

    public StaticCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
    }

    public StaticCredentials withSecurityToken(String securityToken) {
        return this;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
