/*
 * Represents a network adapter that was not found. It starts in state 3 with the error "Not found"
 * and returns "Invalid" for verification and version. getRequiredVersion and initMain throw
 * NotImplementedError, and prepareSettings does nothing.
 */
package ads.integration

import com.velvovik.sdk.mediation.MediationAdapter
import com.velvovik.sdk.mediation.MediationInfo

class InvalidMediationAdapter(net: String) : MediationAdapter(net) {

    init {
        state = 3
        errorMessage = "Not found"
    }

    override fun getVerifyError(): String {
        return "Invalid"
    }

    override fun getRequiredVersion(): String {
        throw NotImplementedError("Invalid adapter")
    }

    override fun getVersionAndVerify() = "Invalid"

    override fun initMain() {
        throw NotImplementedError("Invalid adapter")
    }

    override fun prepareSettings(info: MediationInfo) = Unit
}
