// Stand-in for the Chartboost SDK mediation info (members called by the project only).
package com.chartboost.sdk;

public class Mediation {
    public Mediation(String name, String version, String adapterVersion) {
    }
}
