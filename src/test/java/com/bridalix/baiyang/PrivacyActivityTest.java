/*
 * Checks PrivacyActivity's consent flow under Robolectric. A first launch shows a non-cancelable
 * dialog holding the policy. Agree stores PrivacyAccepted in the PlayerPrefs preferences and
 * starts MainActivity, Exit stores nothing, and a user who already agreed enters the game after
 * 500 ms with no dialog. launch and tap build the activity through its whole lifecycle and act on
 * the latest AlertDialog; prefs reads the same preferences file the activity writes. One test
 * edits the activity's meta-data so the policy comes from a URL rather than embedded HTML.
 */
package com.bridalix.baiyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the newest dialog Robolectric has seen, which is null when the activity showed none.
     */
    private static AlertDialog launch() {
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Idling the main looper after the click runs whatever the button handler posted, such as
     * starting the next activity, before the caller asserts.
     */
    private static PrivacyActivity tap(int button) {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstLaunchShowsTheEmbeddedPolicyInAModalDialog() {
        AlertDialog dialog = launch();

        assertTrue(dialog.isShowing());
        assertEquals("用户隐私协议", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Agree", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The dialog's custom view is a WebView, and the embedded policy reaches it through
        // loadDataWithBaseURL, not a URL load.
        WebView webView = (WebView) shadowOf(dialog).getView();
        String policy = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(policy.contains("一 应用权限申请与使用情况说明"));
    }

    @Test
    public void policyFromUrlKeepsLinksInTheViewAndReloadsOnceOnError() throws Exception {
        PackageManager pm = context.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(
                new ComponentName(context, PrivacyActivity.class), PackageManager.GET_META_DATA);
        // Changing the registered ActivityInfo's meta-data before launch is what makes the
        // activity see useLocalHtml as false.
        info.metaData.putBoolean("useLocalHtml", false);
        shadowOf(pm).addOrUpdateActivity(info);

        WebView webView = (WebView) shadowOf(launch()).getView();
        assertEquals("https://privacy.example/", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the client took the link itself, loading it in the same WebView, as the
        // following check confirms.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://privacy.example/terms"));
        assertEquals("https://privacy.example/terms", shadowOf(webView).getLastLoadedUrl());
        // null request and error are enough, since only the reload behaviour is checked.
        client.onReceivedError(webView, null, null);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onReceivedError(webView, null, null);  // the reload failed too: no endless reloading
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void agreeStoresConsentAndStartsTheGame() {
        PrivacyActivity activity = tap(DialogInterface.BUTTON_POSITIVE);

        assertTrue(prefs().getBoolean("PrivacyAccepted", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitStoresNothingAndTheDialogShowsAgain() {
        PrivacyActivity activity = tap(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        assertFalse(prefs().contains("PrivacyAccepted"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog second = launch();
        // A new, showing dialog instance on the next launch proves that Exit left no consent
        // behind.
        assertTrue(second != first && second.isShowing());
    }

    @Test
    public void returningUserEntersTheGameAfter500msWithoutDialog() {
        // commit writes synchronously, so the activity reads the stored consent in onCreate.
        prefs().edit().putBoolean("PrivacyAccepted", true).commit();
        // Only onCreate, which posts the delayed start: the later lifecycle steps advance the clock.
        ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class).create();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // At 499 ms the delayed start has not run; one more millisecond reaches the 500 ms delay
        // and the start appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
