/*
 * Plain holder for a session token's expiry, the ICE passwords for both sides, two message keys
 * and client identification strings, filled by assigning its public fields directly.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class Token {
    public int expireAt;

    public String serverIcePwd;
    public String clientIcePwd;
    public byte[] msgKey256;
    public byte[] msgKey;
    public String sdkVersion;
    public String os;
    public String appID;
}
