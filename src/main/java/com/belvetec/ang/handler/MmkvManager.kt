package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/** Settings, subscriptions, profiles and the server list, stored in MMKV. */
object MmkvManager {
    private const val KEY_SERVER_LIST = "ANG_CONFIGS"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private val mainStorage get() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    private val profileStorage get() = MMKV.mmkvWithID("PROFILE_FULL_CONFIG", MMKV.MULTI_PROCESS_MODE)
    private val subStorage get() = MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE)
    private val settingsStorage get() = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean = settingsStorage.decodeBool(key, defaultValue)

    fun encodeSettings(key: String, value: String?): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.encode(key, value)

    fun decodeSubscriptions(): List<SubscriptionCache> = subStorage.allKeys().sorted().mapNotNull { guid ->
        decodeSubscription(guid)?.let { SubscriptionCache(guid, it) }
    }

    fun decodeSubscription(guid: String): SubscriptionItem? =
        subStorage.decodeString(guid)?.let { JsonUtil.fromJson(it, SubscriptionItem::class.java) }

    fun encodeSubscription(guid: String, item: SubscriptionItem) {
        subStorage.encode(guid, JsonUtil.toJson(item))
    }

    /** Removes the subscription and every profile imported from it. */
    fun removeSubscription(guid: String) {
        subStorage.removeValueForKey(guid)
        removeServerViaSubid(guid)
    }

    fun decodeServerList(): List<String> = mainStorage.decodeString(KEY_SERVER_LIST)
        ?.let { JsonUtil.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) }.orEmpty()

    fun decodeServerConfig(guid: String): ProfileItem? =
        profileStorage.decodeString(guid)?.let { JsonUtil.fromJson(it, ProfileItem::class.java) }

    fun encodeServerConfig(guid: String, profile: ProfileItem) {
        profileStorage.encode(guid, JsonUtil.toJson(profile))
        val list = decodeServerList()
        if (guid !in list) mainStorage.encode(KEY_SERVER_LIST, JsonUtil.toJson(list + guid))
    }

    fun removeServerViaSubid(subid: String) {
        val (removed, kept) = decodeServerList().partition { decodeServerConfig(it)?.subscriptionId == subid }
        removed.forEach { profileStorage.removeValueForKey(it) }
        mainStorage.encode(KEY_SERVER_LIST, JsonUtil.toJson(kept))
        if (getSelectServer() in removed) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun decodeSelectServerConfig(): ProfileItem? = getSelectServer()?.let(::decodeServerConfig)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }
}
