// Stand-in for the Kidoz SDK initialization listener (members the project overrides only).
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
