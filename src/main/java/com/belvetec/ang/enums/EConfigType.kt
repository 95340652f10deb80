package com.belvetec.ang.enums

enum class EConfigType(val scheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    SHADOWSOCKS("ss://"),
    TROJAN("trojan://"),
    VLESS("vless://"),
    HYSTERIA2("hysteria2://"),
}
