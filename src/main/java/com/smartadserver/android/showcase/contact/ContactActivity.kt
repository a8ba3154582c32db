package com.smartadserver.android.showcase.contact

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.smartadserver.android.showcase.R

class ContactActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        setSupportActionBar(findViewById(R.id.toolbar))
        // Show the up button in the action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The page is loaded once per activity creation; nothing here restores WebView state
        // across a recreation.
        findViewById<WebView>(R.id.webview).loadUrl("https://vendor.example")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Make the back button act as a regular back button
            finish()
            // Returning true marks the up item as consumed so the superclass does not handle it
            // too.
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
