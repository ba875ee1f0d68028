// Stand-in for the IronSource ad info (members called by the project only).
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String instanceId;

    public AdInfo(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAuctionId() {
        // Same as the instance id here; IronSource gives a separate auction id.
        return instanceId;
    }
}
