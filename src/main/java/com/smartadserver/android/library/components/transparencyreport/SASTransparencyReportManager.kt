package com.smartadserver.android.library.components.transparencyreport

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap

import com.smartadserver.android.coresdk.util.SCSAppUtil
import com.smartadserver.android.library.R
import com.smartadserver.android.library.util.SASConstants
import com.smartadserver.android.library.util.SASLibraryInfo
import com.smartadserver.android.library.util.SASUtil

import java.io.ByteArrayOutputStream

/**
 * Abstract class based implementation of a transparency report manager that must be implemented
 *
 * @param context The activity given context
 */
abstract class SASTransparencyReportManager(val context: Context) {

    /**
     * Display the transparency report dialog
     *
     * @param completionBlock Callback invoked when done with the actions
     */
    fun displayAlertDialog(completionBlock: () -> Unit) {

        val handler = SASUtil.getMainLooperHandler()
        // Posted to the main looper so this can be called from any thread; failures are swallowed
        // and completionBlock is then not called.
        handler.post {
            try {
                val adapter = SASTransparencyReportAlertDialogAdapter(context)
                val alertDialog = AlertDialog.Builder(context)
                    .setAdapter(adapter, null)
                    .setTitle(context.resources.getString(R.string.sas_transparencyreport_dialog_report_title, SASLibraryInfo.getSharedInstance().version))
                    .setPositiveButton(
                        context.resources.getString(R.string.sas_transparencyreport_dialog_report_button_send),
                        DialogInterface.OnClickListener { alert, _ ->

                            // retrieve information for report and send it asynchronously
                            sendTransparencyReport(adapter.getSelectedInformation(), completionBlock)

                            // Runs as soon as Send is tapped; sendTransparencyReport receives
                            // completionBlock only for its error dialog.
                            completionBlock()
                            alert.dismiss()
                        })
                    .setNegativeButton(
                        context.resources.getString(R.string.sas_transparencyreport_dialog_report_button_cancel),
                        DialogInterface.OnClickListener { alert, _ ->

                            completionBlock()
                            alert.dismiss()
                        }
                    )
                    .create()

                // The adapter needs this reference to toggle the positive button, which exists
                // only once the dialog is shown.
                adapter.alertDialog = alertDialog
                alertDialog.show()

                // disable "Send Report" button, as nothing has been selected yet
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
            } catch (ex: Throwable) {
                // dialog could not be displayed
            }

        }
    }

    /**
     * Returns null when no screenshot is available; the report is then sent without an image
     * attachment.
     */
    abstract fun getScreenshotBitmap(): Bitmap?

    /**
     * Build the transparency report and open it
     *
     * @param info The selected report reason
     * @param completionBlock Callback invoked when the error dialog is dismissed
     */
    internal fun sendTransparencyReport(info: String, completionBlock: () -> Unit) {
        // build the report off the main thread
        Thread(Runnable {
            // Both attachments are optional; the report is still built with an empty list.
            val adAttachmentList = ArrayList<SASTransparencyReport.Attachment>()

            getAdResponse()?.let {
                adAttachmentList.add(
                    SASTransparencyReport.Attachment(
                        "Smart_Ad_Response.txt",
                        it.toByteArray()
                    )
                )
            }

            // jpg compression
            getScreenshotBitmap()?.let {
                val byteStream = ByteArrayOutputStream()
                // JPEG quality 80 on Android's 0–100 scale.
                it.compress(Bitmap.CompressFormat.JPEG, 80, byteStream)
                val bitmapData = byteStream.toByteArray()
                adAttachmentList.add(
                    SASTransparencyReport.Attachment(
                        "Smart_Ad_Capture.jpg", bitmapData
                    )
                )
            }

            // Built on the worker thread; only opening it is posted back to the main thread.
            val transparencyReport = SASTransparencyReport(
                context, SASConstants.TransparencyReport.MAIL_RECIPIENT,
                SCSAppUtil.getSharedInstance(context).getAppName(),
                SCSAppUtil.getSharedInstance(context).getPackageName(),
                SASLibraryInfo.getSharedInstance().version,
                info,
                adAttachmentList
            )
            // open the report on the main thread
            val handler = SASUtil.getMainLooperHandler()
            handler.post {
                // Only when open() returns false does the error dialog appear, and its OK button
                // calls completionBlock.
                if (!transparencyReport.open()) {
                    // error during transparency report display
                    try {
                        AlertDialog.Builder(context)
                            .setMessage(R.string.sas_transparencyreport_dialog_cannot_send_report_email)
                            .setNeutralButton(
                                android.R.string.ok,
                                DialogInterface.OnClickListener { dialog, _ -> completionBlock(); dialog.dismiss() })
                            .show()
                    } catch (ex: Throwable) {
                        // error dialog could not be displayed
                    }
                }
            }
        }).start()
    }

    /**
     * Retrieve the current ad response information
     *
     * @return The String representing the ad information
     */
    abstract fun getAdResponse() : String?
}
