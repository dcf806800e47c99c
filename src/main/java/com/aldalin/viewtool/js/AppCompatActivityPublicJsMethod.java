/*
 * Hosts a WebView and gives its pages native services through @JavascriptInterface methods, which
 * settingWebView registers under the name "AM": QR scanning, key/value storage in the "webCatch"
 * preferences, GPS, token and status getters, printing over a WebSocket, and USB printer discovery
 * and printing. Results go back to the page by loading "javascript:<callback>(...)" URLs, so
 * callback names are stored in jsCallback before a scan or network step starts. A main-looper
 * Handler takes messages 1, 2 and 3 to update the print icon, offer an update, or append log
 * lines. settingWebView also caches fonts, scripts and images in the cache directory, and sends
 * off-site links to other apps. The view fields are used without null checks, so they must be set
 * before settingWebView or the handler runs.
 */
package com.aldalin.viewtool.js;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.aldalin.viewtool.BuildConfig;
import com.aldalin.viewtool.MainActivity;
import com.aldalin.viewtool.R;
import com.aldalin.viewtool.model.SocketMessageDto;
import com.aldalin.viewtool.model.SocketPrintModelDto;
import com.aldalin.viewtool.model.UsbDiscoveryHandler;
import com.aldalin.viewtool.threads.LogThread;
import com.aldalin.viewtool.ui.ContinuousCaptureActivity;
import com.aldalin.viewtool.ui.DraggableScrollView;
import com.aldalin.viewtool.ui.SingleCaptureActivity;
import com.aldalin.viewtool.util.DestroyActivityUtil;
import com.aldalin.viewtool.util.DownloadUtil;
import com.aldalin.viewtool.util.JsonUtils;
import com.aldalin.viewtool.util.LogUtils;
import com.aldalin.viewtool.util.MD5Util;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

public class AppCompatActivityPublicJsMethod extends AppCompatActivity
{
    /**
     * Target of every "javascript:" callback, and the view whose settings and clients
     * settingWebView configures.
     */
    public WebView web;
    public TextView headerPrintImg;
    public TextView logView;
    public DraggableScrollView scrollView;
    /**
     * Boxed Boolean that getScanEquipment unboxes, so it must be set before the page calls that
     * method.
     */
    public Boolean scanEquipment;
    public String resourceId;
    public String token;
    /**
     * JavaScript function name shared by qrCode and sendSocket. Whichever call stores it last
     * decides where onActivityResult sends a QR result.
     */
    public String jsCallback;
    /**
     * File chooser callback stored by onShowFileChooser. onActivityResult delivers it once under
     * request code 666 and then clears it.
     */
    public ValueCallback<Uri[]> mUploadMessage;
    public Uri imageUri;
    public Integer accountId;
    /**
     * Used by sendSocket without a null check, so it must be assigned before the page asks to
     * print.
     */
    public WebSocket websocket;
    public boolean isUSBConnected = false;
    /**
     * Action of the broadcast PendingIntent that devicePrint passes with its USB permission
     * request.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public BroadcastReceiver usbReceiver = null;
    /**
     * Replaced on each WebView download. Each receiver unregisters itself once its own download id
     * completes.
     */
    public BroadcastReceiver onComplete = null;
    public Boolean websocketStatus = false;
    /**
     * Coordinates default to 0, so gpsPositioning returns "0.0,0.0" until they are set.
     */
    public double latitude = 0;
    public double longitude = 0;
    /**
     * Result of the last print-service check, written by sendSocket and checkPrintStatus.
     */
    public boolean printStatus = false;

    //usb connect
    private DiscoveredPrinterUsb discoveredPrinterUsb;
    private boolean hasPermissionToCommunicate = false;
    /**
     * Built in devicePrint for each call and used only when the chosen printer still lacks
     * permission.
     */
    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;
    private Button buttonPrint;
    private Button buttonRequestPermission;

