// Stand-in for the InMobi request status (members the project calls).
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode {
        NO_ERROR, NO_FILL, REQUEST_INVALID, MISSING_REQUIRED_DEPENDENCIES, MONETIZATION_DISABLED,
        CONFIGURATION_ERROR, NETWORK_UNREACHABLE, REQUEST_TIMED_OUT, LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
        GET_SIGNALS_CALLED_WHILE_LOADING, REPETITIVE_LOAD, EARLY_REFRESH_REQUEST
    }

    private final StatusCode code;

    public InMobiAdRequestStatus(StatusCode code) {
        this.code = code;
    }

    public StatusCode getStatusCode() {
        return code;
    }

    public String getMessage() {
        // Returns the code's name as the message; InMobi returns descriptive text.
        return code.name();
    }
}
