/*
 * Drives the update screen under Robolectric against a local stub server that offers version
 * 0.2.0. One test downloads the release and expects an install intent for the APK. The other walks
 * through a cancel, a tampered download, a missing install permission and finally a release equal
 * to the current version.
 */
package com.belvetec.ang

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.ui.checkupdate.CheckUpdateActivity
import com.belvetec.ang.ui.checkupdate.CheckUpdateViewModel
import com.belvetec.ang.ui.checkupdate.UpdateStage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CheckUpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<CheckUpdateActivity>()
    /**
     * Looks the view model up from the current activity on every use, so it is the same instance
     * the screen renders from.
     */
    private val vm get() = ViewModelProvider(rule.activity)[CheckUpdateViewModel::class.java]

    /**
     * Starting the stub in init runs before the rule launches the activity, which checks for
     * updates without any tap.
     */
    init {
        StubServer.start()
    }

    private fun waitFor(stage: UpdateStage) = rule.waitUntil(20_000) {
        // Robolectric queues main-looper work, so each poll idles the looper to let state changes
        // and posted callbacks run.
        shadowOf(Looper.getMainLooper()).idle()
        vm.state.value.stage == stage
    }

    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 20_000)

    @Test
    fun newerReleaseDownloadsAndGoesToInstaller() {
        // Allowing installs makes the Ready stage start the installer rather than the settings
        // screen.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        see("Доступна новая версия: 0.2.0")
        rule.onNodeWithText("Скачать обновление").performClick()
        waitFor(UpdateStage.Ready)
        see("Файл загружен и проверен")
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(install.action, install.type))
        assertEquals("stub APK of 0.2.0", vm.state.value.file!!.readText())
    }

    @Test
    fun failuresAndCancelAreReported() {
        waitFor(UpdateStage.Available)
        vm.download()
        // Cancelling right after starting must return the stage to Available.
        vm.cancelDownload()
        assertEquals(UpdateStage.Available, vm.state.value.stage)
        // A tampered APK fails verification, so the stage becomes Failed instead of Ready.
        StubServer.tamperApk = true
        rule.onNodeWithText("Скачать обновление").performClick()
        waitFor(UpdateStage.Failed)
        see("Не удалось обновить приложение")
        StubServer.tamperApk = false
        // Without install permission the download still reaches Ready, but the screen sends the
        // user to the unknown-sources settings.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(false)
        vm.download()
        waitFor(UpdateStage.Ready)
        see("Разрешите установку из этого источника и повторите")
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(rule.activity).nextStartedActivity.action)
        // Serving the current version makes the next check report Latest.
        StubServer.releaseVersion = "0.1.16"
        rule.onNodeWithText("Проверить снова").performClick()
        waitFor(UpdateStage.Latest)
        see("У вас последняя версия")
    }
}
