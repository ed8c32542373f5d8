package com.volcengine.tos.auth;

/**
 * Stand-in for the object storage SDK's fixed credentials: access key, secret key and an optional
 * security token of temporary credentials.
 */
public class StaticCredentials {
    private final String accessKey;
    private final String secretKey;
    private String securityToken;

    public StaticCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public StaticCredentials withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
