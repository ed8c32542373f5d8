/*
 * Stand-in for the object storage SDK's builder of the second client.
 */
package com.volcengine.tos;

public class TOSV2ClientBuilder {
    /**
     * Region, access key and security token (may be null or empty) play no part in a local folder.
     * @param endpoint a file: URI or a path of the local folder that holds the buckets
     */
    public TOSV2 build(String region, String endpoint, String accessKey, String secretKey, String securityToken) {
        return new TOSV2(new LocalStore(endpoint), secretKey);
    }
}
