/*
 * Carries server settings that LMEngineImpl.joinRoom passes to native code after requiring a
 * non-null token. The fields are package-private, so Java code outside this package cannot read
 * them. The only constructor assigns every field, which means the defaults written here are always
 * overwritten, including by null.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class LMServerConfig {
    /**
     * If a caller passes null for accountId, the field becomes null, not the empty string shown
     * here. The other string fields behave the same way.
     */
    int[] inner_ports = null;
    String token = null;
    String accountId = "";
    String productId = "";
    String businessId = "";
    String abLabel = "";
    String appId = "";
    String deviceId = "";
    String podId = null;
    LMRoom[] rooms = null;
    String idc = "";
    int pendToleranceMs = 0;
    String ip = null;
    int[] ports = null;
    int maxConnectionCount = 0;

    public LMServerConfig(int[] inner_ports,
                          String token,
                          String accountId,
                          String productId,
                          String businessId,
                          String appId,
                          String deviceId,
                          String podId,
                          LMRoom[] rooms,
                          String idc,
                          int pendToleranceMs,
                          String openApiIp,
                          int[] openApiPort,
                          String lineupStrategy,
                          int maxConnectionCount) {
        this.inner_ports = inner_ports;
        this.token = token;
        this.accountId = accountId;
        this.productId = productId;
        this.businessId = businessId;
        this.appId = appId;
        this.deviceId = deviceId;
        this.podId = podId;
        this.rooms = rooms;
        this.idc = idc;
        this.pendToleranceMs = pendToleranceMs;
        // Three parameters are stored under different field names: openApiIp goes into ip,
        // openApiPort into ports, and lineupStrategy into abLabel.
        this.ip = openApiIp;
        this.ports = openApiPort;
        this.abLabel = lineupStrategy;
        this.maxConnectionCount = maxConnectionCount;
    }
}
