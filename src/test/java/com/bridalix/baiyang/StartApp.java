/*
 * Walks the app's start path the way a user would see it. start builds PrivacyActivity, reports
 * and taps its dialog when one is shown, then runs the main looper past the delayed start. It then
 * launches MainActivity from the intent it received and waits for the ranking request. The two
 * static helpers are shared with MainActivityTest, which uses them to reach the WebView and to
 * wait for the request's log.
 */
package com.bridalix.baiyang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (see README): launches PrivacyActivity as Android's launcher would, in Robolectric,
 * prints the app's log and what the screen shows, taps the button named by -Dbutton (Agree or Exit)
 * and starts the activity that PrivacyActivity asks for from the intent it gave.
 * Surefire's default includes skip it; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Routes Robolectric's log to standard output, so the app's own log lines print between
        // the SCREEN lines.
        ShadowLog.stream = System.out;
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog means consent is already stored, so nothing is tapped and the delayed start is
        // awaited instead.
        if (dialog != null) {
            System.out.println("SCREEN: dialog \"" + shadowOf(dialog).getTitle() + "\" with buttons ["
                    + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
            // Any value other than Exit, the default included, taps Agree.
            String button = System.getProperty("button", "Agree");
            System.out.println("TAP: " + button);
            dialog.getButton("Exit".equals(button)
                    ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // 500 ms is the delay before a returning user's start, and idling also runs any work the
        // tap posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(privacy).getNextStartedActivity();
        System.out.println("SCREEN: PrivacyActivity finishing: " + privacy.isFinishing()
                + "; next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
        if (next == null) {
            return;
        }
        // Building MainActivity with the captured intent gives it the extras PrivacyActivity set.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("SCREEN: MainActivity, WebView loading " + shadowOf(webViewOf(main)).getLastLoadedUrl());
        awaitRankingCheck();
    }

    /** Cordova's SystemWebView, the content view of a CordovaActivity. */
    static WebView webViewOf(Activity activity) {
        // Relies on the WebView being the first child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The ranking request runs on its own thread: two rules open its log and one closes it. */
    static void awaitRankingCheck() throws InterruptedException {
        // Polls every 100 ms, at most 100 times (about 10 seconds), until the separator line has
        // been logged three times; on timeout it simply returns and leaves the failure to the
        // caller's checks.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("NativeNetworkTest").stream()
                .filter(item -> item.msg.equals("=============================================")).count() < 3; i++) {
            Thread.sleep(100);
        }
    }
}
