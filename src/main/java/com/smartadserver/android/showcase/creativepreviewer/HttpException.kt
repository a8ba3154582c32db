package com.smartadserver.android.showcase.creativepreviewer

/**
 * Class extending Exception to give information about an unsuccessful HTTP response while retrieving ad data
 */
class HttpException(message: String) : Exception(message)
