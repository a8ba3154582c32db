package com.smartadserver.android.showcase.creativepreviewer

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException

object SocketIOManager {

    /**
     * Status of the socket connection associated with this CreativePreviewerFragment
     */
    enum class LiveUpdateStatus {
        /**
         * RECONNECTING is reported after a disconnect and after each failed connect until the
         * limit is reached.
         */
        DISCONNECTED, CONNECTED, RECONNECTING
    }

    /**
     * Boolean which indicates if there is a running socket
     */
    var isInstanceRunning = false
        private set

    /**
     * Id used to build test ad url to be displayed in this fragment
     */
    var adId = ""
        private set

    /**
     * Type of ad to be displayed by this fragment
     */
    var adType: CreativePreviewerFragment.AdType = CreativePreviewerFragment.AdType.UNKNOWN
        private set

    private const val TAG = "SocketIOManager"

    // Maximum number of attempts to reconnect
    private const val MAX_RECONNECT_ATTEMPT = 5

    // Current number of connect attempts
    private var currentAttempts = 0

    // SocketIO client
    private var socketIOClient: Socket? = null

    /**
     * Start an instance of socketIO while disconnecting if there is already a instance
     *
     * @param adId                Id of ad you want to preview
     * @param adType              AdType (Banner/Interstitial)
     * @param webServerUrl        URL for SocketIO
     * @param onConnectedCallback
     * @param onErrorCallback
     * @param onUpdateCallback
     */
    @Synchronized
    fun startInstance(
        adId: String,
        adType: CreativePreviewerFragment.AdType,
        webServerUrl: String,
        onConnectedCallback: () -> Unit,
        onErrorCallback: (LiveUpdateStatus) -> Unit,
        onUpdateCallback: () -> Unit
    ) {
        // if there is an instance running, reset it
        if (isInstanceRunning) {
            // Tears down the previous socket and its handlers first, so events from the old ad
            // cannot fire the new callbacks.
            reset()
        }

        this.adId = adId
        this.adType = adType

        // The library retries up to 5 times itself; the counter below stops the client on its own
        // after 5 connect errors.
        val socketIOOptions = IO.Options.builder()
            .setTimeout(20000) // Before connect_error and connect_timeout are emitted.
            .setReconnection(true) // True if you want the client to try to reconnect on disconnection.
            .setReconnectionAttempts(MAX_RECONNECT_ATTEMPT) // Number of attempts before giving up. Infinity by default.
            .setReconnectionDelay(2000) // How long to initially wait before attempting a new reconnection.
            .setReconnectionDelayMax(3000) // Maximum amount of time to wait between reconnections.
            .setPath("/live-update/") // the path used with the attached server.
            .setQuery("adId=$adId")
            .build()

        try {
            socketIOClient = IO.socket(webServerUrl, socketIOOptions)
            socketIOClient?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, Socket.EVENT_CONNECT)
                onConnectedCallback()
            }
            socketIOClient?.on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, Socket.EVENT_DISCONNECT)
                // A drop after a successful session starts a fresh retry budget.
                currentAttempts = 0
                onErrorCallback(LiveUpdateStatus.RECONNECTING)
            }
            socketIOClient?.on(Socket.EVENT_CONNECT_ERROR) {
                Log.d(TAG, "error")
                // On the 5th error in a row the client is stopped and DISCONNECTED is reported
                // once; earlier errors report RECONNECTING.
                currentAttempts++
                if (currentAttempts == MAX_RECONNECT_ATTEMPT) {
                    stopClient()
                    onErrorCallback(LiveUpdateStatus.DISCONNECTED)
                } else {
                    onErrorCallback(LiveUpdateStatus.RECONNECTING)
                }
            }
            // The event carries no payload to the callback; the receiver is expected to reload the
            // ad by adId.
            socketIOClient?.on("update") { onUpdateCallback() }

            // and connect
            socketIOClient?.connect()
            // Set right after connect is requested, not after EVENT_CONNECT, so it means a socket
            // exists rather than that it is connected.
            isInstanceRunning = true
        } catch (e: URISyntaxException) {
            Log.d(TAG, "Error while creating socket, wrong URL")
            // A bad URL leaves no client and clears adId and adType.
            reset()
        }
    }


    /**
     * Restart a previous instance of socketIO
     */
    @Synchronized
    fun restartInstance() {
        // Reuses the existing handlers and adId query; after reset() there is no client and this
        // does nothing.
        if (socketIOClient != null) {
            socketIOClient?.connect()
            isInstanceRunning = true
        }
    }

    /**
     * Disconnect the client and reset the connect attempts counter
     */
    @Synchronized
    fun stopClient() {
        socketIOClient?.disconnect()
        isInstanceRunning = false
        currentAttempts = 0
    }

    /**
     * Reset everything to defaults values
     */
    @Synchronized
    fun reset() {
        stopClient()
        // Handlers are removed after the disconnect so later events from this socket cannot reach
        // stale callbacks.
        socketIOClient?.off()
        socketIOClient = null
        adId = ""
        adType = CreativePreviewerFragment.AdType.UNKNOWN
    }
}
