package com.smartadserver.android.coresdk.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.telephony.TelephonyManager

import com.smartadserver.android.coresdk.util.SCSUtil

import java.net.NetworkInterface
import java.net.SocketException

/**
 * A collection of utility methods for network information.
 */
internal object SCSNetworkInfo {

    /**
     * Simple enum to mark the different network types
     */
    enum class NetworkType(val value: Int) {
        /**
         * Each value carries a fixed int code that is separate from the ordinal, so reordering the
         * entries does not change any code.
         */
        NETWORK_CONNECTION_TYPE_UNKNOWN(0),
        NETWORK_CONNECTION_TYPE_2G(1),
        NETWORK_CONNECTION_TYPE_3G(2),
        NETWORK_CONNECTION_TYPE_3G_PLUS(3),
        NETWORK_CONNECTION_TYPE_H_PLUS(4),
        NETWORK_CONNECTION_TYPE_4G(5),
        NETWORK_CONNECTION_TYPE_WIFI(6)
    }

    /**
     * Checks if there is a networkConnection available (whatever the type) or not.
     *
     * @param context the application context.
     * @return true if a network is reachable (possibly asserted), false otherwise.
     */
    @JvmStatic
    fun isNetworkReachable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Starts as true so that only an explicit check can report unreachable; an exception below
        // also leaves it true.
        var isReachable = true
        try {
            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                // A missing active network or missing capabilities returns false directly instead
                // of falling back to the default.
                val activeNetwork = connectivityManager.activeNetwork ?: return false
                val networkCapabilities =
                    connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
                // Only cellular, Wi-Fi and Ethernet transports count; a network with any other
                // transport alone is reported as unreachable.
                isReachable = when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } else {
                // Before API 23 the deprecated NetworkInfo is used, and a connection that is still
                // being set up already counts as reachable.
                val activeNetwork = connectivityManager.activeNetworkInfo ?: return false
                isReachable = activeNetwork.isConnectedOrConnecting
            }
        } catch (exception: Throwable) {
            // On any error, the network is considered reachable.
            isReachable = true
        }
        return isReachable
    }

    /**
     * Checks if the current active network connection is a Wifi or not.
     * @param context the application context.
     * @return true if current active network is a Wi-Fi, false otherwise.
     */
    @JvmStatic
    fun isWifiNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (VERSION.SDK_INT >= VERSION_CODES.M) {
            // A null active network or null capabilities both give false.
            val networkCapabilities = connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        } else {
            val activeNetwork = connectivityManager.activeNetworkInfo
            activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI
        }
    }

    /**
     * Return an enum representing the type of the currently active network connection.
     * If the type cannot be inferred, UNKNOWN is returned.
     *
     * @return an [NetworkType] enum value representing active network type.
     */
    @JvmStatic
    fun getNetworkType(): NetworkType {
        var type = NetworkType.NETWORK_CONNECTION_TYPE_UNKNOWN
        // UNKNOWN is returned only when no application context is known, because every branch
        // below assigns another type.
        val appContext: Context? = SCSUtil.getLastKnownApplicationContext()
        if (appContext != null) {
            if (isWifiNetwork(appContext)) {
                type = NetworkType.NETWORK_CONNECTION_TYPE_WIFI
            } else {

                // try to get more precise type but guard against any exception
                var subtype = TelephonyManager.NETWORK_TYPE_UNKNOWN
                // Reading the network type can throw, for example a SecurityException when
                // phone-state permission is missing, so failures keep the unknown subtype.
                try {
                    val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // From API 24 the data network type is read; older versions only offer the
                    // general network type.
                    subtype =
                        if (VERSION.SDK_INT >= VERSION_CODES.N) telephonyManager.dataNetworkType else telephonyManager.networkType
                } catch (exception: Throwable) {
                    // keep the unknown subtype
                }

                // Send 3G_plus/4G/h+ information where relevant

                // 4G LTE
                if (type == NetworkType.NETWORK_CONNECTION_TYPE_UNKNOWN && subtype == TelephonyManager.NETWORK_TYPE_LTE) {
                    type = NetworkType.NETWORK_CONNECTION_TYPE_4G
                }

                // H+
                if (type == NetworkType.NETWORK_CONNECTION_TYPE_UNKNOWN && subtype == TelephonyManager.NETWORK_TYPE_HSPAP) {
                    type = NetworkType.NETWORK_CONNECTION_TYPE_H_PLUS
                }
                // The unknown subtype and every subtype not listed fall back to 2G, so a non-Wi-Fi
                // connection is never reported as UNKNOWN here.
                if (type == NetworkType.NETWORK_CONNECTION_TYPE_UNKNOWN) {
                    type = when (subtype) {
                        TelephonyManager.NETWORK_TYPE_UNKNOWN -> NetworkType.NETWORK_CONNECTION_TYPE_2G
                        TelephonyManager.NETWORK_TYPE_UMTS -> NetworkType.NETWORK_CONNECTION_TYPE_3G
                        TelephonyManager.NETWORK_TYPE_HSPA -> NetworkType.NETWORK_CONNECTION_TYPE_3G_PLUS
                        TelephonyManager.NETWORK_TYPE_HSDPA -> NetworkType.NETWORK_CONNECTION_TYPE_3G_PLUS
                        TelephonyManager.NETWORK_TYPE_HSUPA -> NetworkType.NETWORK_CONNECTION_TYPE_3G_PLUS
                        else -> NetworkType.NETWORK_CONNECTION_TYPE_2G
                    }
                }
            }
        }
        return type
    }

    /**
     * @return the first local ip address that is not the loopback address as a String.
     * If none can be find, 'unknown' is returned.
     */
    @JvmStatic
    val localIpAddress: String
        get() {
            // Takes the first non-loopback address in interface enumeration order, so the result
            // may be an IPv6 or link-local address.
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val intf = en.nextElement()
                    val enumIpAddr = intf.inetAddresses
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement()
                        if (!inetAddress.isLoopbackAddress) {
                            return inetAddress.hostAddress.toString()
                        }
                    }
                }
            } catch (ex: SocketException) {
                // "unknown" is the fixed fallback string, both on a socket error and when no
                // non-loopback address exists.
                return "unknown"
            }
            return "unknown"
        }

    /**
     * Return a string representing the [NetworkType] in the appropriated format to
     * be used in a user-agent. If network type is UNKNOWN, null is returned.
     *
     * @return formatted network type string
     */
    @JvmStatic
    val radioAccessTechnology: String?
        get() {
            // UNKNOWN maps to null, so the user-agent value is omitted, and 2G is reported as
            // "edge".
            when (getNetworkType()) {
                NetworkType.NETWORK_CONNECTION_TYPE_UNKNOWN -> return null
                NetworkType.NETWORK_CONNECTION_TYPE_2G -> return "edge"
                NetworkType.NETWORK_CONNECTION_TYPE_3G -> return "3g"
                NetworkType.NETWORK_CONNECTION_TYPE_3G_PLUS -> return "3gplus"
                NetworkType.NETWORK_CONNECTION_TYPE_H_PLUS -> return "hplus"
                NetworkType.NETWORK_CONNECTION_TYPE_4G -> return "4g"
                NetworkType.NETWORK_CONNECTION_TYPE_WIFI -> return "wifi"
            }
            return null
        }
}
