package payment.device

import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Build
import plugin.ObjectFactory

internal object PackageUtils {

    /** The activities that answer the intent; null without an application context. */
    @JvmStatic
    fun queryIntentActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        ObjectFactory.context?.packageManager?.queryIntentActivities(intent, 0)

    /** The installed version code of the package. */
    @JvmStatic
    fun getAppVersion(objectFactory: ObjectFactory, packageName: String): Long {
        val info = ObjectFactory.context.packageManager.getPackageInfo(packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }
}
