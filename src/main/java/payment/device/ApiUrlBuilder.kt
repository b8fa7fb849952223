/*
 * Builds a full API URL from the build stage stored under "merchantSdkEnv", falling back to
 * RELEASE when none is stored.
 */
package payment.device

import lorrelio.BuildStage
import net.jalvovia.ApiHosts
import plugin.ObjectFactory

internal object ApiUrlBuilder {

    @JvmStatic
    fun buildApiUrl(objectFactory: ObjectFactory, apiPath: String, endpoint: String) : String {
        val merchantEnv = ObjectFactory.getByKey("merchantSdkEnv") as BuildStage? ?: BuildStage.RELEASE
        val baseUrl = when (merchantEnv) {
            BuildStage.RELEASE -> ApiHosts.Host.API_PRODUCTION.url + apiPath
            // SANDBOX and STAGE_SIMULATOR ignore apiPath and use the fixed sandbox path.
            BuildStage.SANDBOX -> ApiHosts.Host.SIMULATOR_UAT.url + "/apis/pg-sandbox"
            BuildStage.STAGE -> ApiHosts.Host.API_STAGE.url + apiPath
            BuildStage.STAGE_SIMULATOR -> ApiHosts.Host.SIMULATOR_STAGE.url + "/apis/pg-sandbox"
        }

        // For example, STAGE with apiPath "/v1" and endpoint "/pay" gives the API_STAGE url
        // followed by "/v1/pay".
        return "$baseUrl$endpoint"
    }
}
