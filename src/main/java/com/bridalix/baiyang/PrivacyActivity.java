/*
 * Gates entry to the game behind a privacy consent dialog. onCreate reads this activity's manifest
 * meta-data to choose between built-in policy text and a remote policy page, then checks a stored
 * consent flag in the "PlayerPrefs" preferences. If consent was stored earlier, it waits 500 ms
 * and starts MainActivity; otherwise it shows a dialog that cannot be cancelled and holds a
 * WebView with the policy. Agree stores the flag and starts MainActivity, while Exit only closes
 * this activity.
 */
package com.bridalix.baiyang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 隐私政策启动页面
// 支持使用本地html文本或URL方式用户隐私协议
// 通过AndroidManifest.xml配置：
//         <meta-data android:name="privacyUrl" android:value="隐私政策地址 https://xxx/privacypolicy.html" />
//         <meta-data android:name="useLocalHtml" android:value="false/true" />
public class PrivacyActivity extends Activity implements DialogInterface.OnClickListener {

    private static final String TAG = "PrivacyActivity";
    /**
     * These three flags are read only by the log lines in onCreate, and no branch in this class
     * depends on them.
     */
    private static final boolean PRIVACY_ENABLED = true;
    private static final boolean USE_UNI_AD = false;
    private static final boolean TAPTAP_ENABLED = false;
    