    /**
     * Bound to the main looper, so messages sent from any thread update views on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // msg.obj must be a Map with a "printStatus" entry, since its toString is called
                // on every path. Example: "false" with a printCode gives the bind icon, "true"
                // gives online, and "false" with no printCode gives offline.
                case 1:
                    Map msgPrint = (Map) msg.obj;
                    if (msgPrint.get("printStatus").toString().equals("false") && msgPrint.get("printCode") != null)
                    {
                        headerPrintImg.setBackground(getDrawable(R.drawable.bind));
                    }
                    else if (msgPrint.get("printStatus").toString().equals("true"))
                    {
                        headerPrintImg.setBackground(getDrawable(R.drawable.online));
                    }
                    else
                    {
                        headerPrintImg.setBackground(getDrawable(R.drawable.offline));
                    }
                    break;
                case 2:
                    // Needs both "url" and "compulsion" entries; checkVersion decides how the
                    // cancel button behaves.
                    Map msgCheckVersion = (Map) msg.obj;
                    checkVersion(msgCheckVersion.get("url").toString(), msgCheckVersion.get("compulsion").toString());
                    break;
                case 3:
                    // Appends one log line, then scrolls so the newest line stays visible.
                    logView.append(msg.obj.toString() +"\n");
                    scrollDown();
            }
        }
    };

    /**
     * Both branches offer the same download of "MyApp.apk". Only compulsion "0" lets cancel just
     * close the dialog; any other value makes cancel call exit, which clears login and web cache
     * data and closes the app.
     */
    public void checkVersion(String url, String compulsion)
    {
        if(compulsion.equals("0"))
        {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.dllogout)
                    .setMessage("A new version is available")
                    .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            downFile(url, "MyApp.apk");
                        }
                    }).setNegativeButton("cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create().show();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.dllogout)
                    .setMessage("A new version is available")
                    .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            downFile(url, "MyApp.apk");
                        }
                    }).setNegativeButton("cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            exit();
                        }
                    }).create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // QR results come from the scan that qrCode starts. The scanned text is passed to
        // jsCallback as one quoted string argument.
        if (requestCode == BuildConfig.QR_CODE && resultCode == RESULT_OK)
        {
            web.loadUrl("javascript:" + jsCallback + "('" + data.getStringExtra("result") + "')");
        }
        else if (requestCode == 666 && mUploadMessage != null)
        {
            // A gallery pick returns its URI in data. A camera capture writes to the EXTRA_OUTPUT
            // file instead, so imageUri is used when data or its URI is absent.
            Uri picked = data != null && data.getData() != null ? data.getData() : imageUri;
            // Passing null on cancel still answers the WebView's pending file chooser. Clearing
            // the field afterwards keeps a later result from reusing a callback that has already
            // been answered.
            mUploadMessage.onReceiveValue(resultCode == RESULT_OK ? new Uri[]{picked} : null);
            mUploadMessage = null;
        }
    }

    /**
     * DownFile
     */
    @JavascriptInterface
    public void downFile(String url, String fileName)
    {
        // Progress runs from 0 to 100, and onDownloading sets it directly. The dialog can be
        // cancelled, but that does not stop DownloadUtil.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("Download");
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
        progressDialog.setCancelable(true);
        String savePath;
        // Above Android Q (API 30 and later), the file goes to the app-specific external files
        // directory; older versions use the root of shared external storage.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            savePath = getExternalFilesDir(null).getAbsolutePath();
        }
        else
        {
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        DownloadUtil.get().download(url, savePath, fileName, new DownloadUtil.OnDownloadListener()
        {
            @Override
            public void onDownloadSuccess(File file)
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                // Installation starts only after a successful download, and installApk then
                // finishes this activity.
                installApk(getApplicationContext(), file);
            }

            @Override
            public void onDownloading(int progress)
            {
                progressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed(Exception e)
            {
                System.out.println(e.getMessage());
                progressDialog.dismiss();
                // The toast goes through runOnUiThread, so it shows on the UI thread whatever
                // thread reports the failure.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Download failed.", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Returns silently when context is null. NEW_TASK is set because the caller passes the
     * application context, which cannot start an activity in an existing task.
     */
    public void installApk(Context context, File file)
    {
        if (context == null)
        {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority must equal the FileProvider declared in the manifest, which is the package
        // name plus ".fileProvider"; getUriForFile rejects a file outside that provider's
        // configured paths.
        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileProvider", file);
        // Lets the package installer read the content URI without storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri,"application/vnd.android.package-archive");
        context.startActivity(intent);
        // Closes this screen once the installer has been launched.
        finish();
    }


    /**
     * QRCode
     */
    @JavascriptInterface
    public void qrCode(String jsCallback) {
        // Stored so onActivityResult knows which page function receives the scan result.
        this.jsCallback = jsCallback;
        Intent intent = new Intent();
        intent.setClass(AppCompatActivityPublicJsMethod.this, SingleCaptureActivity.class);
        startActivityForResult(intent, BuildConfig.QR_CODE);
    }

    /**
     * Passes the target url and callback name to ContinuousCaptureActivity as extras; that
     * activity handles results itself, so none return here.
     */
    @JavascriptInterface
    public void qrContinuousCode(String url, String callBack)
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("callBack", callBack);
        intent.putExtras(bundle);
        intent.setClass(AppCompatActivityPublicJsMethod.this, ContinuousCaptureActivity.class);
        startActivity(intent);
    }

    /********************************* Cache storage *********************************/
    @JavascriptInterface
    public void setCacheData(String key, String value)
    {
        // apply writes asynchronously; a getCacheData call in the same process still sees the new
        // value right away.
        SharedPreferences sharedPreferences = getSharedPreferences("webCatch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @JavascriptInterface
    public String getCacheData(String key)
    {
        // A missing key returns an empty string, never null.
        SharedPreferences sharedPreferences = getSharedPreferences("webCatch", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    /**
     * Clears every key in "webCatch" through the given context. commit writes synchronously,
     * unlike the apply used in setCacheData.
     */
    @JavascriptInterface
    public void sharePreferencesClear(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("webCatch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }



    @JavascriptInterface
    public void scanBack(String msg)
    {
        // Writes to the log file, and separately gives LogThread the shared handler together with
        // the text.
        LogUtils.info("scanBack", msg);
        new LogThread(handler,"scanBack:" + msg+"\n").start();
    }

    @JavascriptInterface
    public String bindPrint()
    {
        // Any stored resourceId counts as bound, even an empty string. Only a missing key gives
        // "false".
        SharedPreferences sharedPreferences = getSharedPreferences("run_info", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("resourceId",null);
        if(name==null){
            return "false";
        }
        else
        {
            return "true";
        }

    }


    @JavascriptInterface
    public void sendSocket(String json, String jsCallback)
    {
        // WebView calls interface methods on a background thread. That lets the blocking HTTP call
        // below run here, and is why every callback is posted to the web view.
        this.jsCallback = jsCallback;
        Gson gson = new Gson();
        SocketMessageDto message;
        try
        {
            // Malformed JSON is answered with 'send message error' and nothing is sent.
            message = gson.fromJson(json, SocketMessageDto.class);
        }
        catch (JsonSyntaxException e)
        {
            this.web.post(new Runnable() {
                public void run() {
                    AppCompatActivityPublicJsMethod.this.web.loadUrl("javascript:" + jsCallback + "('send message error')");
                }
            });
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("run_info", Context.MODE_PRIVATE);
        // Refreshes the resourceId field from "run_info"; checkPrintStatus later reads the same
        // field.
        resourceId =sharedPreferences.getString("resourceId",null);
        if(Strings.isNullOrEmpty(resourceId) == false)
        {
            SocketPrintModelDto printModel = new SocketPrintModelDto();
            printModel.setResourceId(resourceId);
            printModel.setAction("print");
            printModel.setMessage(message);

            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // The print service's check endpoint is queried with the printer id as the fd
            // parameter before anything is sent.
            Request request = new Request.Builder().get().url(BuildConfig.PRINT_URL + "/check?fd=" + resourceId).build();
            Response response = null;

            try {
                response = client.newCall(request).execute();
                // The HTTP status must be 200 and the JSON body's "code" must also be 200. A body
                // code such as 404 stops the send with 'Please scan the printer'. Network failures
                // or a non-200 HTTP status are only printed, and the send below still happens.
                if(response.isSuccessful() && response.code() == 200)
                {
                    String resultDataBody = response.body().string();
                    Map resultData = JsonUtils.json2map(resultDataBody);
                    int httpCode =  Integer.parseInt( resultData.get("code").toString());
                    if(httpCode != 200)
                    {
                        this.web.post(new Runnable() {
                            public void run() {
                                printStatus = false;
                                AppCompatActivityPublicJsMethod.this.web.loadUrl("javascript:"+ jsCallback +"('Please scan the printer')");
                            }
                        });
                        return;
                    }
                    else
                    {
                        printStatus = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closes the response on every path, including the early return, so its connection
                // is released.
                if (response != null)
                {
                    response.close();
                }
            }
            Log.i("printInfo", gson.toJson(printModel));
            // Sends the same serialized model getCount times, so a count of 3 prints three copies.
            // send returns false when OkHttp will not queue the message, and each true result
            // posts one 'request sent' callback.
            for(int a = 0; a < message.getCount(); a ++)
            {
                if(websocket.send(gson.toJson(printModel)))
                {
                    this.web.post(new Runnable() {
                        public void run() {
                            AppCompatActivityPublicJsMethod.this.web.loadUrl("javascript:"+ jsCallback +"('request sent')");
                        }
                    });
                }
            }
        }
        else
        {
            // No stored printer id, so the page is asked to scan a printer first.
            this.web.post(new Runnable() {
                public void run() {
                    AppCompatActivityPublicJsMethod.this.web.loadUrl("javascript:"+ jsCallback +"('Please scan the printer')");
                }
            });
        }
    }

    /**
     * Runs the same check as sendSocket but only updates printStatus. It does nothing while
     * resourceId is null, and it blocks, so it must run off the main thread because Android
     * rejects network I/O there.
     */
    public void checkPrintStatus()
    {
        if(resourceId != null)
        {
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().get().url(BuildConfig.PRINT_URL + "/check?fd=" + resourceId).build();
            Response response = null;
            try {
                response = client.newCall(request).execute();
                if(response.isSuccessful() && response.code() == 200)
                {
                    String resultDataBody = response.body().string();
                    Map resultData = JsonUtils.json2map(resultDataBody);
                    // The body's "code" decides the status; a failed request or non-200 HTTP
                    // status leaves printStatus unchanged.
                    int httpCode =  Integer.parseInt( resultData.get("code").toString());
                    if(httpCode != 200)
                    {
                        printStatus = false;
                    }
                    else
                    {
                        printStatus = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (response != null)
                {
                    response.close();
                }
            }
        }
    }

    /**
     * get gps
     * @return
     */
    @JavascriptInterface
    public String gpsPositioning()
    {
        // Joins the two doubles with a comma, so the page gets a string such as "0.0,0.0".
        return latitude + "," + longitude;
    }

    /**
     * get token
     * @return
     */
    @JavascriptInterface
    public String getToken()
    {
        // Null until the token field is assigned.
        return this.token;
    }

    /**
     * return whether scan equipment is available
     * @return
     */
    @JavascriptInterface
    public String getScanEquipment()
    {
        // Unboxing a null scanEquipment throws, so the field needs a value first.
        if(scanEquipment)
        {
            return "true";
        }
        else
        {
            return "false";
        }
    }

    @JavascriptInterface
    public String getWebSocketStatus()
    {
        // Starts as false, so the page sees "false" until the socket code updates it.
        if(websocketStatus)
        {
            return "true";
        }
        else
        {
            return "false";
        }
    }

    @JavascriptInterface
    public String getLoginEmail()
    {
        // Returns null when no login email is stored.
        SharedPreferences sharedPreferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
        return sharedPreferences.getString("email", null);
    }

    @JavascriptInterface
    public void jumpMap(String address)
    {
        // 使用Google Maps应用程序打开地址
        Uri gmmIntentUri = Uri.parse("geo: 0,0?q=" + address);
        // setPackage limits the intent to the Maps app; without that app installed, startActivity
        // throws ActivityNotFoundException.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    public void exit()
    {
        // CLEAR_TOP brings an existing MainActivity forward and removes the activities above it.
        Intent intent = new Intent();
        intent.setClass(AppCompatActivityPublicJsMethod.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        //clean login data
        SharedPreferences sharedPreferences = getSharedPreferences("login_info",  Context.MODE_PRIVATE);
        // commit is synchronous, so both stores are empty before this activity finishes.
        SharedPreferences.Editor editor =  sharedPreferences.edit();
        editor.clear();
        editor.commit();
        //clear web cache
        SharedPreferences webCache = getSharedPreferences("webCatch",  Context.MODE_PRIVATE);
        SharedPreferences.Editor editorCache =  webCache.edit();
        editorCache.clear();
        editorCache.commit();
        finish();
        // Runs after finish, once the login and web stores are cleared.
        new DestroyActivityUtil().exit();
    }


    public void settingWebView(Object object)
    {
        WebView.setWebContentsDebuggingEnabled(true);
        // 启用 DOM 存储
        this.web.getSettings().setDomStorageEnabled(true);
        // 允许在WebView中执行JavaScript
        this.web.getSettings().setJavaScriptEnabled(true);
        // 添加 WebView 的 JavaScript 通信接口
        this.web.addJavascriptInterface(object, "AM");
        // Lets pages loaded from file URLs make requests to any origin.
        this.web.getSettings().setAllowUniversalAccessFromFileURLs(true);

        this.web.getSettings().setAllowFileAccess(true);
        this.web.getSettings().setAllowFileAccessFromFileURLs(true);
        this.web.getSettings().setDomStorageEnabled(true);

        // HTTPS pages will not load HTTP subresources at all.
        this.web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 缓存
        this.web.getSettings().setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());

        this.web.getSettings().setSupportZoom(true);
        this.web.getSettings().setBuiltInZoomControls(true);
        this.web.getSettings().setUseWideViewPort(true);
        this.web.getSettings().setDisplayZoomControls(false);
        // Pages always come from the network; fonts, scripts and images instead go through the
        // file cache in shouldInterceptRequest.
        this.web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        this.web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs beginning with API_URL plus "/" stay in the WebView. Other hosts,
                // other schemes, and the bare API_URL without a trailing slash open in an external
                // app through ACTION_VIEW.
                if (!url.startsWith(BuildConfig.API_URL + "/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    AppCompatActivityPublicJsMethod.this.startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Returns true: the URL is handled here, and only the app's own pages load in this webview.
                return true;
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                String urlPath = request.getUrl().toString();
                try
                {
                    // Matching is by URL suffix only, so "app.js" is cached but "app.js?v=2" goes
                    // straight to the network.
                    if(isFile(urlPath))
                    {
                        String contentType = getContentType(urlPath);
                        try {
                            File file = getCacheFileFromUrl(urlPath);
                            // A cache hit is served from disk with no check on whether the file is
                            // still current.
                            if(file.exists())
                            {
                                Log.i("catch",contentType + "=>" + urlPath);
                                return new WebResourceResponse(contentType, "UTF-8", new FileInputStream(file));
                            }
                            InputStream inputStream = new URL(urlPath).openStream();

                            File cacheDir = getApplicationContext().getCacheDir();
                            File cacheFile = new File(cacheDir, getFileNameFromUrl(urlPath));
                            // Data is written to a ".part" file and renamed only after the full
                            // copy, so the exists check above never sees a half-written file.
                            File partFile = new File(cacheDir, cacheFile.getName() + ".part");
                            FileOutputStream outputStream = new FileOutputStream(partFile);
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            try {
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                }
                            } finally {
                                // Both streams close even if the copy throws; the IOException then
                                // reaches the catch below, which falls back to a normal load.
                                outputStream.close();

                                inputStream.close();
                            }
                            partFile.renameTo(cacheFile);
                            return new WebResourceResponse(contentType, "UTF-8", new FileInputStream(cacheFile));

                        } catch (IOException e) {
                            Log.e("ASSETS", e.getMessage());
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                String message = "SSL Certificate error.";
                // Errors outside these four cases keep the generic "SSL Certificate error." text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " The page can't be opened.";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
                builder.setCancelable(false);
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // The WebView client callbacks run on the UI thread, so they append to logView
                // directly before scrolling.
                logView.append("onReceivedError => " + errorCode + "-" +failingUrl +"\n\n");
                AppCompatActivityPublicJsMethod.this.scrollDown();
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logView.append("onPageStarted => Page started loading: " + url +"\n\n");
                AppCompatActivityPublicJsMethod.this.scrollDown();
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                logView.append("onReceivedHttpError => url:" + request.getUrl() +" HTTP error: " + errorResponse.getStatusCode() +"\n\n");
                AppCompatActivityPublicJsMethod.this.scrollDown();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                logView.append("onPageFinished => " + url +"\n\n");
                AppCompatActivityPublicJsMethod.this.scrollDown();
            }
        });

        this.web.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Toast.makeText(getApplicationContext(), "File download start.", Toast.LENGTH_SHORT).show();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                // The name is the current time in milliseconds plus everything from the URL's last
                // ".", for example 1234567890123.pdf for a URL ending in report.pdf. The URL must
                // contain a dot, since substring(-1) throws.
                String fileName = System.currentTimeMillis() + url.substring(url.lastIndexOf("."));
                request.setTitle(fileName);
                request.setDescription("Downloading file");
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);

                DownloadManager dm = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // Without a DownloadManager service, the request is dropped after the start toast.
                if (dm != null) {
                    long enqueue = dm.enqueue(request);

                    // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the receiver
                    // compares the id with its own enqueue id before it toasts and unregisters.
                    onComplete = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                            if (id == enqueue) {
                                Toast.makeText(context, "File download complete.", Toast.LENGTH_SHORT).show();
                                getApplicationContext().unregisterReceiver(this);
                            }
                        }
                    };

                    // Registered on the application context, so it can still receive after this
                    // activity finishes.
                    getApplicationContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true promises to answer the callback later; onActivityResult does that
                // under request code 666. The accept types in fileChooserParams are ignored.
                mUploadMessage = filePathCallback;
                takePhoto();
                return true;
            }
        });
    }


    public void scrollDown()
    {
        // Posting runs the scroll after the layout for the appended text, so it reaches the real
        // bottom; it also allows calls from any thread.
        this.scrollView.post(new Runnable() {
            public void run() {
                AppCompatActivityPublicJsMethod.this.scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private boolean isFile(String urlPath)
    {
        // Decides which requests shouldInterceptRequest serves from the file cache.
        return  urlPath.endsWith(".ttf") ||
                urlPath.endsWith(".otf") ||
                urlPath.endsWith(".woff2") ||
                urlPath.endsWith(".js") ||
                urlPath.endsWith(".jpg") ||
                urlPath.endsWith(".png") ||
                urlPath.endsWith(".gif") ;
    }

    private String getContentType(String urlPath)
    {

        // At most one suffix can match, and any other URL gives null; shouldInterceptRequest only
        // calls it after isFile has matched.
        String type = null;
        if(urlPath.endsWith(".jpg")) { type = "image/jpeg"; }
        if(urlPath.endsWith(".png")) { type = "image/png"; }
        if(urlPath.endsWith(".gif")) { type = "image/gif"; }
        if(urlPath.endsWith(".ttf")) { type = "application/octet-stream"; }
        if(urlPath.endsWith(".otf")) { type = "application/octet-stream"; }
        if(urlPath.endsWith(".woff2")) { type = "application/octet-stream"; }
        if(urlPath.endsWith(".js")) { type = "text/javascript"; }
        return type;
    }

    private File getCacheFileFromUrl(String url) {
        // Both the cache lookup and the download in shouldInterceptRequest use this, so they
        // always resolve to the same file.
        File cacheDir = getApplicationContext().getCacheDir();
        String fileName = getFileNameFromUrl(url);
        return new File(cacheDir, fileName);
    }

    private String getFileNameFromUrl(String url)
    {
        // The name is the MD5Util digest of the full URL followed by the last path segment. For
        // example, ".../img/logo.png" becomes the digest plus "logo.png", so equal file names
        // under different paths or queries stay apart. A URL with no "/" is returned unchanged.
        String md5 = MD5Util.generateMD5(url);
        int lastIndex = url.lastIndexOf("/");
        if (lastIndex != -1) {
            url = md5 + url.substring(lastIndex + 1);
        }
        return url;
    }

    private Bitmap.CompressFormat getBitmapFormat(String contentType)
    {
        // Only "image/jpeg" maps to JPEG. Every other type, including "image/gif", maps to PNG,
        // and a null contentType throws.
        if (contentType.equals("image/jpeg"))
        {
            return Bitmap.CompressFormat.JPEG;
        }
        else if (contentType.equals("image/png"))
        {
            return Bitmap.CompressFormat.PNG;
        }
        else if (contentType.equals("image/gif"))
        {
            return Bitmap.CompressFormat.PNG;
        }
        else
        {
            return Bitmap.CompressFormat.PNG;
        }
    }

    protected void takePhoto(){
        //use standard intent to capture an image
        String fileName="IMG_"+ DateFormat.format("yyyyMMdd_hhmmss",Calendar.getInstance(Locale.getDefault()))+".jpg";
        // The pattern uses "hh", a 12-hour clock, so 01:05:09 and 13:05:09 on the same day give
        // the same file name.
        File imageFile=new File(Environment.getExternalStorageDirectory()+File.separator+Environment.DIRECTORY_PICTURES+File.separator+fileName);
        imageUri=Uri.fromFile(imageFile);
        Intent captureIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);

        //we will handle the returned data in onActivityResult
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chooser offers gallery picking, with the camera capture added as an extra initial
        // option. Either result returns under request code 666, which onActivityResult matches.
        Intent pickIntent=Intent.createChooser(i, "Image Chooser");
        pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Parcelable[]{captureIntent});

        startActivityForResult(pickIntent,666);
    }


        /**
     * 查找打印机
     * @return
     * @throws Exception
     */
    @JavascriptInterface
    public String findDevice() throws Exception
    {
        // Discover USB printers
        UsbDiscoveryHandler handler = new UsbDiscoveryHandler();
        // Discovery reports to the handler asynchronously. The loop polls discoveryComplete every
        // 100 ms with no timeout, so it blocks the calling JavaScript bridge thread until
        // discovery ends.
        UsbDiscoverer.findPrinters(getApplicationContext(), handler);
        while (!handler.discoveryComplete) {
            Thread.sleep(100);
        }
        List<Map<String, Object>> array = new ArrayList<>();
        for(int i =0; i < handler.printers.size() ; i++)
        {
            Map<String, Object> device = new HashMap<>();
            // deviceId is the printer's index in this list, and devicePrint uses the same index.
            device.put("deviceId", i);
            device.put("deviceName", handler.printers.get(i).device.getProductName());
            array.add(device);
        }
        String response = JsonUtils.obj2json(array);
        // The log append is posted to the UI thread, while the JSON goes straight back to the page
        // as the return value.
        runOnUiThread(() -> logView.append("findDevice:"+ response));
        AppCompatActivityPublicJsMethod.this.scrollDown();
        return response;
    }

    /**
     * 设备打印
     * @param jsonArrayString
     * @param deviceId
     * @throws Exception
     */
    @JavascriptInterface
    public void devicePrint(String jsonArrayString, int deviceId) throws Exception
    {
        // Each string in the JSON array is later written to the printer as raw bytes, in array
        // order.
        List<String> arrayString = JsonUtils.json2list(jsonArrayString, String.class);
        mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Gives this worker thread a Looper, so Toast.makeText can be called on it.
                Looper.prepare();
                UsbDiscoveryHandler handler = new UsbDiscoveryHandler();
                UsbDiscoverer.findPrinters(getApplicationContext(), handler);

                try {
                    while (!handler.discoveryComplete) {
                        Thread.sleep(100);
                    }
                    if (handler.printers != null && handler.printers.size() > 0)
                    {
                        // deviceId must be a valid index in this discovery's list; an index out of
                        // range is caught below and shown as a toast.
                        discoveredPrinterUsb = handler.printers.get(deviceId);
                        // Without permission, the call only asks for it and prints nothing, so the
                        // page must call again after the user grants it.
                        if (!mUsbManager.hasPermission(discoveredPrinterUsb.device)) {
                            mUsbManager.requestPermission(discoveredPrinterUsb.device, mPermissionIntent);
                            Toast.makeText(getApplicationContext(), "Getting permission. ", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Connection thePrinterConn = null;
                            try
                            {
                                thePrinterConn = discoveredPrinterUsb.getConnection();
                                thePrinterConn.open();
                                // Checks the printer's status before writing, so a printer that is
                                // not ready gets a toast instead of data.
                                boolean printerReadyToPrint = ZebraPrinterFactory.getInstance(thePrinterConn).getCurrentStatus().isReadyToPrint;
                                if (printerReadyToPrint)
                                {
                                    for(String item : arrayString)
                                    {
                                        // getBytes uses the platform default charset.
                                        thePrinterConn.write(item.getBytes());
                                    }
                                } else
                                    {
                                    Toast.makeText(getApplicationContext(), "The printer is not ready, please check the printer status.", Toast.LENGTH_LONG).show();
                                }
                            } catch (ConnectionException e)
                            {
                                Toast.makeText(getApplicationContext(), "Getting permission. ", Toast.LENGTH_LONG).show();
                            } catch (ZebraPrinterLanguageUnknownException e) {
                                Toast.makeText(getApplicationContext(), "ZebraPrinter Language UnknownException.", Toast.LENGTH_LONG).show();
                            } finally {
                                // Closes the connection on every path. Errors from close are
                                // ignored so they cannot hide the earlier result.
                                try {
                                    if (thePrinterConn != null) {
                                        thePrinterConn.close();
                                    }
                                } catch (ConnectionException e) {
                                }
                            }
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "Printer not connected.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Any other failure, such as an interrupted sleep or a bad index, ends in a
                    // toast with its message.
                    Toast.makeText(getApplicationContext(), e.getMessage() + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }).start();
    }

}
