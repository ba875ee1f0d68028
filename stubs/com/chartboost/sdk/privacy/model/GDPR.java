// Stand-in for the Chartboost SDK GDPR consent (members called by the project only).
package com.chartboost.sdk.privacy.model;

public class GDPR {
    public enum GDPR_CONSENT { BEHAVIORAL, NON_BEHAVIORAL }

    public GDPR(GDPR_CONSENT consent) {
    }
}
