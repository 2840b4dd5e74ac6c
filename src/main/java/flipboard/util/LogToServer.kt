/*
 * Posts one message as a form field to the content service's log endpoint through the shared HTTP
 * client, without waiting for the answer.
 */
package flipboard.util

import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/** Sends a line to the content service's log, in the background; a line that can't go is logged here. */
fun logToServer(message: String) {
    val url = HttpUrl.parse(ServiceConfig.current().contentUrl + "v1/log")
    // HttpUrl.parse gives null for a URL it can't read; the line then goes to the local log
    // instead.
    if (url == null) {
        Log2.main.warning("not sent to the server log: %s", message)
        return
    }
    val request = Request.Builder().url(url).post(FormBody.Builder().add("message", message).build()).build()
    FlipboardManager.getInstance().httpClient.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log2.main.warning("not sent to the server log (%s): %s", e, message)
        }

        override fun onResponse(call: Call, response: Response) {
            // Closing the response releases its connection; nothing else about the answer is used.
            response.close()
        }
    })
}
