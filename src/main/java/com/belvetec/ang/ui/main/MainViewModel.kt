package com.belvetec.ang.ui.main

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SkikiDiagnosticPolicy
import com.belvetec.ang.handler.SkikiImportException
import com.belvetec.ang.handler.SkikiManager
import com.belvetec.ang.service.SkikiServiceManager
import com.belvetec.ang.ui.checkupdate.AndroidSkikiUpdateRepository
import com.belvetec.ang.ui.checkupdate.SkikiUpdateRepository
import com.belvetec.ang.util.LogUtil
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(
    application: Application,
    private val updateRepository: SkikiUpdateRepository,
) : AndroidViewModel(application) {
    constructor(application: Application) : this(application, AndroidSkikiUpdateRepository(application))

    internal val dataSource = MainDataSource(application)
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    var keywordFilter = ""
    private val groupStates = ConcurrentHashMap<String, MutableStateFlow<ServerGroupUiState>>()
    private val delays = ConcurrentHashMap<String, Long>()
    private var consentedStarted = false

    init {
        _uiState.value = MainUiState(
            skikiConsented = dataSource.getSkikiConsent(),
            selectedGroupId = dataSource.getSelectedSubscriptionId(),
            selectedGuid = dataSource.selectServer,
        )
        setupGroupTab(false)
        viewModelScope.launch {
            SkikiServiceManager.running.collect { running ->
                val group = MmkvManager.decodeSelectServerConfig()?.subscriptionId
                _uiState.update { it.copy(isRunning = running, locationGroup = group.takeIf { running }) }
            }
        }
    }

    fun serverGroupState(id: String): StateFlow<ServerGroupUiState> =
        groupStates.getOrPut(id) { MutableStateFlow(ServerGroupUiState(rows(id))) }

    fun currentServers(): List<ServerRowUiModel> = rows(uiState.value.selectedGroupId)

    private fun rows(groupId: String): List<ServerRowUiModel> = dataSource.getServerGuidList(groupId).mapNotNull { guid ->
        MmkvManager.decodeServerConfig(guid)
            ?.takeIf { keywordFilter.isEmpty() || it.remarks.contains(keywordFilter, ignoreCase = true) }
            ?.let { ServerRowUiModel(guid, it.remarks, "${it.server}:${it.serverPort}", delays[guid]) }
    }

    /** Reloads the groups, keeping the selected one if it still exists; [refresh] also reloads the rows. */
    fun setupGroupTab(refresh: Boolean) {
        val groups = dataSource.groups()
        _uiState.update { state ->
            state.copy(groups = groups, selectedGroupId = state.selectedGroupId.takeIf { id -> groups.any { it.id == id } }.orEmpty())
        }
        if (refresh) groupStates.forEach { (id, flow) -> flow.value = ServerGroupUiState(rows(id)) }
    }

    fun refreshSelectedGuid() {
        _uiState.update { it.copy(selectedGuid = dataSource.selectServer) }
    }

    fun onAction(action: MainAction) {
        when (action) {
            MainAction.AcceptSkikiConsent -> if (acceptSkikiConsentIfNeeded(action)) {
                _uiState.update { it.copy(skikiConsented = true) }
                startConsented()
            }
            MainAction.ToggleService -> toggleService()
            is MainAction.SelectGroup -> {
                dataSource.setSelectedSubscriptionId(action.id)
                _uiState.update { it.copy(selectedGroupId = action.id) }
            }
            is MainAction.SelectServer -> {
                dataSource.selectServer = action.guid
                refreshSelectedGuid()
            }
            is MainAction.MeasureDelay -> viewModelScope.launch {
                _uiState.update { it.copy(measuringServer = action.guid) }
                delays[action.guid] = withContext(Dispatchers.IO) { runCatching { dataSource.connectTime(action.guid) }.getOrDefault(-1) }
                _uiState.update { it.copy(measuringServer = null) }
                setupGroupTab(true)
            }
            is MainAction.ImportSkikiLink -> launchBusy(skiki = true) {
                val group = try {
                    resolveSkikiGroup(action)
                } catch (e: Exception) {
                    recordDiagnostic("import_failed", e.javaClass.simpleName, null)
                    throw e
                }
                selectSkikiGroup(group)
                recordDiagnostic("import", null, null)
                _uiState.update { it.copy(selectedGroupId = group) }
                setupGroupTab(true)
                refreshSelectedGuid()
            }
            is MainAction.ImportText -> importText(action.text)
            MainAction.ImportSkikiClipboard -> importText(dataSource.clipboardText())
            MainAction.NextSkikiPromotion -> _uiState.update { state ->
                val items = state.skikiPromotion?.items.orEmpty()
                if (items.isEmpty()) return@update state
                val index = items.indexOfFirst { it.url == state.skikiPromotionId }.coerceAtLeast(0)
                state.copy(skikiPromotionId = items[(index + 1) % items.size].url)
            }
            MainAction.UpdateSubscriptions -> launchBusy { importConfigViaSub("") }
            is MainAction.UpdateSubscription -> launchBusy { importConfigViaSub(action.subId) }
            MainAction.ExportAll -> exportAllConfigs()
            MainAction.SendSkikiDiagnostics -> launchBusy(skiki = true) { sendDiagnostics() }
        }
    }

    /** Share links go in as a batch; anything else is an activation or subscription link. */
    private fun importText(text: String) {
        val value = text.trim()
        if (EConfigType.entries.any { it.scheme.isNotEmpty() && value.contains(it.scheme) }) {
            launchBusy(skiki = true) { importBatchConfig(value) }
        } else {
            onAction(MainAction.ImportSkikiLink(value, value.startsWith("https://acme.example/acme/connect")))
        }
    }

    private fun toggleService() {
        val app = getApplication<Application>()
        if (SkikiServiceManager.running.value) {
            SkikiServiceManager.stop(app)
            recordDiagnostic("disconnect", null, null)
        } else if (SkikiServiceManager.start(app)) {
            recordDiagnostic("connect", null, null)
        }
    }

    private suspend fun sendDiagnostics() {
        val started = System.currentTimeMillis()
        val guid = dataSource.selectServer
        val reason = if (!uiState.value.isRunning || guid == null) "not_connected" else try {
            dataSource.connectTime(guid)
            null
        } catch (e: Exception) {
            SkikiDiagnosticPolicy.reason(e.toString())
        }
        val elapsed = System.currentTimeMillis() - started
        recordDiagnostic("diagnostic", reason, elapsed)
        val id = UUID.randomUUID().toString()
        val report = JSONObject().put("id", id).put("mode", SkikiDiagnosticPolicy.mode(SkikiServiceManager.vpnMode(), false))
            .put("reason", reason).put("elapsed_ms", elapsed).put("events", JSONArray(dataSource.recentSkikiEvents()))
            .put("version", "0.1.16")
        try {
            SkikiManager.sendDiagnostics(report)
        } catch (e: Exception) {
            throw SkikiImportException(R.string.skiki_diagnostics_failed)
        }
        _uiState.update { it.copy(skikiDiagnosticId = id) }
    }

    /** After consent, once per view model: the promotion, the one-per-version report and the update notice. */
    fun startConsented() {
        if (consentedStarted || !uiState.value.skikiConsented) return
        consentedStarted = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val promotion = loadPromotion()
                _uiState.update { it.copy(skikiPromotion = promotion, skikiPromotionId = promotion.items.firstOrNull()?.url) }
            } catch (e: Exception) {
                LogUtil.w(msg = "No promotion (${e.javaClass.simpleName})")
            }
        }
        viewModelScope.launch { SkikiManager.reportAppVersion() }
        viewModelScope.launch {
            try {
                val result = updateRepository.check()
                if (result.hasUpdate) _uiState.update { it.copy(skikiUpdate = result) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogUtil.w(msg = "Update check failed (${e.javaClass.simpleName})")
            }
        }
    }

    /** Runs [block] off the main thread with the busy state on; a failure shows as the message. */
    private fun launchBusy(skiki: Boolean = false, block: suspend () -> Unit) = viewModelScope.launch {
        val busy = if (skiki) { value: Boolean -> _uiState.update { it.copy(skikiBusy = value) } } else { value -> _isLoading.value = value }
        _uiState.update { it.copy(skikiMessage = null) }
        busy(true)
        try {
            withContext(Dispatchers.IO) { block() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SkikiImportException) {
            _uiState.update { it.copy(skikiMessage = e.resId) }
        } catch (e: Exception) {
            LogUtil.e(msg = "Skiki action failed", e = e)
            _uiState.update { it.copy(skikiMessage = R.string.skiki_import_failed) }
        } finally {
            busy(false)
        }
    }

    fun toast(message: String) {
        viewModelScope.launch(Dispatchers.Main) { Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show() }
    }

    fun toast(resId: Int) = toast(getApplication<Application>().getString(resId))

    fun toastError(resId: Int) = toast(resId)

    fun getQuantityString(resId: Int, quantity: Int, vararg args: Any): String =
        getApplication<Application>().resources.getQuantityString(resId, quantity, *args)
}
