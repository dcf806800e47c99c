/*
 * Main screen that hosts the web page at the API root, using fields and helpers inherited from its
 * JavaScript-facing superclass. onCreate reads the token and accountId from login_info and the
 * printer code from run_info, starts version, phone model and websocket threads, and schedules a
 * timer that posts the print status and printer code to the handler every 3 s. Tapping the print
 * header scans a new printer code, which replaces resourceId and is saved in run_info. Once fine
 * location is granted, GPS fixes keep latitude and longitude current.
 */
package com.aldalin.viewtool.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.aldalin.viewtool.BuildConfig;
import com.aldalin.viewtool.R;
import com.aldalin.viewtool.js.AppCompatActivityPublicJsMethod;
import com.aldalin.viewtool.threads.PhoneModelThread;
import com.aldalin.viewtool.threads.VersionThread;
import com.aldalin.viewtool.threads.WebSocketThread;
import com.aldalin.viewtool.util.DestroyActivityUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

public class MainFragmentActivity extends AppCompatActivityPublicJsMethod {
    private static final int PRINTER_CODE = 1002;
    private static final int GPS_CODE = 1003;
    /**
     * One timer thread per activity; onDestroy cancels it so ticks stop posting to the handler
     * once the screen is gone.
     */
    private final Timer printStatusTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        DestroyActivityUtil.addActivity(this);
        SharedPreferences loginInfo = getSharedPreferences("login_info", Context.MODE_PRIVATE);
        token = loginInfo.getString("token", null);
        // accountId is 0 when login_info has none.
        accountId = loginInfo.getInt("accountId", 0);
        // resourceId stays null until a printer code has been scanned and saved.
        resourceId = getSharedPreferences("run_info", Context.MODE_PRIVATE).getString("resourceId", null);
        scanEquipment = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        web = findViewById(R.id.web);
        headerPrintImg = findViewById(R.id.headerPrintImg);
        scrollView = findViewById(R.id.scrollView);
        logView = findViewById(R.id.logView);
        settingWebView(this);
        web.loadUrl(BuildConfig.API_URL + "/");

        new VersionThread(handler).start();
        new PhoneModelThread(token, Build.MODEL).start();
        new WebSocketThread(this, accountId, new OkHttpClient()).start();
        printStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkPrintStatus();
                Map<String, Object> obj = new HashMap<>();
                obj.put("printStatus", printStatus);
                obj.put("printCode", resourceId);
                // Each tick builds a new map, so the receiver never sees it change; the message
                // code is 1 and the map is the obj.
                handler.sendMessage(handler.obtainMessage(1, obj));
            }
        }, 0, 3000);
        headerPrintImg.setOnClickListener(v ->
                startActivityForResult(new Intent(this, SingleCaptureActivity.class), PRINTER_CODE));
        listenGps();
    }

    private void listenGps() {
        // Without the permission it asks for it and returns; onRequestPermissionsResult calls this
        // method again after a grant.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_CODE);
            return;
        }
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, location -> {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, hence the length check before
        // reading the first entry.
        if (requestCode == GPS_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listenGps();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PRINTER_CODE && resultCode == RESULT_OK) {
            resourceId = data.getStringExtra("result");
            // apply updates the stored value in memory at once and writes it in the background;
            // the next onCreate reads it back into resourceId.
            getSharedPreferences("run_info", Context.MODE_PRIVATE).edit().putString("resourceId", resourceId).apply();
        }
    }

    @Override
    protected void onDestroy() {
        printStatusTimer.cancel();
        super.onDestroy();
    }
}
