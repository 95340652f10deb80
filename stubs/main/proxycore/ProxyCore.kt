/*
 * Plain stand-in for the proxy core, a native library that is not served here. It takes the JSON
 * config the app builds, keeps it while "running" and forwards no traffic.
 */
package proxycore

object ProxyCore {
    @Volatile
    var config: String? = null
        private set

    val isRunning: Boolean get() = config != null

    fun start(config: String) {
        this.config = config
    }

    fun stop() {
        config = null
    }
}
