package com.smartadserver.android.showcase.qrcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.BarcodeView
import com.smartadserver.android.showcase.R
import java.io.Serializable

class QrCodeManagerActivity: AppCompatActivity() {
    // Enum allowing to determine what we display on screen at a given time
    private enum class ActivityStatus: Serializable {
        /**
         * This is Serializable so it can be stored in the saved-state Bundle.
         */
        SCANNER, GENERATOR
    }

    // Constant to check if the result of REQUEST_PERMISSION corresponds to this specific permission request (Camera)
    private val requestPermissionCode = 1

    // Stores the current status to answer the question "should we swap scanner or generator ?""
    private var currentStatus : ActivityStatus = ActivityStatus.SCANNER
        set(value) {
            // Every change is shown on screen at once, including the camera permission request for
            // SCANNER.
            field = value
            updateUI()
        }

    // Stores the decoded string (returned to QrCodeManager in finish() and return a [ScannerResult] to the Fragment which started the Activity)
    var decodedString: String? = null

    // Boolean to check if generation was successful
    var validQRCodeGenerated: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qr_code_manager)

        // setup the toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // setup the swap button
        findViewById<LinearLayout>(R.id.swapButtonLayout).setOnClickListener {
            // The swap button is the only toggle between showing the scanner and showing the
            // generated code.
            currentStatus = if (currentStatus == ActivityStatus.SCANNER) {
                ActivityStatus.GENERATOR
            } else {
                ActivityStatus.SCANNER
            }
        }


        // setup the barcode scanner
        findViewById<BarcodeView>(R.id.barcodeScannerView).decodeSingle { result ->
            decodedString = result.text
            // The first decoded barcode ends the activity, and finish() then sends the text back
            // as the result.
            finish()
        }

        // retrieve the content String to encode in qrcode
        val content = intent.extras?.getString("content")
        content?.let {
            val barcodeEncoder = BarcodeEncoder()
            // A width and height of 0 let the encoder choose the bitmap's smallest natural size,
            // and the ImageView then scales it.
            try {
                val bitmap = barcodeEncoder.encodeBitmap(it, BarcodeFormat.QR_CODE, 0, 0);

                val drawable = BitmapDrawable(this.resources, bitmap)
                // Turning filtering off keeps QR modules sharp when the small bitmap is scaled up,
                // which keeps the code scannable.
                drawable.isFilterBitmap = false
                findViewById<ImageView>(R.id.generatedQrCodeImageView).setImageDrawable(drawable)
                // This flag decides whether GENERATOR shows the image or the failure warning.
                validQRCodeGenerated = true
            } catch (e: WriterException) {
                validQRCodeGenerated = false
            }
        }

        // no content, no generation possible, hide swap button
        if (content.isNullOrBlank()) {
            // Blank but non-null content is still encoded, yet the swap button is hidden, so the
            // generator view cannot be reached.
            findViewById<LinearLayout>(R.id.swapButtonLayout).visibility = View.GONE
        }

        // show the currentStatus
        updateUI()
    }

    override fun onResume() {
        super.onResume()
        // start the camera again
        if (currentStatus == ActivityStatus.SCANNER) {
            // Only SCANNER owns the camera. GENERATOR pauses it in updateUI, so it must not
            // restart here.
            findViewById<BarcodeView>(R.id.barcodeScannerView).resume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (currentStatus == ActivityStatus.SCANNER) {
            // stop the camera
            findViewById<BarcodeView>(R.id.barcodeScannerView).pause()
        }
    }

    override fun finish() {
        // stopping the camera
        findViewById<BarcodeView>(R.id.barcodeScannerView).stopDecoding()
        findViewById<BarcodeView>(R.id.barcodeScannerView).pause()

        // sending result to qrcode
        if (decodedString == null) {
            // Leaving without a scan gives RESULT_CANCELED with no intent, and QrCodeManager
            // reports that as an Error.
            setResult(Activity.RESULT_CANCELED)
        } else {
            // putting the decoded string in the Result intent
            val resultIntent = Intent()
            // This key must match the one read in QrCodeManager.handleScannerResult.
            resultIntent.putExtra("decodedString", decodedString)
            setResult(Activity.RESULT_OK, resultIntent)
        }

        super.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("currentStatus", currentStatus)
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Assigning through the setter redraws the UI for the restored status, which may ask for
        // the permission again.
        currentStatus = savedInstanceState.getSerializable("currentStatus") as ActivityStatus? ?: ActivityStatus.SCANNER
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Update the view depending on the current status and the content of the intent
     */
    private fun updateUI() {
        when (currentStatus) {
            ActivityStatus.SCANNER -> {
                // setting scanner layout
                supportActionBar?.title = "QRCode Scanner"
                findViewById<ImageView>(R.id.generatedQrCodeImageView).visibility = View.GONE
                findViewById<TextView>(R.id.swapButtonTextView).text = getString(R.string.swap_button_text_scanner_view)

                // Without permission, the camera view is hidden and a request is made. Access is
                // granted only after onRequestPermissionsResult calls updateUI again.
                if (!checkPermission()) {
                    // QrScanner is active and permission isn't given, request permission and show warningLayout
                    findViewById<LinearLayout>(R.id.warningLayout).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.swapButtonImageView).setImageResource(R.drawable.ic_qr_code)
                    findViewById<TextView>(R.id.swapButtonTextView).setTextColor(resources.getColor(R.color.primaryTextColor, null))
                    findViewById<TextView>(R.id.warningLayoutTextView).text = getString(R.string.no_camera_permission)
                    findViewById<BarcodeView>(R.id.barcodeScannerView).visibility = View.GONE

                    requestPermission()
                } else {
                    // If QrScanner is active and permission is given : hide warning layout, show barcodeView and resume it.
                    findViewById<LinearLayout>(R.id.warningLayout).visibility = View.GONE
                    findViewById<ImageView>(R.id.swapButtonImageView).setImageResource(R.drawable.ic_qr_code_white)
                    findViewById<TextView>(R.id.swapButtonTextView).setTextColor(Color.WHITE)

                    findViewById<BarcodeView>(R.id.barcodeScannerView).visibility = View.VISIBLE
                    // Resuming here also covers the first grant, when onResume ran before the
                    // permission existed.
                    findViewById<BarcodeView>(R.id.barcodeScannerView).resume()
                }
            }

            ActivityStatus.GENERATOR -> {
                // setting generator layout
                supportActionBar?.title = "QRCode Generator"
                findViewById<BarcodeView>(R.id.barcodeScannerView).visibility = View.GONE
                // The camera is paused so it does not keep running behind the generated-code
                // image.
                findViewById<BarcodeView>(R.id.barcodeScannerView).pause()
                findViewById<ImageView>(R.id.swapButtonImageView).setImageResource(R.drawable.ic_menu_camera)
                findViewById<TextView>(R.id.swapButtonTextView).text = getString(R.string.swap_button_text_generator_view)
                findViewById<TextView>(R.id.swapButtonTextView).setTextColor(resources.getColor(R.color.primaryTextColor, null))
                if (validQRCodeGenerated) {
                    findViewById<ImageView>(R.id.generatedQrCodeImageView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.warningLayout).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.generatedQrCodeImageView).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.warningLayout).visibility = View.VISIBLE
                    // This is reached when the content could not be encoded, or when no content was
                    // passed, which normally cannot happen because the swap button is hidden then.
                    findViewById<TextView>(R.id.warningLayoutTextView).text = getString(R.string.qrcode_generation_failure_text)
                }
            }
        }
    }

    /**
     * Check if camera permission is given
     * @return true if the camera permission is given
     */
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Ask for the camera permission
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), requestPermissionCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == requestPermissionCode) {
            // On denial nothing changes, and the warning layout stays visible until the status is
            // set to SCANNER again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateUI()
            }
        } else {
            // Other request codes go to the default handling so that fragments can receive their
            // own results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
