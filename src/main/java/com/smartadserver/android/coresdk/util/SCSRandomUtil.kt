package com.smartadserver.android.coresdk.util

import kotlin.random.Random

/**
 * A static utility class to generate random numbers
 */
internal object SCSRandomUtil {
    /**
     * Generates a valid cache busting integer ([10000000 ; 99999999])
     *
     * @return a random integer in range [10000000 ; 99999999]
     */
    @JvmStatic
    fun randomVastCacheBustingInt(): Int {
        // Returns a random integer in range [10000000 ; 99999999]
        return Random.nextInt(10000000, 100000000)
    }
}
