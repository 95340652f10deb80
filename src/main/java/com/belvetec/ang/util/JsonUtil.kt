/*
 * Routes JSON serialization and parsing through one shared Gson instance, reused by every call.
 */
package com.belvetec.ang.util

import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtil {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)
}
