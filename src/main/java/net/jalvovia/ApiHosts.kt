package net.jalvovia

object ApiHosts {
    /**
     * The system property that points every host at another server (this machine, for runs and
     * tests), such as http://localhost:8080.
     */
    const val URL_SETTING = "apiHosts.url"

    enum class Host(private val defaultUrl: String) {
        API_PRODUCTION("https://payments.example"),
        SIMULATOR_UAT("https://simulator-uat.payments.example"),
        API_STAGE("https://stage.payments.example"),
        SIMULATOR_STAGE("https://simulator-stage.payments.example");

        val url: String
            get() = System.getProperty(URL_SETTING)?.trimEnd('/') ?: defaultUrl
    }
}
