package sdk.bridge

import android.util.Base64
import launch.LaunchResult
import org.json.JSONObject
import java.nio.charset.Charset

object ErrorResponse {
  /**
   * Encode error response into base64
   * @param code error code
   * @param message error message
   * @return base64 string of error response
   */
  @JvmStatic
  fun encodeError(code: LaunchResult, message: String?): String {
    val errorResponse = JSONObject()
    errorResponse.put("code", code)
    // A null message leaves out the key instead of storing a JSON null.
    if (message != null) {
      errorResponse.put("message", message)
    }
    errorResponse.put("os", "Android")
    val data = errorResponse.toString().toByteArray(charset = Charset.forName("UTF-8"))
    // NO_WRAP gives a single-line string with no trailing newline.
    return Base64.encodeToString(data, Base64.NO_WRAP)
  }
}
