/*
 * Performs an HTTP GET on a background coroutine and reports the body or a failure through a
 * Response callback. execute opens a connection, through an HTTP proxy when the JVM proxy
 * properties are set. It then follows 301, 302 and 303 redirects by hand until another status
 * arrives or a redirect has no Location header. The body is joined into one string and passed to
 * onData, while protocol, URI and I/O exceptions go to onError with the last status code read.
 * Callbacks run on the IO dispatcher thread, not the caller's.
 */
package jp.ne.melriro.messenger.data.network

import android.text.TextUtils
import jp.ne.melriro.messenger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Proxy
import java.net.URISyntaxException
import java.net.URL

class HttpGetTask(private val response: Response) {
    private val LOG = true
    private val TAG = HttpGetTask::class.java.simpleName
    /**
     * Kept across calls: once both proxy properties have been seen, later execute calls on this
     * instance keep using this proxy even if the properties are cleared.
     */
    private var proxy: Proxy? = null

    /**
     * Returns at once, because the request runs in a new coroutine on Dispatchers.IO whose Job is
     * not kept.
     */
    fun execute(url:URL) {
        CoroutineScope(Dispatchers.IO).launch(){
            lateinit var connection: HttpURLConnection
            val builder = StringBuilder()
            // Passed to onError when no response code has been read yet; after each connect it
            // holds the latest status.
            var errCode = -1999
            if(LOG) Logger.d(TAG, "doInBackground url = $url")
            try {
                // プロキシ設定がされているかチェック
                val proxyHost = System.getProperty("http.proxyHost")
                val proxyPort = System.getProperty("http.proxyPort")
                // Host and port must both be non-empty; otherwise the connection is direct, unless
                // an earlier call already set proxy.
                if (!TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort)) {
                    val port = Integer.parseInt(proxyPort)
                    proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, port))
                }

                if (proxy == null)
                    connection = url.openConnection() as HttpURLConnection
                else
                    connection = url.openConnection(proxy) as HttpURLConnection

                var isRedirect = false

                // Each pass connects once, and a 301, 302 or 303 status makes the next pass open a
                // new connection to the Location target.
                do {
                    if (isRedirect) {
                        val newUrlString = connection!!.getHeaderField("Location")
                        if(LOG) Logger.d(TAG, "newUrlString = $newUrlString")
                        if (newUrlString == null) {
                            response.onError(errCode, "Network error.")
                            return@launch
                        } else {
                            val uri = url.toURI()
                            val newUri = uri.resolve(newUrlString)
                            if (proxy == null)
                                connection = newUri.toURL().openConnection() as HttpURLConnection

                            else
                                connection = newUri.toURL().openConnection(proxy) as HttpURLConnection

                            // The redirected connection gets the same request setup below
                            isRedirect = false
                        }
                    }
                    // isRedirect is false here on every pass, so each new connection is configured
                    // and connected.
                    if (!isRedirect) {
                        connection!!.requestMethod = "GET"
                        connection!!.connectTimeout = 5000
                        connection!!.readTimeout = 5000
                        // Automatic following is off so the loop sees the 3xx codes and applies
                        // its own proxy choice to every hop.
                        connection!!.instanceFollowRedirects = false

                        connection!!.connect()

                        errCode = connection!!.responseCode
                        when (errCode) {
                            HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER -> isRedirect = true
                        }
                    }

                } while (isRedirect)

                // Reached only after a non-redirect status; for statuses of 400 and above,
                // inputStream throws, which lands in the IOException handler with that status.
                val `in` = BufferedInputStream(connection!!.inputStream)
                val inputStreamReader = InputStreamReader(`in`, connection!!.contentEncoding ?: "UTF-8")
                val reader = BufferedReader(inputStreamReader)

                var line: String? = reader.readLine()

                // readLine strips line terminators and they are not added back, so a body "a\nb"
                // arrives as "ab".
                while (line != null) {
                    builder.append(line)
                    line = reader.readLine()
                }
                // onData runs before the streams are closed.
                response.onData(builder.toString())

                reader.close()
                inputStreamReader.close()
                `in`.close()

            } catch (e: ProtocolException) {
                if(LOG) Logger.e(TAG, e.message + " header = " + connection!!.getHeaderField("Location"))
                response.onError(errCode, e.message)
            } catch (e: URISyntaxException) {
                if(LOG) Logger.e(TAG, e.message)
                response.onError(errCode, e.message)
            } catch (e: IOException) {
                if(LOG) Logger.e(TAG, e.message)
                response.onError(errCode, e.message)
            } finally {
                connection!!.disconnect()
            }
        }
    }

    /**
     * Both methods are invoked on the background coroutine's thread.
     */
    interface Response {
        fun onData(result: String)
        fun onError(errCode: Int, errMsg: String?)
    }
}
