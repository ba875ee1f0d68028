// Stand-in for the IronSource SDK initialization listener (members the project overrides only).
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
