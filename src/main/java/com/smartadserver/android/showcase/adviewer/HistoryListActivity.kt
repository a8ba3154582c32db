/*
 * Lists the stored placement history and returns the tapped entry to the calling activity. Tapping
 * a row stores the selection and then calls finish. The overridden finish turns the stored
 * selection into the activity result. When the history is empty, a text view is shown in place of
 * the list.
 */
package com.smartadserver.android.showcase.adviewer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.adapter.HistoryListDisplayAdapter
import com.smartadserver.android.showcase.model.HistoryPlacement

class HistoryListActivity : AppCompatActivity() {

    private var selectedPlacement: HistoryPlacement? = null

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        val context = this

        setContentView(R.layout.activity_recycler_view_app_bar_shadow)

        // The layout's swipe refresh is turned off, so pulling down on the list does nothing.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "History"

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            DividerItemDecoration(
                context,
                (findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager).orientation
            )
        )

        // The adapter receives the manager's own list object, not a copy made here.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = HistoryListDisplayAdapter(
            context,
            DisplayAdViewerHistoryManager.getInstance(context).historyList
        ) { selectedPlacement ->
            this.selectedPlacement = selectedPlacement
            // finish reads selectedPlacement, so the assignment above must happen before this
            // call.
            finish()
        }

        // List and empty-text visibility are decided once, in onCreate.
        if (DisplayAdViewerHistoryManager.getInstance(context).historyList.isEmpty()) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            findViewById<TextView>(R.id.recyclerViewEmptyTextView).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.recyclerViewEmptyTextView).visibility = View.GONE
        }
    }

    override fun finish() {
        // With a selection, the placement goes in the "selectedPlacement" extra with RESULT_OK.
        // With none, the let yields null, so the elvis sets RESULT_CANCELED.
        Intent().run {
            selectedPlacement?.let {
                putExtra("selectedPlacement", it)
                setResult(Activity.RESULT_OK, this)
            }
        } ?: setResult(Activity.RESULT_CANCELED)

        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow also goes through finish, so it returns RESULT_CANCELED when
        // nothing was picked.
        if (item.itemId == android.R.id.home) {
            finish()

            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
