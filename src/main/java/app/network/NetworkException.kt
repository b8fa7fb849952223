/*
 * Exception type carrying nothing beyond the message passed to Exception.
 */
package app.network

class NetworkException(exceptionMessage: String) : Exception(exceptionMessage)
