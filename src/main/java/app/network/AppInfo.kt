package app.network

/**
 * Holds a package name, its display name and its installed version code.
 */
class AppInfo(
    val packageName: String,
    val applicationName: String,
    val appVersion: Long
)
