// Stand-in for the Chartboost SDK CCPA consent (members called by the project only).
package com.chartboost.sdk.privacy.model;

public class CCPA {
    public enum CCPA_CONSENT { OPT_OUT_SALE, OPT_IN_SALE }

    public CCPA(CCPA_CONSENT consent) {
    }
}
