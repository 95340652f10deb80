package com.belvetec.ang.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil

/** The VPN: a tun interface for the chosen apps (all when none are chosen) routed to the core. */
class SkikiVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            close()
            stopSelf()
            return START_NOT_STICKY
        }
        val profile = MmkvManager.decodeSelectServerConfig()
        if (profile == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            val builder = Builder().setSession(getString(R.string.app_name)).setMtu(1500)
                .addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0)
            val apps = SkikiServiceManager.perAppSet()
            if (apps.isEmpty()) builder.addDisallowedApplication(packageName)
            else apps.forEach { runCatching { builder.addAllowedApplication(it) } }
            tun = builder.establish()
            SkikiServiceManager.startCore(profile)
        } catch (e: Exception) {
            LogUtil.e(msg = "VPN start failed", e = e)
            close()
            stopSelf()
        }
        return START_STICKY
    }

    override fun onRevoke() {
        close()
        stopSelf()
    }

    private fun close() {
        SkikiServiceManager.stopCore()
        tun?.close()
        tun = null
    }

    companion object {
        const val ACTION_STOP = "com.belvetec.ang.action.STOP"
    }
}
