/*
 * Status marks for integration steps, covering check results and config outcomes.
 */
package app.integration

internal enum class IntegrationState {
    NONE, DONE, ERROR, WARNING, LOADING, NO_CONFIG, CONFIG, INVALID_CONFIG, PAUSED
}
