/*
 * Checks that a bannerRefreshInterval of 45, applied through applyRemoteSettings with a default
 * CasSettings, comes back on a fresh AdsSettingsImpl that applies the same settings in the same
 * application context.
 */
package session

import ads.integration.CasSettings
import com.velvovik.internal.impl.AdsSettingsImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsSettingsRestoreTest {

    @Test
    fun savedBannerRefreshIsRestored() {
        val context = RuntimeEnvironment.getApplication()
        AdsSettingsImpl().apply { bannerRefreshInterval = 45 }.applyRemoteSettings(context, CasSettings())

        val restored = AdsSettingsImpl()
        restored.applyRemoteSettings(context, CasSettings())
        assertEquals(45, restored.bannerRefreshInterval)
    }
}
