package pelravik

import net.jalvovia.HttpClient
import net.jalvovia.OkHttpApiClient
import plugin.ObjectFactory
import plugin.Plugin

class BuildVariantSelector : Plugin {

    lateinit var objectFactory: ObjectFactory
    lateinit var delegate: HttpClient

    override fun isEnabled() = true // 플로그인 실행

    override fun attach(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) { // 플로그인 선택
        // With this value fixed, the release branch is always taken; the comparison ignores
        // case.
        val buildConfiguration = "release"

        delegate = if (buildConfiguration.equals("release", ignoreCase = true)) {
            objectFactory.get(OkHttpApiClient::class.java)
        } else {
            objectFactory.get(OkHttpApiClient::class.java)
        }

        this.objectFactory = objectFactory
    }
}
