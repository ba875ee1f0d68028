/*
 * Plain holder for one adapter's name and its version, SDK and config check results.
 */
package app.integration

internal data class IPAdaptersItem(
    val name: String = "",
    var version: IntegrationStep = IntegrationStep(),
    var sdk: IntegrationStep = IntegrationStep(),
    var config: IntegrationStep = IntegrationStep()
)
