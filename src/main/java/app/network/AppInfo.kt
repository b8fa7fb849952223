package app.network

/**
 * Holds a package name, its display name and a Long timestamp.
 */
class AppInfo(
    val packageName: String,
    val applicationName: String,
    val timestamp: Long
)
