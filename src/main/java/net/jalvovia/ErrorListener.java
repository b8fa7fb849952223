/*
 * Declares callbacks for a plain error message or a URL with its response code.
 */
package net.jalvovia;

public interface ErrorListener {
    void onError(String errorMessage);
    void onErrorCode(String url, int responseCode);
}
