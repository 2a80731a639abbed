/*
 * Checks, under Robolectric, how MainActivity starts its Cordova WebView: the launch page, the
 * immersive full-screen and keep-screen-on window flags, how the installed WebViewClient serves
 * local assets, and how the native ranking request logs its outcome. Tests build the activity
 * through start. startServing fills the webView, client and page fields that the serving tests
 * share. rankingLog sets the rankingUrl system property before the activity starts, waits through
 * StartApp.awaitRankingCheck and returns that request's log. restore runs after every test,
 * putting the property back and stopping any server that serve left running.
 */
package com.bridalix.baiyang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read when the test instance is built, before any test overrides the property, so restore can
     * put back the value the run started with.
     */
    private final String rankingUrl = System.getProperty("rankingUrl");
    /**
     * Set by serve; restore stops it only when non-null, which is why a test that stops and
     * discards it itself also sets it to null.
     */
    private HttpServer server;
    private WebView webView;
    private WebViewClient client;
    private byte[] page;

    @After
    public void restore() {
        System.setProperty("rankingUrl", rankingUrl);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * setup drives the whole create, start and resume lifecycle, so the WebView, its client and
     * the window flags exist before a test reads them.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * A main-frame GET with no headers, enough to call the WebResourceRequest overload of
     * shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Closes the given stream after reading it to the end; used for the asset itself and for every
     * served response body.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void gameScreenLoadsTheLaunchPageFullScreenAndKeepsTheScreenOn() {
        MainActivity activity = start(new Intent());

        assertEquals("file:///android_asset/www/index.html", shadowOf(StartApp.webViewOf(activity)).getLastLoadedUrl());
        assertEquals("WebView 配置完成！", ShadowLog.getLogsForTag("WebViewConfig").get(1).msg);
        // Only these four bits are compared, after masking, so other visibility bits set on the
        // decor view cannot fail the check.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // The cdvStartInBackground extra must make the activity move its task to the back instead
        // of staying in front.
        assertTrue(shadowOf(start(new Intent().putExtra("cdvStartInBackground", true))).isTaskMovedToBack());
    }

    /** Starts the game screen and takes the WebViewClient that it installs, and the launch page's bytes. */
    private void startServing() throws Exception {
        MainActivity activity = start(new Intent());
        webView = StartApp.webViewOf(activity);
        client = shadowOf(webView).getWebViewClient();
        // The expected bytes come straight from the app's assets, so a served response must match
        // the file byte for byte.
        page = read(activity.getAssets().open("www/index.html"));
    }

    @Test
    public void webViewClientServesLocalAssetsAndLeavesTheRestToCordova() throws Exception {
        startServing();

        // The android_asset file URL and the localhost URL must both resolve to the same asset,
        // typed as HTML.
        for (String url : new String[] {"file:///android_asset/www/index.html", "http://localhost/index.html"}) {
            WebResourceResponse response = client.shouldInterceptRequest(webView, request(url));
            assertEquals(url, "text/html", response.getMimeType());
            assertArrayEquals(url, page, read(response.getData()));
        }

        // For URLs the client does not serve itself, its answer is compared with a fresh Cordova
        // SystemWebViewClient on the same engine: both must be null, or both non-null with the
        // same MIME type.
        SystemWebViewEngine engine = (SystemWebViewEngine) ((SystemWebView) webView).getCordovaWebView().getEngine();
        SystemWebViewClient cordova = new SystemWebViewClient(engine);
        for (String url : new String[] {"https://example.com/game.js", "file:///android_asset/www/missing.js"}) {
            WebResourceResponse own = cordova.shouldInterceptRequest(webView, url);
            WebResourceResponse response = client.shouldInterceptRequest(webView, request(url));
            assertEquals(url, own == null, response == null);
            if (own != null) {
                assertEquals(url, own.getMimeType(), response.getMimeType());
                assertNull(url, response.getData());
            }
        }
    }

    @Test
    public void localUrlFormsFindTheirAssetUnderWww() throws Exception {
        startServing();

        for (String url : new String[] {
                "file:///android_asset/index.html",   // the www/ retry
                "file:///www/index.html",             // file:/// prefix
                "file://www/index.html",              // file:// prefix
                "http://localhost/",                  // the host's root is index.html
                "http://localhost:8080/index.html"}) { // a port after the host
            // Uses the String overload of shouldInterceptRequest, so the URL forms are checked on
            // that path as well.
            WebResourceResponse response = client.shouldInterceptRequest(webView, url);
            assertArrayEquals(url, page, read(response.getData()));
        }
    }

    /**
     * Each message gets its throwable's text appended after a space, so a caller can match an
     * exception by its class name.
     */
    private List<String> rankingLog(String url) throws Exception {
        System.setProperty("rankingUrl", url);
        start(new Intent());
        StartApp.awaitRankingCheck();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeNetworkTest")) {
            messages.add(item.msg + (item.throwable == null ? "" : " " + item.throwable));
        }
        return messages;
    }

    private String serve(int code, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port; every path answers with the given code
        // and the body's exact UTF-8 length, and the returned URL carries the chosen port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ranking.json";
    }

    @Test
    public void rankingCheckLogsTheAnswerItsFailureOrTheException() throws Exception {
        // Each entry is 35 characters, so 20 of them plus the brackets and the trailing empty
        // object make 704 characters; the check below expects only the first 500 to appear in the
        // logged body.
        String body = "[" + "{\"rank\":1,\"name\":\"A\",\"score\":9800},".repeat(20) + "{}]";
        String url = serve(200, body);
        List<String> ok = rankingLog(url);
        assertTrue(ok.contains("请求 URL: " + url));
        assertTrue(ok.contains("响应码: 200"));
        assertTrue(ok.contains("响应内容: " + body.substring(0, 500)));
        assertTrue(ok.contains("✓✓✓ 原生层网络请求成功！✓✓✓"));
        // Stopped here because the next serve call replaces the field, and restore would only stop
        // the newer server.
        server.stop(0);

        ShadowLog.clear();
        List<String> failed = rankingLog(serve(503, "busy"));
        assertTrue(failed.contains("响应码: 503"));
        assertTrue(failed.contains("响应内容: busy"));
        assertTrue(failed.contains("✗✗✗ 原生层网络请求失败！响应码: 503"));
        server.stop(0);
        // Nothing is left running, so restore has nothing to stop.
        server = null;

        int closedPort;
        // A port that was free a moment ago and is now closed, so a connection to it is refused
        // and the request fails with an exception rather than a response code.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ShadowLog.clear();
        List<String> refused = rankingLog("http://127.0.0.1:" + closedPort + "/ranking.json");
        // The appended throwable text starts with the exception's class name, which is what this
        // prefix matches.
        assertTrue(refused.stream().anyMatch(m -> m.startsWith("✗✗✗ 原生层网络请求异常！ java.net.ConnectException")));
    }
}
