/*
 * Forwards warnings and errors to Android's Log under one default tag unless a caller passes
 * another.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun w(tag: String = "pro.skiki.vpn", msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String = "pro.skiki.vpn", msg: String, e: Throwable? = null) {
        Log.e(tag, msg, e)
    }
}
