/*
 * Walks the transparency report of a loaded banner end to end. A mail activity and the library's
 * file provider are registered, a banner loads an ad from StandIn, and longPress() holds a touch
 * on its web view until the report dialog opens. The test checks the reason list and that Send
 * stays disabled until a reason is checked. It then sends the report and reads the mail intent,
 * its attachments and the ad response through the provider. A second long press is cancelled and
 * must start no activity.
 */
package com.smartadserver.android.library.components.transparencyreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.smartadserver.android.StandIn;
import com.smartadserver.android.library.R;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.ui.SASBannerView;
import com.smartadserver.android.library.util.SASConfiguration;
import com.smartadserver.android.library.util.SASConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The transparency report of a shown ad: a long press on the banner opens its dialog, and Send mails the ad's
 * response and a capture of it, shared through the library's file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SASTransparencyReportManagerTest {

    /**
     * Must match the authority the manifest declares, since resolveContentProvider looks it up and
     * the attachment URIs are built on it.
     */
    private static final String AUTHORITY = "com.smartadserver.android.showcase.smartadserver.transparencyreport";

    private AlertDialog longPress(SASBannerView banner) {
        // The dialog shown before is remembered, so a new one can be told apart from an earlier
        // press's dialog.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        // Only a DOWN is dispatched, with no UP, so the touch stays held while the clock advances.
        banner.getWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 100 ms short of the minimum press duration no dialog may open; the next 100 ms then
        // reaches the minimum exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SASConstants.TransparencyReport.REPORT_MINIMUM_PRESS_DURATION - 100));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == previous);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The same dialog object would mean no new report opened.
        assertTrue(dialog != previous && dialog.isShowing());
        return dialog;
    }

    @Test
    public void aLongPressOnTheAdOpensTheReportThatSendsTheAdsResponseAndCaptureOrIsCancelled() throws Exception {
        StandIn.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Site id 1 configures the library before the banner loads.
        SASConfiguration.getSharedInstance().configure(activity, 1);
        // a mail application
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        // An activity that answers ACTION_SEND_MULTIPLE for plain/text, so the report's mail
        // intent has somewhere to go.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "plain/text");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // the library's file provider, as the manifest declares it
        Robolectric.buildContentProvider(SASTransparencyReport.FileProvider.class)
                .create(activity.getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA));

        SASBannerView banner = new SASBannerView(activity);
        // The banner becomes the activity's content, so its web view is part of the window.
        activity.setContentView(banner);
        // A one-element array lets the anonymous listener hand the loaded ad back to the test.
        SASAdElement[] loaded = new SASAdElement[1];
        banner.setBannerListener(new SASBannerView.BannerListener() {
            public void onBannerAdLoaded(SASBannerView view, SASAdElement adElement) { loaded[0] = adElement; }
            public void onBannerAdFailedToLoad(SASBannerView view, Exception e) { }
            public void onBannerAdResized(SASBannerView view) { }
            public void onBannerAdExpanded(SASBannerView view) { }
            public void onBannerAdCollapsed(SASBannerView view) { }
            public void onBannerAdClosed(SASBannerView view) { }
            public void onBannerAdClicked(SASBannerView view) { }
            public void onBannerAdVideoEvent(SASBannerView view, int videoEvent) { }
        });
        banner.loadAd(new SASAdPlacement(1, 1001, 101, ""));
        // The load is awaited, since the long press needs the ad shown.
        StandIn.await("the banner", 10000, () -> loaded[0] != null);

        AlertDialog dialog = longPress(banner);
        // The first row is the header text, so the reasons start at index 1 and Undesirable ad is
        // index 3.
        ListAdapter reasons = dialog.getListView().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < reasons.getCount(); i++) {
            texts.add(((TextView) reasons.getView(i, null, dialog.getListView()).findViewById(R.id.descriptionTextView)).getText().toString());
        }
        assertEquals("[Why are you reporting this ad?, Layout issue, Missing ad, Undesirable ad, Malicious ad, Other]", texts.toString());
        // Send is disabled until a reason is checked.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((RadioButton) reasons.getView(3, null, dialog.getListView()).findViewById(R.id.radioButton)).setChecked(true);
        // Robolectric's web view takes no size from layouts: it gets the banner's, for its capture
        banner.getWebView().setRight(320);
        // A 320 by 50 size gives the capture something to draw.
        banner.getWebView().setBottom(50);
        // Send starts the mail activity, which the test polls for below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] mailIntent = new Intent[1];
        StandIn.await("the report mail", 10000, () -> (mailIntent[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mailIntent[0].getAction());
        assertArrayEquals(new String[]{SASConstants.TransparencyReport.MAIL_RECIPIENT}, mailIntent[0].getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body begins with the checked reason's index and label, 3 here.
        assertTrue(mailIntent[0].getStringExtra(Intent.EXTRA_TEXT).startsWith("Reason: 3 - Undesirable ad"));
        ArrayList<Uri> attachments = mailIntent[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments, the response text and then the capture image, both under the provider's
        // transparencyreport path.
        assertEquals("[content://" + AUTHORITY + "/transparencyreport/Smart_Ad_Response.txt, content://" + AUTHORITY
                + "/transparencyreport/Smart_Ad_Capture.jpg]", attachments.toString());
        // read through the provider (the stream is left open: closing its descriptor needs java.io opened to Robolectric)
        InputStream response = activity.getContentResolver().openInputStream(attachments.get(0));
        // The attached response equals the raw response of the ad the banner loaded.
        assertEquals(loaded[0].getAdResponseString(), new String(response.readAllBytes(), StandardCharsets.UTF_8));

        dialog = longPress(banner);
        // Cancel closes the dialog; idling runs pending work before the checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Null means no activity started after the report mail.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        banner.onDestroy();
    }
}
