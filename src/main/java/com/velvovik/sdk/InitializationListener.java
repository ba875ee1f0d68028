package com.velvovik.sdk;

/**
 * This interface should be implemented to listen for the SDK initialization.
 */
@FunctionalInterface
public interface InitializationListener {

    /**
     * Callback when the SDK is initialized.
     *
     * @param config the initial configuration.
     */
    void onCASInitialized(InitialConfiguration config);
}
