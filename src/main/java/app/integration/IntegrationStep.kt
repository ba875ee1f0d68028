/*
 * One report row: displayed state text, explanatory message and mark, with LOADING as the default
 * mark.
 */
package app.integration

internal data class IntegrationStep(
    var state: String = "",
    var message: String = "",
    var mark: IntegrationState = IntegrationState.LOADING
) {
    override fun toString() =
        "IntegrationStep(state=$state, message=$message, mark=$mark)"
}
