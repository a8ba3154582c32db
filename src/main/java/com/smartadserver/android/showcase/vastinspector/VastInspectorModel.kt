/*
 * Holds one fixed string, set once at construction, and exposes it only as read-only LiveData.
 */
package com.smartadserver.android.showcase.vastinspector

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VastInspectorModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is VAST Inspector Fragment"
    }
    val text: LiveData<String> = _text
}
