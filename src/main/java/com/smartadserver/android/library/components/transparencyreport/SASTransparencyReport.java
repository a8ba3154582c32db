/*
 * Builds an ACTION_SEND_MULTIPLE email intent whose recipient, subject and body come from string
 * resources, and turns each attachment into a file in the app cache directory that is shared
 * through a FileProvider content URI. The constructor first empties that attachments directory,
 * then writes the new files and puts their URIs on the intent. canOpen checks that some activity
 * can handle the intent, and open starts it only in that case.
 */
package com.smartadserver.android.library.components.transparencyreport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smartadserver.android.coresdk.util.SCSAppUtil;
import com.smartadserver.android.library.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link SASTransparencyReport} allows to open a pre-populated email draft in order to send a Transparency Report.
 */
public class SASTransparencyReport {

    /**
     * A filename and raw bytes, written to a cache file of that name; two attachments with the
     * same filename share one file, so the later content wins for both URIs.
     */
    public static class Attachment {

        private String filename;
        private byte[] content;

        public Attachment(@NonNull String filename, @NonNull byte[] content) {
            this.filename = filename;
            this.content = content;
        }

    }

    private static final String ATTACHMENTS_DIRECTORY = "com.smartadserver.android.library.transparencyreport";
    /**
     * The placeholder is swapped at runtime for the package name in getProviderAuthority.
     */
    private static final String PROVIDER_AUTHORITY = "${applicationId}.smartadserver.transparencyreport";

    private Context context;
    private Intent emailIntent;

    /* appName and packageName fill the subject template; all four details fill the body template */
    public SASTransparencyReport(@NonNull Context context, @NonNull String to, @NonNull String appName, @NonNull String packageName,
                                 @NonNull String sdkVersion, @NonNull String reportReason,
                                 @Nullable List<Attachment> attachments) {
        this.context = context;
        // Runs before any attachment is written, so the directory holds only this report's files;
        // it also deletes files that any earlier instance wrote there.
        cleanAttachmentsDirectory();
        emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.sas_transparencyreport_mail_title, appName, packageName));
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                context.getResources().getString(R.string.sas_transparencyreport_mail_body, reportReason, appName, packageName, sdkVersion));
        // With a null list, neither EXTRA_STREAM nor the flags are set; an empty list still adds
        // an empty URI list and both flags.
        if (attachments != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (Attachment attachment: attachments) {
                Uri uri = createAttachmentUri(context, attachment);
                // An attachment whose directory or file could not be created or written is dropped
                // without notice.
                if (uri != null) {
                    uris.add(uri);
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The read grant lets the receiving email app open the content URIs;
            // FLAG_ACTIVITY_NEW_TASK allows starting from a Context that is not an Activity.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * @return true if an email client is installed on the user device to display the email intent, else false
     */
    public boolean canOpen() {
        PackageManager packageManager = context.getPackageManager();
        return emailIntent.resolveActivity(packageManager) != null;
    }

    /**
     * Opens the email intent
     * @return true if the email intent has been successfully opened, else false
     */
    public boolean open() {
        try {
            if (canOpen()) {
                context.startActivity(emailIntent);
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            Log.e("SASTransparencyReport", "Open failed: ", e);
            return false;
        }

    }

    private Uri createAttachmentUri(@NonNull Context context, @NonNull Attachment attachment) {
        /* Create attachment directory in cache dir */
        File attachmentsDirectory = new File(context.getCacheDir(), ATTACHMENTS_DIRECTORY);
        if (!attachmentsDirectory.exists()) {
            boolean created = attachmentsDirectory.mkdirs();
            if (!created) {
                return null;
            }
        }
        /* Write attachment content into cache dir */
        File attachmentFile = new File(attachmentsDirectory, attachment.filename);
        if (!attachmentFile.exists()) {
            try {
                attachmentFile.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        try {
            // FileOutputStream truncates an existing file, so content left from an older write
            // under the same name is replaced.
            FileOutputStream fos = new FileOutputStream(attachmentFile);
            fos.write(attachment.content);
            fos.close();
        } catch (IOException e) {
            return null;
        }
        /* Generate attachment uri thanks to FileProvider*/
        return FileProvider.getUriForFile(context, getProviderAuthority(), attachmentFile);
    }

    private String getProviderAuthority() {
        // For example, the package name "com.example.app" gives the authority
        // "com.example.app.smartadserver.transparencyreport".
        return PROVIDER_AUTHORITY.replace("${applicationId}", SCSAppUtil.getSharedInstance(context).getPackageName());
    }


    private void cleanAttachmentsDirectory() {
        File attachmentsDirectory = new File(context.getCacheDir(), ATTACHMENTS_DIRECTORY);
        // listFiles returns null when the directory does not exist yet, as on first use; only its
        // direct entries are deleted and delete failures are ignored.
        File[] files = attachmentsDirectory.listFiles();
        if (files != null) {
            for (File f: files) {
                f.delete();
            }
        }
    }

    /**
     * Empty subclass of the androidx FileProvider; the getUriForFile call in createAttachmentUri
     * is the inherited static method reached through this class.
     */
    public static class FileProvider extends androidx.core.content.FileProvider {
    }
}
