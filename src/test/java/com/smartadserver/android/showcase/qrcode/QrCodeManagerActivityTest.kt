/*
 * Tests the QR code scanner opened from the Ad Viewer, reusing openAdViewer and fill from the Ad
 * Viewer tests. Without the CAMERA permission, the scanner shows its message and can switch to a
 * generator, whose bitmap is decoded back with zxing's QRCodeReader and compared as JSON. With the
 * permission granted, scan posts a decode-succeeded message to the BarcodeView's result handler,
 * then reads the form once MainActivity is back on top. form joins the six fields and the ad type
 * with bars, so a single string compares the whole form.
 */
package com.smartadserver.android.showcase.qrcode

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.app.AlertDialog
import android.os.Handler
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.smartadserver.android.StandIn
import com.smartadserver.android.showcase.AppHost
import com.smartadserver.android.showcase.MainActivity
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.adviewer.fill
import com.smartadserver.android.showcase.adviewer.openAdViewer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The Ad Viewer's QR code scanner: its message without the camera permission, the QR code of the current placement,
 * and the scanned texts that fill the form. The camera gives no frames here: a scan is handed to the scanner view as
 * its decoder thread hands it a decoded barcode.
 */
@RunWith(RobolectricTestRunner::class)
class QrCodeManagerActivityTest {

    private val host = AppHost()

    @Before
    fun openAdViewer() {
        StandIn.clear()
        host.openAdViewer()
    }

    private fun openScanner() = host.click("Scan a QR code").until("the scanner") { host.top is QrCodeManagerActivity }

    /** Scans the text, then waits for the Ad Viewer. */
    private fun scan(text: String) {
        val scanner = host.view<BarcodeView>(R.id.barcodeScannerView)
        // resultHandler is a private field of the scanner view, so it is read by reflection.
        val resultHandler = ReflectionHelpers.getField<Handler>(scanner, "resultHandler")
        // The Result carries the text, with null raw bytes and result points, in the QR_CODE
        // format; the BarcodeResult has no source image.
        resultHandler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
        // idle(0) after MainActivity is back lets the form be filled before form() reads it.
        host.until("the Ad Viewer") { host.top is MainActivity }.idle(0)
    }

    private fun form() = listOf(R.id.siteIdEditText, R.id.pageIdEditText, R.id.formatIdEditText, R.id.targetingEditText, R.id.baseUrlEditText, R.id.consentStringEditText)
        .joinToString("|") { host.text(it) } + "|" + host.view<Spinner>(R.id.adTypeSpinner).selectedItem

    @Test
    fun withoutTheCameraTheScannerShowsItsMessageAndSwapsToTheQrCodeOfThePlacement() {
        host.fill("1", "1002", "102", type = 1, baseUrl = "https://ads.example")
        openScanner()
        // One activity shows both modes, and the action bar title tells them apart.
        assertEquals("QRCode Scanner", (host.top as AppCompatActivity).supportActionBar!!.title)
        assertTrue(host.texts().toString(), host.texts().contains("The camera permission is needed to scan a QR code."))

        host.click("Show QR code")
        assertEquals("QRCode Generator", (host.top as AppCompatActivity).supportActionBar!!.title)
        val bitmap = (host.view<ImageView>(R.id.generatedQrCodeImageView).drawable as BitmapDrawable).bitmap
        // getPixels copies the pixels row by row, with the width as stride, in the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // PURE_BARCODE tells the reader that the image holds only the code, unrotated, which a
        // generated bitmap satisfies.
        val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true))
        // The code holds the placement as JSON: siteId, formatId and adType as numbers, pageId as
        // a string, the empty targeting and the base URL. No consent string appears, since that
        // field is empty here. Comparing through JSONObject.toString makes the expected text use
        // its escaped slashes.
        assertEquals("""{"siteId":1,"pageId":"1002","formatId":102,"targeting":"","adType":1,"customBaseUrl":"https:\/\/ads.example"}""", JSONObject(code.text).toString())
    }

    @Test
    fun aPlacementTooLongForAQrCodeShowsTheWarning() {
        // A 3000-character consent string goes into the placement and makes it too long for a QR
        // code.
        host.fill("1", "1002", "102", consent = "C".repeat(3000))
        openScanner().click("Show QR code")
        assertTrue(host.texts().toString(), host.texts().contains("The QR code could not be generated."))
    }

    @Test
    fun aScannedPlacementFillsTheFormAndOtherTextIsRefused() {
        // The permission is granted through the application's shadow, so the scanner runs instead
        // of showing its message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openScanner()
        scan("1/1001/101/k=v")
        // A slash-separated text fills site, page, format and targeting and leaves base URL and
        // consent empty; with no type in it, the spinner shows Banner.
        assertEquals("1|1001|101|k=v|||Banner", form())
        assertTrue(host.texts().toString(), host.texts().contains("toast: Placement updated."))

        openScanner()
        scan("a text")
        assertTrue(host.texts().toString(), host.texts().contains("toast: No valid URL or placement were found."))
    }

    @Test
    fun aScannedPlacementWithBaseUrlAndConsentStringAsksWhatToReplace() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openScanner()
        scan("""{"siteId":1,"pageId":"1003","formatId":103,"adType":2,"customBaseUrl":"https://ads.example","customConsentString":"CONSENT-2"}""")
        // With a base URL and a consent string in the code, the app asks first. The dialog lists
        // each part with its value, the placement as "1 / 1003 / 103 / " with its empty targeting.
        assertTrue(host.texts().toString(), host.texts().containsAll(listOf("What do you want to replace?", "Placement", "1 / 1003 / 103 / ", "Base URL", "https://ads.example", "Consent String", "CONSENT-2")))

        // the base URL's box, the second row
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.getChildAt(1).findViewById<CheckBox>(R.id.checkBox).performClick()
        // The placement and the ticked base URL are applied, while the unticked consent string is
        // not. adType 2 shows as Rewarded.
        host.click("Replace")
        assertEquals("1|1003|103||https://ads.example||Rewarded", form())
    }
}
