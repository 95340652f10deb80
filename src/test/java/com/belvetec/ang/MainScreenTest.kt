/*
 * Exercises the main screen end to end under Robolectric with the stub server. It covers consent,
 * activation links and subscription URLs, group and server selection, subscription updates,
 * clipboard import and export, connecting, ping, outgoing links and diagnostics. Helpers poll the
 * semantics tree, scroll the lazy list and idle the main looper, because screen work and network
 * replies land asynchronously. The view model is fetched from the live activity, so assertions
 * read the same state the UI draws.
 */
package com.belvetec.ang

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SkikiLinks
import com.belvetec.ang.service.SkikiServiceManager
import com.belvetec.ang.service.SkikiVpnService
import com.belvetec.ang.ui.RoutingActivity
import com.belvetec.ang.ui.SubscriptionsActivity
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.ui.main.MainViewModel
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import proxycore.ProxyCore
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /**
     * Activation link prefix: a 43-character code appended to it is accepted, while the short code
     * is rejected.
     */
    private val code = "https://acme.example/acme/connect#code="

    init {
        // Started before the rule launches MainActivity, whose startup update check and launch
        // report go to the stub.
        StubServer.start()
    }

    /** Waits until [text] shows, scrolling the list to it, since the list composes only what is on screen. */
    private fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))

    /**
     * Polls up to 100 times at 200 ms, about 20 s. The scroll is wrapped in runCatching because it
     * throws when no scrollable node exists or the target is not in it.
     */
    private fun see(node: SemanticsMatcher) {
        repeat(100) {
            runCatching { rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(node) }
            if (rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(200)
        }
        throw AssertionError("Not shown: ${node.description}")
    }

    private fun click(text: String) {
        see(text)
        rule.onNodeWithText(text).performClick()
    }

    private fun accept() = click("Принять и продолжить")

    /**
     * Pastes the link into the Subscription tab's only text field and waits for skikiBusy to clear
     * so the result is on screen. It then returns to the Connection tab.
     */
    private fun import(link: String) {
        click("Подписка")
        rule.onNode(hasSetTextAction()).performTextReplacement(link)
        click("Добавить")
        rule.waitUntil(20_000) { !vm.uiState.value.skikiBusy }
        click("Подключение")
    }

    private fun measure(row: String) {
        // Every row has a Ping button, so the matcher picks the one whose ancestor shows the row's
        // name.
        val button = hasText("Пинг") and hasAnyAncestor(hasText(row))
        see(button)
        rule.onNode(button).performClick()
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        // Each poll idles the main looper so that queued UI and state updates run before the
        // condition is read.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @Test
    fun consentStartsTabsPromotionUpdateAndReport() {
        // Before consent, the tabs are not composed at all.
        assertTrue(rule.onAllNodes(hasText("Подключение")).fetchSemanticsNodes().isEmpty())
        accept()
        see("Подключение")
        see("Доступна новая версия: 0.2.0")
        // Exactly one launch report is expected, and it carries the app version.
        waitFor { StubServer.launches.size == 1 }
        assertEquals("0.1.16", StubServer.launches[0]["version"].asString)
        see("Семейный тариф")
        click("Далее 1/2")
        see("Далее 2/2")
        // Advancing the test clock by 5.5 s lets the promotion carousel turn from page 2 back to
        // page 1 without a tap.
        rule.mainClock.advanceTimeBy(5_500)
        see("Далее 1/2")
        click("Семейный тариф")
        assertEquals("https://acme.example/web/family", shadowOf(rule.activity).nextStartedActivity.dataString)
        click("Подробнее о версии")
        assertEquals("com.belvetec.ang.ui.checkupdate.CheckUpdateActivity", shadowOf(rule.activity).nextStartedActivity.component?.className)
    }

    @Test
    fun declineClosesTheApp() {
        click("Не принимаю и закрыть")
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun activationLinkImportsServersOnceThenErrorsShow() {
        accept()
        import(code + "A".repeat(43))
        see("Германия")
        // Importing selects a server from the new group, so the selected group equals the selected
        // profile's subscription.
        assertEquals(vm.uiState.value.selectedGroupId, MmkvManager.decodeServerConfig(vm.uiState.value.selectedGuid!!)!!.subscriptionId)
        click("Германия")
        waitFor { MmkvManager.decodeServerConfig(vm.uiState.value.selectedGuid!!)!!.remarks == "Германия" }
        import(code + "A".repeat(43))
        see("Код активации уже использован или истёк")
        import(code + "short")
        see("Недействительная ссылка")
        import("hello")
        see("Недействительная ссылка")
        import("https://acme.example/api/sub/empty")
        see("Подписка не содержит серверов")
        // Two devices fit the trial subscription; a third gets the limit message.
        repeat(2) {
            // Clears the stored installation id before each import, so the trial import is sent as
            // a new installation each time.
            MmkvManager.encodeSettings("skiki_installation_id", null)
            import("https://acme.example/api/sub/trial")
        }
        see("Достигнут лимит устройств для подписки")
    }

    @Test
    fun groupsSelectAndSubscriptionsUpdate() {
        accept()
        import(code + "A".repeat(43))
        import(code + "B".repeat(43))
        see("Финляндия")
        val groups = vm.uiState.value.groups
        assertEquals(2, groups.size)
        // The trial group is the one left unselected after the second import, and its header index
        // matches its place in groups.
        val trial = groups.first { it.id != vm.uiState.value.selectedGroupId }
        rule.onAllNodes(hasText("Skiki VPN"))[groups.indexOf(trial)].performClick()
        click("Германия")
        assertEquals(trial.id, vm.uiState.value.selectedGroupId)
        click("Обновить подписку")
        // Waits for the update toast to mention 3 for the selected group; the single-subscription
        // update below expects 2.
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("3") == true }
        // The Subscriptions screen updates one subscription; back on the main screen, the new profiles show.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ActivityScenario.launch(SubscriptionsActivity::class.java).use { screen ->
            screen.onActivity { ViewModelProvider(it)[MainViewModel::class.java].onAction(MainAction.UpdateSubscription(trial.id)) }
            waitFor { ShadowToast.getTextOfLatestToast()?.contains("2") == true }
        }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The selection survives the update by name, and the group list is unchanged.
        assertEquals("Германия", MmkvManager.decodeSelectServerConfig()?.remarks)
        assertEquals(MmkvManager.getSelectServer(), vm.uiState.value.selectedGuid)
        assertEquals(groups, vm.uiState.value.groups)
        ShadowToast.reset()
        // An unknown subscription id ends loading without showing any toast.
        vm.onAction(MainAction.UpdateSubscription("unknown"))
        rule.waitUntil(5_000) { !vm.isLoading.value }
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareLinksConnectMeasureAndExport() {
        accept()
        click("Подключить")
        see("Добавить сервер или подписку")
        // Port 0 picks a free port. The open socket accepts connections, while the second port is
        // freed so nothing listens on it.
        val open = ServerSocket(0)
        val closed = ServerSocket(0).apply { close() }.localPort
        val links = "trojan://pw@127.0.0.1:${open.localPort}?sni=a.example#Open\nvless://u@127.0.0.1:$closed?security=tls#Closed"
        (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", links))
        click("Вставить из буфера обмена")
        click("Подключение")
        click("Open")
        // Started in VPN mode, the VPN service is stopped even after the mode is switched off.
        SkikiServiceManager.start(rule.activity)
        MmkvManager.encodeSettings(SkikiServiceManager.KEY_VPN_MODE, false)
        SkikiServiceManager.stop(rule.activity)
        // The first started service comes from start and is skipped; the second, from stop, must
        // carry ACTION_STOP.
        assertEquals(SkikiVpnService.ACTION_STOP, shadowOf(rule.activity).run { nextStartedService; nextStartedService.action })
        click("Подключить")
        see("Подключено")
        // The running config must point at the open socket's port taken from the Open link.
        assertTrue(ProxyCore.config!!.contains("\"port\":${open.localPort}"))
        click("Отключить")
        see("Не подключено")
        assertFalse(ProxyCore.isRunning)
        measure("Open")
        see(" ms", substring = true)
        measure("Closed")
        // The closed port yields the no-answer text instead of a time.
        see("нет ответа")
        open.close()
        vm.onAction(MainAction.ExportAll)
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Export must rebuild both links exactly, joined by a newline in import order.
        assertEquals(links, clip)
    }

    @Test
    fun sectionButtonsAndLinksOpen() {
        accept()
        click("Подписка")
        click("Сканировать QR-код")
        // The QR button opens the cabinet link rather than a scanner.
        assertEquals(SkikiLinks.CABINET, shadowOf(rule.activity).nextStartedActivity.dataString)
        click("⋮")
        click("Удаление аккаунта или данных")
        assertEquals("https://vpn-app.example/delete-account", shadowOf(rule.activity).nextStartedActivity.dataString)
        click("Маршрутизация")
        // Launches the routing screen from the intent that the menu item started.
        ActivityScenario.launch<RoutingActivity>(shadowOf(rule.activity).nextStartedActivity).use {
            click("Локальные адреса в обход прокси")
            // The LAN bypass defaults to on, so a single tap stores false.
            assertFalse(MmkvManager.decodeSettingsBool(SkikiServiceManager.KEY_BYPASS_LAN, true))
        }
    }

    @Test
    fun diagnosticsSendAfterConfirmation() {
        accept()
        click("Настройки")
        click("Запустить диагностику")
        // Cancel dismisses the confirmation without sending, as the single stored report below
        // shows.
        click("Cancel")
        click("Запустить диагностику")
        click("Отправить")
        see("Отчёт диагностики:", substring = true)
        assertEquals(1, StubServer.diagnostics.size)
        val report = StubServer.diagnostics[0]
        // The report names its reason, mode and app version.
        assertEquals(listOf("not_connected", "vpn", "0.1.16"), listOf("reason", "mode", "version").map { report[it].asString })
        // The id shown in the UI matches the id of the sent report.
        assertEquals(vm.uiState.value.skikiDiagnosticId, report["id"].asString)
        // With the stub set to fail, a second send shows the error text.
        StubServer.failDiagnostics = true
        click("Запустить диагностику")
        click("Отправить")
        see("Не удалось отправить диагностику")
    }
}
