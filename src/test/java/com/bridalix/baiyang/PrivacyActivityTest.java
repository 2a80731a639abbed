package com.bridalix.baiyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private static AlertDialog launch() {
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstLaunchShowsTheEmbeddedPolicyInAModalDialog() {
        AlertDialog dialog = launch();

        assertTrue(dialog.isShowing());
        assertEquals("用户隐私协议", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Agree", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        WebView webView = (WebView) shadowOf(dialog).getView();
        String policy = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(policy.contains("一 应用权限申请与使用情况说明"));
    }
}
