/*
 * Keeps a most-recent-first history of at most 10 placements, stored as JSON in the default shared
 * preferences under "DisplayAdViewerHistory". The list is loaded once, when the manager is
 * constructed. Each savePlacement call changes the list in memory and then rewrites the whole
 * stored list. getInstance returns a shared instance, so every caller sees and changes the same
 * list.
 */
package com.smartadserver.android.showcase.adviewer

import android.content.Context

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.smartadserver.android.showcase.model.HistoryPlacement
import com.smartadserver.android.showcase.model.ShowcasePlacement

class DisplayAdViewerHistoryManager(private val context: Context) {

    private val historyLimit = 10

    val historyList: ArrayList<HistoryPlacement> = retrieveHistory()

    val latestPlacement: ShowcasePlacement?
        get() {
            return if (historyList.size > 0) historyList[0].showcasePlacement else null
        }

    fun savePlacement(showcasePlacement: ShowcasePlacement) {

        // Equality is checked with ==, so saving a placement that is already in the history moves
        // it to the front instead of adding a duplicate.
        indexOf(showcasePlacement)?.let {
            //if placement exists in the history list, remove it from there
            historyList.removeAt(it)
        }

        //add the placement to the beginning of the history list
        historyList.add(0, HistoryPlacement(showcasePlacement))

        //limit the size of the history
        if (historyList.size > historyLimit) {
            // After the insert the list holds at most 11 entries, so removing index 10 drops the
            // oldest one; for example, 10 entries plus 1 new one gives 11, and the 11th is
            // removed.
            historyList.removeAt(historyLimit)
        }

        //save history to shared preferences
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("DisplayAdViewerHistory", GsonBuilder().create().toJson(historyList))
                .apply()
    }

    private fun retrieveHistory(): ArrayList<HistoryPlacement> {

        // When the key is missing, an empty list is returned. The type token lets Gson build
        // HistoryPlacement elements rather than untyped maps.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DisplayAdViewerHistory", null)
                ?.let { json ->
                    Gson().fromJson<ArrayList<HistoryPlacement>>(json, HistoryPlacementListType().type)
                }
                ?: ArrayList<HistoryPlacement>()
    }

    private fun indexOf(showcasePlacement: ShowcasePlacement): Int? {

        var index = 0

        historyList.forEach {
            if (it.showcasePlacement == showcasePlacement) {
                return index
            }

            index++
        }

        return null
    }

    companion object {
        private var sharedInstance: DisplayAdViewerHistoryManager? = null

        /**
         * The first Context passed in is the one kept; contexts passed to later calls are ignored.
         */
        fun getInstance(context: Context) = sharedInstance ?: synchronized(this) {
            sharedInstance ?: DisplayAdViewerHistoryManager(context).also { sharedInstance = it }
        }
    }
}