    /**
     * Replaced in onCreate by the "useLocalHtml" meta-data value, which falls back to true when
     * that key is absent.
     */
    boolean useLocalHtml = true;
    /**
     * Replaced in onCreate by the "privacyUrl" meta-data value whenever the lookup succeeds, so
     * this initial value stays only if that lookup throws.
     */
    String privacyUrl = "https://privacy.example/";
    /**
     * Plain policy text with no markup, shown in the WebView only when useLocalHtml is true.
     */
    final String htmlStr = "作为 星卡奇缘 的运营者,我们深知个人信息对您的重要性,我们将按照法律的规定,保护您个人信息及隐私安全,请您务必仔细阅读并透彻理解本政策，特别是以粗体/粗体下划线标识的条款，您应重点阅读，在确认充分理解并同意后再开始使用。\n " +
            "一 应用权限申请与使用情况说明\n" +
            "权限 WRITE_EXT ERNAL_STO RAGE \n" +
            "使用者 com.unity3d.player \n" +
            "用途 获取SDCard数据、获取AndroidID\n" +
            "权限 WRITE_EXT \n" +
            "使用者 com.unity3d.player \n" +
            "用途 游戏数据保存,写入数据\n" +
            "权限 READ_PHONE_STATE \n" +
            "使用者 字节跳动SDK \n" +
            "用途 广告投放及广告监测归因、反作弊\n" +
            "权限 ACCESS_COARSE_LOCATION \n" +
            "使用者 字节跳动SDK \n" +
            "用途 精准广告投放及反作弊\n" +
            "权限 ACCESS_FINE_LOCATION \n" +
            "使用者 字节跳动SDK \n" +
            "用途 广告投放及广告监测归因、反作弊\n" +
            "权限 ACCESS_WIFI_STATE \n" +
            "使用者 字节跳动SDK \n" +
            "用途 广告投放及广告监测归因、反作弊\n" +
            "权限 WRITE_EXTERNAL_STORAGE \n" +
            "使用者 字节跳动SDK \n" +
            "用途 应用下载广告投放及广告素材存储\n" +
            "权限 READ_EXTERNAL_STORAGE \n" +
            "使用者 字节跳动SDK \n" +
            "用途 应用下载广告投放及广告素材存储\n" +
            "权限 QUERY_ALL_PACKAGES \n" +
            "使用者 字节跳动SDK \n" +
            "用途 广告投放、反作弊\n" +
            "权限 ACCESS_NETWORK_STATE\n" +
            "使用者 字节跳动SDK\n" +
            "用途 查询网络状态，保证用户网络连接状态并在有变更时提供相应服务\n" +
            "权限 REQUEST_INSTALL_PACKAGES\n" +
            "使用者 字节跳动SDK\n" +
            "用途 广告SDK需要（获取已安装应用列表，避免重复安装）\n" +
            "权限 GET_TASKS\n" +
            "使用者 字节跳动SDK\n" +
            "用途 获取运行应用列表，优化软件体验，保证服务流畅\n" +
            "权限 WAKE_LOCK\n" +
            "使用者 字节跳动SDK\n" +
            "用途 广告SDK需要（避免息屏）\n" +
            "二 我们如何收集和使用个人信息\n" +
            "在您使用App软件及服务的过程中，我们将根据合法、正当、必要的原则，收集信息。我们收集或您提供的信息将用于：\n" +
            "1.保障产品的正常基础运行；\n" +
            "2.实现各项功能和服务；\n" +
            "3.优化、改善产品和服务；\n" +
            "4.保障产品、服务以及用户使用安全；\n" +
            "5.遵循法律法规与国家标准的规定。\n" +
            "（一）我们直接收集与使用的个人信息\n" +
            "我们会按照如下方式收集您在使用服务时主动提供的，以及通过自动化手段收集您在使用功能或接受服务过程中产生的信息：\n" +
            "1.保障App 软件及相关服务的正常运行\n" +
            "当您使用App软件及相关服务时，为了保障软件与服务的正常运行，优化游戏产品性能，提升您的游戏体验并保障您的账号安全， " +
            "我们会收集您的Android ID(目的:提高广告变现能力)、OAID(目的:提高广告变现能力)、IDFA(目的:提高广告变现能力)、SD卡数据、软件安装列表、硬件型号、操作系统版本号、国际移动设备识别码（IMEI）、唯一设备标识符、网络设备硬件地址（MAC）、IP 地址、软件版本号、网络接入方式及类型、操作日志等信息。 " +
            "请您了解，这些信息是我们提供服务和保障产品正常运行所必须收集的基本信息。\n" +
            "三、我们如何存储个人信息\n" +
            "（一）信息存储的地点\n" +
            "我们依照法律法规的规定，将在境内运营过程中收集和产生的您的个人信息存储于中华人民共和国境内。 " +
            "目前，我们不会将上述信息传输至境外，如果我们向境外传输，我们将会遵循相关国家规定或者征求您的同意。\n" +
            "（二）存储期限\n" +
            "我们仅在为提供App软件及服务之目的所必需的期间内保留您的个人信息。超出必要期限后，我们将对您的个人信息进行删除或匿名化处理，但法律法规另有规定的除外。\n" +
            "四、我们如何保护个人信息安全\n" +
            "（一）我们非常重视您个人信息的安全，将努力采取合理的安全措施（包括技术方面和管理方面）来保护您的个人信息，" +
            "防止您提供的个人信息被不当使用或未经授权的情况下被访问、公开披露、使用、修改、损坏、丢失或泄漏。\n" +
            "（二）我们会使用不低于行业同行的加密技术、匿名化处理等合理可行的手段保护您的个人信息，并使用安全保护机制防止您的个人信息遭到恶意攻击。\n" +
            "（三）我们会建立专门的安全部门、安全管理制度、数据安全流程保障您的个人信息安全。 " +
            "我们采取严格的数据使用和访问制度，确保只有授权人员才可访问您的个人信息，并适时对数据和技术进行安全审计。\n" +
            "（四）尽管已经采取了上述合理有效措施，并已经遵守了相关法律规定要求的标准，但请您理解，由于技术的限制以及可能存在的各种恶意手段，即便我们已经竭尽所能，仍有可能无法保证您的个人信息的绝对安全。\n" +
            "五、未成年人保护\n" +
            "我们非常重视对未成年人个人信息的保护。如果您是18周岁以下的未成年人，在使用我们的产品和/或服务前，应请您的监护人仔细阅读本隐私政策，并在征得您监护人同意的前提下使用我们的产品和/或服务或者向我们提供信息。\n" +
            "如您对本隐私政策有任何疑问，可通过以下方式联系我们：10000000000";

