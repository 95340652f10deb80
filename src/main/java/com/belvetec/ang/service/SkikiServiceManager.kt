package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import proxycore.ProxyCore

/** Starts and stops the connection: the VPN service in VPN mode, else the bare core as a local proxy. */
object SkikiServiceManager {
    const val KEY_VPN_MODE = "pref_vpn_mode"
    const val KEY_BYPASS_LAN = "pref_bypass_lan"
    const val KEY_PER_APP_SET = "pref_per_app_set"
    const val SOCKS_PORT = 10808

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    fun vpnMode(): Boolean = MmkvManager.decodeSettingsBool(KEY_VPN_MODE, true)

    /** The packages chosen on the per-app screen; empty when none is chosen. */
    fun perAppSet(): Set<String> = MmkvManager.decodeSettingsString(KEY_PER_APP_SET)
        ?.split(',')?.filter { it.isNotBlank() }?.toSet().orEmpty()

    /** @return false when no profile is selected. */
    fun start(context: Context): Boolean {
        val profile = MmkvManager.decodeSelectServerConfig() ?: return false
        if (vpnMode()) {
            context.startService(Intent(context, SkikiVpnService::class.java))
        } else {
            startCore(profile)
        }
        return true
    }

    fun stop(context: Context) {
        // The VPN service is stopped whatever the mode is now, since the mode may have changed since the start.
        context.startService(Intent(context, SkikiVpnService::class.java).setAction(SkikiVpnService.ACTION_STOP))
        stopCore()
    }

    internal fun startCore(profile: ProfileItem) {
        ProxyCore.start(buildConfig(profile, MmkvManager.decodeSettingsBool(KEY_BYPASS_LAN, true)))
        _running.value = ProxyCore.isRunning
    }

    internal fun stopCore() {
        ProxyCore.stop()
        _running.value = ProxyCore.isRunning
    }

    /** The core's JSON config: a local socks inbound, the profile's outbound and the routing rules. */
    fun buildConfig(profile: ProfileItem, bypassLan: Boolean): String {
        val user = JsonObject().apply {
            when (profile.configType) {
                EConfigType.VLESS -> { addProperty("id", profile.password); addProperty("encryption", "none") }
                EConfigType.VMESS -> addProperty("id", profile.password)
                else -> addProperty("password", profile.password)
            }
            profile.method?.let { addProperty("method", it) }
        }
        val settings = JsonObject()
        if (profile.configType == EConfigType.VLESS || profile.configType == EConfigType.VMESS) {
            settings.add("vnext", array(JsonObject().apply {
                addProperty("address", profile.server)
                addProperty("port", profile.serverPort)
                add("users", array(user))
            }))
        } else {
            settings.add("servers", array(user.deepCopy().apply {
                addProperty("address", profile.server)
                addProperty("port", profile.serverPort)
            }))
        }
        val stream = JsonObject().apply {
            addProperty("network", profile.network ?: "tcp")
            addProperty("security", profile.security ?: "none")
            if (profile.security == "tls" || profile.security == "reality") {
                add("tlsSettings", JsonObject().apply {
                    addProperty("serverName", profile.sni ?: profile.server)
                    addProperty("allowInsecure", profile.insecure == true)
                })
            }
        }
        val proxy = JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", if (profile.configType == EConfigType.SHADOWSOCKS) "shadowsocks" else profile.configType.name.lowercase())
            add("settings", settings)
            add("streamSettings", stream)
        }
        val rules = JsonArray()
        if (bypassLan) {
            rules.add(JsonObject().apply {
                addProperty("type", "field")
                add("ip", array("geoip:private"))
                addProperty("outboundTag", "direct")
            })
        }
        return JsonObject().apply {
            add("inbounds", array(JsonObject().apply {
                addProperty("tag", "socks")
                addProperty("listen", "127.0.0.1")
                addProperty("port", SOCKS_PORT)
                addProperty("protocol", "socks")
            }))
            add("outbounds", array(proxy, JsonObject().apply { addProperty("tag", "direct"); addProperty("protocol", "freedom") }))
            add("routing", JsonObject().apply { add("rules", rules) })
        }.toString()
    }

    private fun array(vararg items: Any): JsonArray = JsonArray().apply {
        items.forEach { if (it is String) add(it) else add(it as JsonObject) }
    }
}
