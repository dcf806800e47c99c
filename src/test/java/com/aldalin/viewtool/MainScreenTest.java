/*
 * Robolectric tests of the main screen on the shared backend. They cover page loading and WebView
 * settings, the update dialog in its optional and forced forms, page cache storage, camera and GPS
 * queries, map and phone links, the SSL error dialog, caching of static files fetched for the
 * page, downloads and the file chooser. The last test checks date parsing in JsonUtils, also under
 * concurrent use. Tests that change backend fields keep the old value so the @After method can put
 * it back.
 */
package com.aldalin.viewtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.aldalin.viewtool.backend.Backend;
import com.aldalin.viewtool.threads.VersionThread;
import com.aldalin.viewtool.ui.MainFragmentActivity;
import com.aldalin.viewtool.util.JsonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Original backend values, saved only by the tests that replace them; null means the field was
     * not touched.
     */
    private Map<String, Object> version;
    private File files;

    @After
    public void restoreBackend() throws Exception {
        // Restored after each test so later tests see the backend's usual version and file folder.
        if (version != null) App.backend().version = version;
        if (files != null) App.backend().files = files;
    }

    private void newVersion(String compulsion) throws Exception {
        version = App.backend().version;
        // A higher version for the backend to report; compulsion 1 makes the update forced, so
        // Cancel logs out, while 0 lets the user download.
        App.backend().version = Map.of("version", "1.104", "url", "/MyApp.apk", "compulsion", compulsion);
    }

    private AlertDialog versionDialog() throws Exception {
        // The version check runs on a background thread, so the dialog appears only after some
        // waiting.
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Minimal GET request for shouldInterceptRequest: not the main frame, no redirect, no gesture
     * and no headers.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void startLoadsPageAndRecordsPhoneModel() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        // The page is the API root, the activity itself is registered as the JavaScript interface
        // named AM, and mixed content is never allowed.
        assertEquals(BuildConfig.API_URL + "/", shadowOf(main.web).getLastLoadedUrl());
        assertEquals(main, shadowOf(main.web).getJavascriptInterface("AM"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.web.getSettings().getMixedContentMode());
        Backend backend = App.backend();
        // The phone model is sent in the background; the backend records it under the account's
        // email.
        App.waitFor(() -> backend.records.getOrDefault("demo@company.example", List.of()).contains(android.os.Build.MODEL));
    }

    @Test
    public void newVersionDownloadsAndInstalls() throws Exception {
        newVersion("0");
        MainFragmentActivity main = App.loggedIn();
        // Accepting the update downloads the package, finishes the screen and starts an install
        // intent for an Android package served through the app's FileProvider.
        versionDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitFor(main::isFinishing);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.aldalin.viewtool.fileProvider", install.getData().getAuthority());
        // The package is saved in the app's external files folder under the name from the version
        // URL and holds exactly what the backend served.
        assertEquals("viewtool update package\n", new String(Files.readAllBytes(new File(main.getExternalFilesDir(null), "MyApp.apk").toPath())));
    }

    @Test
    public void cancelOfForcedUpdateLogsOut() throws Exception {
        newVersion("1");
        MainFragmentActivity main = App.loggedIn();
        // Cancel on a forced update logs out: once the posted work has run the screen is finishing
        // and no login email is left.
        versionDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertNull(main.getLoginEmail());
    }

    @Test
    public void sameVersionOpensNoDialog() throws Exception {
        Backend backend = App.backend();
        int before = backend.server.getRequestCount();
        App.loggedIn();
        // Waits for at least three new requests to reach the backend after start, then sleeps and
        // idles so a dialog posted late would still show up.
        App.waitFor(() -> backend.server.getRequestCount() >= before + 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // Passes only once no VersionThread is alive, so the check ended without leaving a thread
        // behind.
        App.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof VersionThread));
    }

    @Test
    public void cacheStorageKeepsAndClearsPageData() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        main.setCacheData("order", "42");
        assertEquals("42", main.getCacheData("order"));
        // After sharePreferencesClear a stored key reads as an empty string.
        main.sharePreferencesClear(main);
        assertEquals("", main.getCacheData("order"));
    }

    @Test
    public void deviceQueriesAnswerThePage() throws Exception {
        // The permission is granted before the screen is built, so listenGps registers for updates
        // at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainFragmentActivity main = App.loggedIn();
        // getScanEquipment answers the page with the camera feature flag as the text true or
        // false.
        assertEquals(String.valueOf(main.getPackageManager().hasSystemFeature("android.hardware.camera.any")), main.getScanEquipment());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // A fix of 48.5 and 2.25 comes back as latitude and longitude joined by a comma with no
        // space.
        App.waitFor(() -> main.gpsPositioning().equals("48.5,2.25"));
        main.jumpMap("Main Street 1");
        Intent map = shadowOf(main).getNextStartedActivity();
        // jumpMap builds a geo URI at 0,0 with the address as its query and aims the intent at the
        // maps app's package.
        assertEquals("geo: 0,0?q=Main Street 1", map.getData().toString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void gpsWithoutPermissionAsksForIt() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        // Without a grant, the first thing the screen asks for is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void linksAndPageEvents() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        WebViewClient client = shadowOf(main.web).getWebViewClient();
        // A tel link is not loaded in the page but handed to a view intent that carries the same
        // URI.
        client.shouldOverrideUrlLoading(main.web, "tel:123456");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:123456", call.getDataString());
        // A link to another host is claimed by the client and opened through a view intent, while
        // the WebView stays on the API root.
        assertTrue(client.shouldOverrideUrlLoading(main.web, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(BuildConfig.API_URL + "/", shadowOf(main.web).getLastLoadedUrl());
        // A link under the API URL is loaded inside the WebView itself.
        client.shouldOverrideUrlLoading(main.web, BuildConfig.API_URL + "/orders");
        assertEquals(BuildConfig.API_URL + "/orders", shadowOf(main.web).getLastLoadedUrl());
        client.onPageFinished(main.web, "https://other.example/page");
        // Page events are written into the log panel as onPageFinished => and the URL.
        assertTrue(main.logView.getText().toString().contains("onPageFinished => https://other.example/page"));
    }

    @Test
    public void sslErrorDialogOnlyCancels() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        };
        WebViewClient client = shadowOf(main.web).getWebViewClient();
        // An untrusted certificate opens a dialog whose positive button is hidden, so the only
        // answer the handler can receive is cancel.
        client.onReceivedSslError(main.web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://x.example"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void staticFileIsFetchedOnceThenServedFromCache() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        files = App.backend().files;
        File folder = Files.createTempDirectory("files").toFile();
        // Points the backend at a temporary folder holding one three-byte file; the old folder
        // comes back in @After.
        App.backend().files = folder;
        File font = new File(folder, "icons.ttf");
        Files.write(font.toPath(), new byte[]{1, 2, 3});
        WebViewClient client = shadowOf(main.web).getWebViewClient();
        String url = BuildConfig.API_URL + "/icons.ttf";
        // A chunked body with one-byte chunks whose connection drops mid-body, so the fetch of the
        // file cannot complete.
        MockResponse brokenOff = new MockResponse().setChunkedBody("123", 1).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        // The interrupted fetch yields null, leaving the WebView to load the file itself, and
        // nothing is kept for later.
        assertNull(App.whileBackendAnswers(brokenOff, () -> client.shouldInterceptRequest(main.web, get(url))));
        // The second request reaches the server and returns all 3 bytes.
        assertEquals(3, client.shouldInterceptRequest(main.web, get(url)).getData().readAllBytes().length);
        font.delete();
        // With the file gone from the server the bytes still come back, so they were kept from the
        // earlier fetch and are served with the generic binary MIME type.
        WebResourceResponse cached = client.shouldInterceptRequest(main.web, get(url));
        assertEquals("application/octet-stream", cached.getMimeType());
        assertEquals(3, cached.getData().readAllBytes().length);
    }

    @Test
    public void downloadListenerEnqueuesRequest() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        // Starting a download with empty user agent and content disposition still makes exactly
        // one request to DownloadManager.
        shadowOf(main.web).getDownloadListener().onDownloadStart(BuildConfig.API_URL + "/report.pdf", "", "", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void fileChooserHandsPickedImageOrNull() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/1");
        // The chooser is opened twice: RESULT_OK hands the picked image URI to the page callback,
        // RESULT_CANCELED hands null.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            shadowOf(main.web).getWebChromeClient().onShowFileChooser(main.web, received::add, null);
            Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(chooser, resultCode, new Intent().setData(picked));
        }
        assertEquals(picked, received.get(0)[0]);
        assertNull(received.get(1));
    }

    @Test
    public void jsonDatesBecomeDates() throws Exception {
        List<Date> dates = JsonUtils.json2list("[\"Jan 02, 2024, 3:04:05 PM\"]", Date.class);
        // The deprecated Date constructor counts years from 1900 and months from 0, so these
        // arguments match the fields of the string above, read in the default time zone.
        assertEquals(new Date(124, 0, 2, 15, 4, 5), dates.get(0));
        List<Callable<List<Date>>> parses = new ArrayList<>();
        // Eight strings that differ only in the day, 10 to 17, each parsed on its own task.
        for (int day = 10; day < 18; day++) {
            String json = "[\"Mar " + day + ", 2023, 11:30:00 AM\"]";
            parses.add(() -> JsonUtils.json2list(json, Date.class));
        }
        ExecutorService threads = Executors.newFixedThreadPool(8);
        for (int round = 0; round < 50; round++) {
            // Fifty rounds of the eight parses on eight threads through the shared ObjectMapper;
            // result i must hold day 10 plus i, so concurrent parses must not mix their values.
            List<Future<List<Date>>> results = threads.invokeAll(parses);
            for (int i = 0; i < results.size(); i++) {
                assertEquals(new Date(123, 2, 10 + i, 11, 30), results.get(i).get().get(0));
            }
        }
        // Stops the pool threads once all rounds have been checked.
        threads.shutdown();
    }
}
