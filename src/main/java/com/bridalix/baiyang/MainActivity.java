/*
 * Hosts a Cordova app in an immersive, always-on WebView and serves its web assets through a
 * custom WebViewClient that reads them from the APK and strips a header-tagged XOR layer. onCreate
 * calls init(), which tries to install that client right away and again on the next UI-thread
 * turn. onMessage tries once more when Cordova reports "onPageStarted", and the
 * encryptionSetupDone flag makes sure the client is installed only once. Each intercepted request
 * goes to EncryptHelper.tryDecryptResource; a null result hands the request back to Cordova's
 * normal SystemWebViewClient handling. onCreate also starts a background thread that fetches a
 * ranking URL and only logs the outcome.
 */
package com.bridalix.baiyang;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * Becomes true only after setWebViewClient has returned, so a failed or early attempt leaves
     * it false and a later retry in init's posted Runnable or onMessage can still install the
     * client.
     */
    private boolean encryptionSetupDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // appView 在 init() 中创建，所以先调用 super.onCreate() 和 init()，再配置 WebView
        super.onCreate(savedInstanceState);
        // init() builds appView; calling it here is what lets the WebView settings below and the
        // client setup in the overridden init() find a non-null view.
        init();
        Log.d("WebViewConfig", "正在配置 WebView...");

        // 通过 appView 获取 WebView
        try {
            // Any exception while casting or changing settings is caught below, so onCreate still
            // goes on to the display flags, the network thread and loadUrl.
            if (appView != null && appView.getView() instanceof WebView) {
                WebView webView = (WebView) appView.getView();

                android.webkit.WebSettings webSettings = webView.getSettings();
                // These settings allow JavaScript, DOM storage and databases, http subresources
                // inside https pages, and file or content URLs; pages loaded from file URLs may
                // also reach file and any-origin URLs.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setAllowFileAccess(true);
                webSettings.setAllowContentAccess(true);
                webSettings.setAllowFileAccessFromFileURLs(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);

                Log.d("WebViewConfig", "WebView 配置完成！");
            } else {
                Log.e("WebViewConfig", "无法获取 WebView");
            }
        } catch (Exception e) {
            Log.e("WebViewConfig", "配置 WebView 失败", e);
        }

        Log.d("DisplaySettings", "设置沉浸式全屏...");
        // 隐藏状态栏和导航栏（沉浸式全屏）
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // 设置屏幕常亮
        Log.d("DisplaySettings", "设置屏幕常亮...");
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // These lines only write fixed text to the log; nothing in the shown code reads these
        // values.
        Log.e("UniAdTest", "=============================================");
        Log.e("UniAdTest", "=== MainActivity onCreate - 代码已加载 ===");
        Log.e("UniAdTest", "=============================================");
        Log.e("UniAdTest", "use_uni_ad: False");
        Log.e("UniAdTest", "AppID: YOUR_APP_ID");
        Log.e("UniAdTest", "AdID: YOUR_AD_ID");
        Log.e("UniAdTest", "RewardPID: YOUR_REWARD_PID");

        // 原生层网络请求测试
        Log.e("NativeNetworkTest", "=============================================");
        Log.e("NativeNetworkTest", "=== 开始原生层网络请求测试 ===");
        Log.e("NativeNetworkTest", "=============================================");
        // The request runs on its own thread because HttpURLConnection blocks, and blocking I/O is
        // not allowed on the main thread; its outcome is only logged and never reaches the page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                java.net.HttpURLConnection conn = null;
                java.io.BufferedReader reader = null;
                try {
                    // A "rankingUrl" JVM system property overrides the built-in default URL.
                    String testUrl = System.getProperty("rankingUrl", "http://203.0.113.10:10009/ranking.json");
                    Log.e("NativeNetworkTest", "请求 URL: " + testUrl);

                    java.net.URL url = new java.net.URL(testUrl);
                    conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);

                    // getResponseCode() is what actually sends the request, so a connect or read
                    // past the 15-second limits throws here and lands in the catch.
                    int responseCode = conn.getResponseCode();
                    Log.e("NativeNetworkTest", "响应码: " + responseCode);

                    // For non-2xx codes the body is read from the error stream, so the logged text
                    // is whatever the server sent with the error.
                    reader = new java.io.BufferedReader(new java.io.InputStreamReader(
                            responseCode >= 200 && responseCode < 300 ? conn.getInputStream() : conn.getErrorStream()));

                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops the line breaks, so the logged body is every line run
                    // together.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    // Math.min caps the log at 500 characters and keeps substring in range for
                    // shorter bodies, for example a 120-character body is logged whole.
                    Log.e("NativeNetworkTest", "响应内容: " + response.toString().substring(0, Math.min(500, response.length())));

                    if (responseCode >= 200 && responseCode < 300) {
                        Log.e("NativeNetworkTest", "✓✓✓ 原生层网络请求成功！✓✓✓");
                    } else {
                        Log.e("NativeNetworkTest", "✗✗✗ 原生层网络请求失败！响应码: " + responseCode);
                    }
                } catch (Exception e) {
                    Log.e("NativeNetworkTest", "✗✗✗ 原生层网络请求异常！", e);
                } finally {
                    try {
                        if (reader != null) reader.close();
                    } catch (Exception e) {}
                    if (conn != null) conn.disconnect();
                    Log.e("NativeNetworkTest", "=============================================");
                }
            }
        }).start();

        // Cordova can ask the activity to start hidden; moveTaskToBack(true) sends the whole task
        // behind other apps before the start page loads.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // 加载启动页
        loadUrl(launchUrl);
    }

    /**
     * Runs from onCreate, after super.init() has created appView and its engine.
     */
    @Override
    public void init() {
        // Must come first: trySetupWebViewClient needs appView, which super.init() creates.
        super.init();
        Log.d("MainActivity", "MainActivity init() 被调用");

        // init() 被调用时，WebView 可能已经创建，立即尝试设置
        trySetupWebViewClient();

        // 再次尝试（防止第一次失败）
        appView.getView().post(new Runnable() {
            // The posted Runnable runs on the UI thread after the current work finishes, which
            // gives the view one more chance to be ready; if the first try succeeded, the flag
            // turns it into a no-op.
            @Override
            public void run() {
                Log.d("MainActivity", "post Runnable 执行，再次尝试设置 WebViewClient");
                trySetupWebViewClient();
            }
        });
    }

    /**
     * Cordova sends page events such as "onPageStarted" through this method; the message is always
     * handed on to super so plugins and default handling still get it.
     */
    @Override
    public Object onMessage(String id, Object data) {
        // onPageStarted 被调用说明页面开始加载，若尚未设置则再试一次
        if (!encryptionSetupDone && "onPageStarted".equals(id)) {
            // A fallback when both tries from init() failed; once the flag is set, later page
            // starts skip this.
            Log.d("MainActivity", "onPageStarted 触发，尝试再次设置 WebViewClient");
            trySetupWebViewClient();
        }

        return super.onMessage(id, data);
    }

    /**
     * The early returns leave encryptionSetupDone false, so one of the later retries can still
     * succeed.
     */
    private void trySetupWebViewClient() {
        if (encryptionSetupDone) {
            Log.d("MainActivity", "WebViewClient 已经设置过，跳过");
            return;
        }

        try {
            Log.d("MainActivity", "正在设置加密解密 WebViewClient...");

            // 检查 appView
            if (appView == null) {
                Log.e("MainActivity", "appView 还是 null，稍后再试");
                return;
            }

            // 检查 WebView
            if (appView.getView() == null) {
                Log.e("MainActivity", "appView.getView() 还是 null，稍后再试");
                return;
            }

            // 仅处理 SystemWebView
            if (appView.getView() instanceof org.apache.cordova.engine.SystemWebView) {
                // The cast is safe here only because of the instanceof check above; a different
                // engine's view goes to the else branch and is logged.
                org.apache.cordova.engine.SystemWebView systemWebView =
                        (org.apache.cordova.engine.SystemWebView) appView.getView();

                // 创建自定义 WebViewClient，使用 Cordova 原版的构造函数
                final EncryptHelper encryptHelper = new EncryptHelper(this);

                // 使用 Cordova 的 SystemWebViewEngine 构造函数
                org.apache.cordova.engine.SystemWebViewEngine engine =
                        (org.apache.cordova.engine.SystemWebViewEngine) appView.getEngine();

                // appView.getEngine() is cast to SystemWebViewEngine without a check; a
                // ClassCastException there is caught by the outer catch and the flag stays false.
                Log.d("MainActivity", "准备创建自定义 SystemWebViewClient");

                // Subclassing SystemWebViewClient with Cordova's engine keeps Cordova's page
                // events, navigation and default asset handling; only the two intercept methods
                // are overridden.
                systemWebView.setWebViewClient(new org.apache.cordova.engine.SystemWebViewClient(engine) {
                    // The WebResourceRequest overload is the one newer Android versions call; it
                    // converts the request to a URL string and runs the same logic as the String
                    // overload below.
                    @Override
                    public WebResourceResponse shouldInterceptRequest(
                            WebView view,
                            WebResourceRequest request) {

                        String url = request.getUrl().toString();
                        Log.d("MainActivity", "----------------------------------------");
                        Log.d("MainActivity", "拦截请求: " + url);

                        try {
                            WebResourceResponse decrypted = encryptHelper.tryDecryptResource(url);
                            if (decrypted != null) {
                                Log.d("MainActivity", "解密成功，返回解密后的内容");
                                return decrypted;
                            }
                            Log.d("MainActivity", "解密失败或不需要解密，使用默认处理");
                        } catch (Exception e) {
                            Log.e("MainActivity", "处理请求时异常", e);
                        }

                        Log.d("MainActivity", "----------------------------------------");
                        // Falling through to super lets Cordova serve the request normally. This
                        // happens for external http(s) URLs, for assets that were not found, and
                        // after any exception.
                        return super.shouldInterceptRequest(view, request);
                    }

                    // Older Android versions call this String-URL overload. It uses the same
                    // helper and the same fallback, so both API levels behave alike.
                    @Override
                    @SuppressWarnings("deprecation")
                    public WebResourceResponse shouldInterceptRequest(
                            WebView view,
                            String url) {

                        Log.d("MainActivity", "----------------------------------------");
                        Log.d("MainActivity", "拦截请求(旧版API): " + url);

                        try {
                            WebResourceResponse decrypted = encryptHelper.tryDecryptResource(url);
                            if (decrypted != null) {
                                Log.d("MainActivity", "解密成功，返回解密后的内容");
                                return decrypted;
                            }
                            Log.d("MainActivity", "解密失败或不需要解密，使用默认处理");
                        } catch (Exception e) {
                            Log.e("MainActivity", "处理请求时异常", e);
                        }

                        Log.d("MainActivity", "----------------------------------------");
                        return super.shouldInterceptRequest(view, url);
                    }
                });

                // Set only after setWebViewClient has returned, so an exception while building the
                // client leaves the flag false for a later retry.
                encryptionSetupDone = true;
                Log.d("MainActivity", "加密解密 WebViewClient 设置成功");
            } else {
                Log.e("MainActivity", "WebView 不是 SystemWebView 类型: " + appView.getView().getClass().getName());
            }

        } catch (Exception e) {
            // Any failure is logged and swallowed so activity startup goes on; the page then loads
            // through whichever client was already set.
            Log.e("MainActivity", "设置加密解密 WebViewClient 失败", e);
        }
    }

    /**
     * EncryptHelper - 资源解密助手类
     *
     * 加密算法：XOR + Magic Number
     * 密钥：GameEncryptKey12
     * IV：GameEncryptIV12345
     * 魔数：GAME_ENCRYPTED
     * 格式：魔数(14字节) + 加密内容
     */
    private static class EncryptHelper {
        private static final String TAG = "EncryptHelper";
        /**
         * XORed byte by byte with IV in decrypt(); both strings are turned into bytes with UTF-8.
         */
        private static final String SECRET_KEY = "GameEncryptKey12";
        private static final String IV = "GameEncryptIV12345";
        private static final String ENCRYPTED_EXT = ".enc";

        /**
         * Used only to reach getAssets(), so files come from the APK's assets folder.
         */
        private final Context context;

        public EncryptHelper(Context context) {
            this.context = context;
        }

        /**
         * 判断文件是否需要解密
         */
        public boolean shouldDecrypt(String url) {
            if (url == null) return false;

            String lowerUrl = url.toLowerCase();

            if (lowerUrl.contains("cordova.js") ||
                lowerUrl.contains("cordova_plugins.js") ||
                lowerUrl.contains("/plugins/")) {
                Log.d(TAG, "跳过Cordova相关文件");
                return false;
            }

            boolean shouldDecrypt = lowerUrl.contains(".html") ||
                              (lowerUrl.contains(".js") && !lowerUrl.contains(".json")) ||
                              lowerUrl.contains(".css");

            Log.d(TAG, "文件类型检查 - HTML: " + lowerUrl.contains(".html") +
                    ", JS: " + (lowerUrl.contains(".js") && !lowerUrl.contains(".json")) +
                    ", CSS: " + lowerUrl.contains(".css"));

            return shouldDecrypt;
        }

        /**
         * 尝试从 assets 读取并解密资源
         */
        public WebResourceResponse tryDecryptResource(String url) {
            // Any asset found on one of the candidate paths is served. A file with the header is
            // decrypted; a file without it is passed through unchanged, because decrypt() returns
            // null only on an exception.
            try {
                Log.d(TAG, "tryDecryptResource - 开始处理: " + url);

                // 外部 HTTP/HTTPS 请求不做解密处理，localhost 除外
                String lowerUrl = url.toLowerCase();
                boolean isHttpRequest = (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) && !lowerUrl.contains("://localhost") && !lowerUrl.contains("://127.0.0.1");
                if (isHttpRequest) {
                    Log.d(TAG, "外部网络请求，跳过加密处理: " + url);
                    return null;
                }

                String assetPath = extractAssetPath(url);
                Log.d(TAG, "提取的资源路径: " + assetPath);

                if (assetPath == null) {
                    // 无法提取时回退到 www/index.html
                    Log.d(TAG, "无法提取资源路径，尝试直接处理为 www/index.html");
                    assetPath = "www/index.html";
                }

                // Candidates cover a path with or without the "www/" prefix. For "www/js/app.js"
                // the tries are "www/js/app.js", "www/www/js/app.js" and "js/app.js"; for
                // "img/a.png" the first and third entries are the same.
                String[] pathsToTry = new String[]{
                    assetPath,
                    "www/" + assetPath,
                    assetPath.startsWith("www/") ? assetPath.substring(4) : assetPath
                };

                for (String tryPath : pathsToTry) {
                    Log.d(TAG, "尝试路径: " + tryPath);
                    try {
                        // AssetManager.open throws when the file is missing; the inner catch logs
                        // that and moves on to the next candidate.
                        InputStream encryptedStream = context.getAssets().open(tryPath);
                        Log.d(TAG, "读取文件成功: " + tryPath);

                        byte[] encryptedData = readAllBytes(encryptedStream);
                        encryptedStream.close();

                        Log.d(TAG, "文件大小: " + encryptedData.length + " 字节");

                        // A null result happens only when decryption throws, and then the loop
                        // tries the next candidate path.
                        byte[] decryptedData = decrypt(encryptedData);

                        if (decryptedData != null) {
                            Log.d(TAG, "解密成功，解密后大小: " + decryptedData.length + " 字节");

                            String mimeType = getMimeType(tryPath);
                            Log.d(TAG, "MIME类型: " + mimeType);

                            // The MIME type comes from the path that was actually opened; "UTF-8"
                            // is declared even for image types.
                            return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(decryptedData));
                        } else {
                            Log.e(TAG, "解密失败，尝试下一个路径");
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "文件不存在或读取失败: " + tryPath + ", 错误: " + e.getMessage());
                    }
                }

                Log.e(TAG, "所有路径都尝试失败，返回 null");
                // Returning null makes the WebViewClient fall back to Cordova's default handling.
                return null;

            } catch (Exception e) {
                Log.e(TAG, "解密资源异常", e);
                return null;
            }
        }

        /**
         * 从 URL 中提取资源路径
         */
        private String extractAssetPath(String url) {
            try {
                Log.d(TAG, "extractAssetPath - 原始URL: " + url);

                int apkIndex = url.indexOf("android_asset/");
                if (apkIndex != -1) {
                    String path = url.substring(apkIndex + 14);
                    Log.d(TAG, "从android_asset提取路径: " + path);
                    return path;
                }

                // This check and the ones below use the original URL, not a lower-cased copy, so
                // only lower-case "localhost" matches.
                if (url.contains("localhost")) {
                    String pathAfterHost;
                    if (url.endsWith("localhost") || url.endsWith("localhost/")) {
                        pathAfterHost = "index.html";
                    } else if (url.contains("localhost/")) {
                        pathAfterHost = url.substring(url.indexOf("localhost/") + 10);
                    } else {
                        int lastSlash = url.lastIndexOf('/');
                        if (lastSlash != url.length() - 1) {
                            pathAfterHost = url.substring(lastSlash + 1);
                        } else {
                            pathAfterHost = "index.html";
                        }
                    }
                    String result = "www/" + pathAfterHost;
                    Log.d(TAG, "从localhost提取路径: " + result);
                    return result;
                }

                if (url.startsWith("file:///")) {
                    String path = url.substring(8);
                    Log.d(TAG, "从file:///提取路径: " + path);
                    return path;
                }
                if (url.startsWith("file://")) {
                    String path = url.substring(7);
                    Log.d(TAG, "从file://提取路径: " + path);
                    return path;
                }

                Log.d(TAG, "无法提取资源路径，返回null");
                return null;
            } catch (Exception e) {
                Log.e(TAG, "提取资源路径异常", e);
                return null;
            }
        }

        /**
         * 解密资源 - 使用 XOR + Magic Number
         */
        private byte[] decrypt(byte[] encryptedData) {
            try {
                byte[] magicNumber = "GAME_ENCRYPTED".getBytes("UTF-8");

                // Data shorter than the 14-byte header can't carry it and is returned as-is,
                // including an empty file.
                if (encryptedData.length < magicNumber.length) {
                    Log.d(TAG, "文件太小，没有魔数，直接返回原内容");
                    return encryptedData;
                }

                boolean hasMagicNumber = true;
                // Compares the leading bytes one by one and stops at the first difference.
                for (int i = 0; i < magicNumber.length; i++) {
                    if (encryptedData[i] != magicNumber[i]) {
                        hasMagicNumber = false;
                        break;
                    }
                }

                if (!hasMagicNumber) {
                    Log.d(TAG, "没有魔数标识，这是未加密的文件，直接返回原内容");
                    return encryptedData;
                }

                Log.d(TAG, "检测到魔数，开始XOR解密...");

                // The header is copied off, so a file that is just the header decrypts to an empty
                // array.
                int encryptedContentLength = encryptedData.length - magicNumber.length;
                byte[] encryptedContent = new byte[encryptedContentLength];
                System.arraycopy(encryptedData, magicNumber.length, encryptedContent, 0, encryptedContentLength);

                byte[] key = SECRET_KEY.getBytes("UTF-8");
                byte[] ivBytes = IV.getBytes("UTF-8");
                byte[] decryptedContent = new byte[encryptedContentLength];

                // XOR undoes itself, so applying the same key and IV pad again would give the
                // encrypted bytes back.
                for (int i = 0; i < encryptedContentLength; i++) {
                    // Key and IV are each indexed modulo their own length, so byte i uses key[i %
                    // key.length] and ivBytes[i % ivBytes.length], and the combined pad repeats
                    // only after the least common multiple of the two lengths.
                    decryptedContent[i] = (byte) (encryptedContent[i] ^ key[i % key.length] ^ ivBytes[i % ivBytes.length]);
                }

                Log.d(TAG, "XOR解密完成");
                return decryptedContent;
            } catch (Exception e) {
                Log.e(TAG, "解密异常", e);
                return null;
            }
        }

        /**
         * Only the final extension counts, so "a.min.js" is "application/javascript"; unknown
         * extensions fall back to "text/plain".
         */
        private String getMimeType(String fileName) {
            String lowerName = fileName.toLowerCase();
            if (lowerName.endsWith(".html") || lowerName.endsWith(".htm")) {
                return "text/html";
            } else if (lowerName.endsWith(".js")) {
                return "application/javascript";
            } else if (lowerName.endsWith(".css")) {
                return "text/css";
            } else if (lowerName.endsWith(".json")) {
                return "application/json";
            } else if (lowerName.endsWith(".png")) {
                return "image/png";
            } else if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
                return "image/jpeg";
            } else if (lowerName.endsWith(".gif")) {
                return "image/gif";
            }
            return "text/plain";
        }

        /**
         * Reads until the stream reports end of data; the caller closes the stream.
         */
        private byte[] readAllBytes(InputStream inputStream) throws Exception {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Data is copied 16 KiB at a time into a growing buffer, so the whole file ends up in
            // memory.
            int bufferSize = 16384;
            byte[] part = new byte[bufferSize];
            int read;
            // read may return fewer bytes than asked for, so only the first read bytes of each
            // chunk are written.
            while ((read = inputStream.read(part, 0, bufferSize)) != -1) {
                buffer.write(part, 0, read);
            }
            return buffer.toByteArray();
        }
    }
}