    /**
     * The meta-data must be read before the consent check, because ShowPrivacyDialog relies on
     * useLocalHtml and privacyUrl.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        Log.e(TAG, "================= PrivacyActivity 启动 =================");
        Log.e(TAG, "PRIVACY_ENABLED = " + PRIVACY_ENABLED);
        Log.e(TAG, "USE_UNI_AD = " + USE_UNI_AD);
        Log.e(TAG, "TAPTAP_ENABLED = " + TAPTAP_ENABLED);
        
        Log.e("UniAdTest", "=============================================");
        Log.e("UniAdTest", "=== PrivacyActivity onCreate - 代码已加载 ===");
        Log.e("UniAdTest", "=============================================");
        Log.e("UniAdTest", "use_uni_ad: " + (USE_UNI_AD ? "True" : "False"));
        Log.e("UniAdTest", "AppID: " + "YOUR_APP_ID");
        Log.e("UniAdTest", "AdID: " + "YOUR_AD_ID");
        Log.e("UniAdTest", "privacy_enabled: " + (PRIVACY_ENABLED ? "True" : "False"));
        
        Log.e("TapTapTest", "=============================================");
        Log.e("TapTapTest", "=== PrivacyActivity onCreate - 代码已加载 ===");
        Log.e("TapTapTest", "=============================================");
        Log.e("TapTapTest", "taptap_enabled: " + (TAPTAP_ENABLED ? "True" : "False"));
        Log.e("TapTapTest", "clientId: " + "");
        
        try {
            // Reads meta-data declared on this activity's own manifest entry, not on the
            // application entry.
            ActivityInfo activityInfo =
                    getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            useLocalHtml = activityInfo.metaData.getBoolean("useLocalHtml", true);
            privacyUrl = activityInfo.metaData.getString("privacyUrl");
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the fields keep their initial values and startup carries on.
            e.printStackTrace();
        }
        
        // The flag is persisted, so after one Agree every later launch takes this early return and
        // never builds the dialog.
        if (GetPrivacyAccept()) {
            Log.e(TAG, "用户已经同意过隐私政策，准备进入游戏");
            EnterGameDirectly();
            return;
        }
        Log.e(TAG, "用户未同意过隐私政策，显示隐私政策");
        ShowPrivacyDialog();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Exit closes the activity without storing anything, so the dialog shows again on the
        // next launch. Any other button value is ignored.
        if (which != DialogInterface.BUTTON_NEGATIVE) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Log.d(TAG, "用户点击同意隐私政策");
                // The flag is written before the game starts, so the next launch skips the dialog
                // even if starting MainActivity fails.
                SetPrivacyAccept(true);
                EnterMainActivity();
            }
        } else {
            finish();
        }
    }

    /**
     * Builds the WebView, loads the chosen content and wraps it in a dialog whose two buttons
     * report back to onClick.
     */
    private void ShowPrivacyDialog() {
        WebView webView = new WebView(this);
        if (useLocalHtml) {
            // A null base URL loads the string as a standalone document that has no origin for
            // resolving relative links.
            webView.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(privacyUrl);
            webView.setWebViewClient(new WebViewClient() {
                // One flag per client, so each shown dialog allows at most one automatic reload.
                private boolean reloaded;

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Every link opens inside the same WebView, and returning true stops the
                    // system from handing it to an external browser.
                    webView.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                    // The first reported load error reloads the whole current page; later errors
                    // leave it as it is, so a page that keeps failing does not reload endlessly.
                    if (!reloaded) {
                        reloaded = true;
                        webView.reload();
                    }
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    // Only delegates to the default handler and adds no behaviour of its own.
                    super.onPageFinished(webView, url);
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With cancelling disabled, the back key and touches outside the dialog cannot close it,
        // so only Exit or Agree can.
        builder.setCancelable(false);
        builder.setView(webView);
        builder.setTitle("用户隐私协议");
        // Both buttons use this activity as their listener, and onClick tells them apart by the
        // which value.
        builder.setNegativeButton("Exit", this);
        builder.setPositiveButton("Agree", this);
        builder.create().show();
    }

    /**
     * Consent path into the game; unlike EnterGameDirectly, it starts the game immediately with no
     * delay.
     */
    private void EnterMainActivity() {
        enterGame();
    }

    private void EnterGameDirectly() {
        Log.e(TAG, "准备进入游戏，等待日志输出...");
        // A Handler created without arguments posts to the looper of the current thread, which
        // here is the main thread running onCreate, so enterGame runs on the UI thread 500 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enterGame();
            }
        }, 500);
    }

    /**
     * Starts MainActivity by its class-name string and then closes this activity, so Back from the
     * game does not return here.
     */
    private void enterGame() {
        Log.e(TAG, "开始进入游戏...");
        
        try {
            Intent intent = new Intent();
            intent.setClassName(this, "com.bridalix.baiyang.MainActivity");
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "进入游戏失败", e);
            // If starting the activity throws, the error is logged and this activity still closes,
            // which leaves the user with no screen from this class.
            finish();
        }
    }

    private void SetPrivacyAccept(boolean accepted) {
        // Uses the same preferences file name and key that GetPrivacyAccept reads, so both must
        // change together.
        SharedPreferences.Editor edit = getSharedPreferences("PlayerPrefs", MODE_PRIVATE).edit();
        edit.putBoolean("PrivacyAccepted", accepted);
        // apply() writes to disk asynchronously, and the in-memory value is visible to later reads
        // at once.
        edit.apply();
    }

    private boolean GetPrivacyAccept() {
        // A missing key reads as false, so a fresh install or cleared app data shows the dialog
        // again.
        return getSharedPreferences("PlayerPrefs", MODE_PRIVATE).getBoolean("PrivacyAccepted", false);
    }
}
