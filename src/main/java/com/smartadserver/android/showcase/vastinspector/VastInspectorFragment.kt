/*
 * Shows one text view whose content comes from VastInspectorModel's text LiveData. The model is
 * obtained in onCreateView and observed with the view's lifecycle owner, so each newly created
 * view re-subscribes and updates stop when that view is destroyed.
 */
package com.smartadserver.android.showcase.vastinspector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.smartadserver.android.showcase.R

/**
 * VAST inspector screen.
 */
class VastInspectorFragment : Fragment() {

    private lateinit var vastInspectorModel: VastInspectorModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoping the provider to the fragment lets the same model instance survive view
        // recreation.
        vastInspectorModel = ViewModelProviders.of(this).get(VastInspectorModel::class.java)

        val root = inflater.inflate(R.layout.fragment_vast_inspector, container, false)
        val textView: TextView = root.findViewById(R.id.text_slideshow)
        // LiveData hands the current value to the observer once the view's lifecycle is active.
        vastInspectorModel.text.observe(viewLifecycleOwner, Observer {
            textView.text = it
        })
        return root
    }
}
