/*
 * Login screen with two paths: typed email and password are sent as JSON to the login endpoint, or
 * a QR code read by SingleCaptureActivity is sent to the auth endpoint. Both run on a background
 * thread while a loading dialog shows. LoginSuccess stores the account in login_info and opens the
 * main screen; LoginError shows the message as a long toast.
 */
package com.aldalin.viewtool.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.aldalin.viewtool.BuildConfig;
import com.aldalin.viewtool.R;
import com.aldalin.viewtool.threads.LoginThread;
import com.aldalin.viewtool.threads.ScanLoginThread;
import com.aldalin.viewtool.util.DestroyActivityUtil;
import com.aldalin.viewtool.util.JsonUtils;
import com.zyao89.view.zloading.ZLoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DestroyActivityUtil.addActivity(this);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(v -> login());
        findViewById(R.id.scanLogin).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SingleCaptureActivity.class), BuildConfig.QR_CODE));
    }

    private void login() {
        Map<String, Object> param = new HashMap<>();
        param.put("email", email.getText().toString());
        param.put("password", password.getText().toString());
        try {
            // Arguments are evaluated left to right, so if obj2json throws, showLoading has not
            // run yet and no dialog is left open; the catch only shows the toast.
            new LoginThread(this, BuildConfig.API_URL + "/api/auth/account/v3/login", JsonUtils.obj2json(param), showLoading()).start();
        } catch (Exception e) {
            LoginError(e.getMessage());
        }
    }

    private ZLoadingDialog showLoading() {
        ZLoadingDialog zLoadingDialog = new ZLoadingDialog(this);
        zLoadingDialog.show();
        return zLoadingDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed scan comes back without RESULT_OK and is ignored, so the login
        // screen simply stays.
        if (requestCode == BuildConfig.QR_CODE && resultCode == RESULT_OK) {
            new ScanLoginThread(this, BuildConfig.API_URL + "/api/auth/account/v3/auth", data.getStringExtra("result"), showLoading()).start();
        }
    }

    public void LoginSuccess(String data, String token) throws Exception {
        Map<String, Object> account = JsonUtils.json2map(data);
        // commit writes synchronously, so the token is on disk before MainFragmentActivity starts
        // and reads it in onCreate.
        getSharedPreferences("login_info", Context.MODE_PRIVATE).edit()
                .putString("email", String.valueOf(account.get("email")))
                .putString("token", token)
                .putInt("accountId", ((Number) account.get("accountId")).intValue())
                .commit();
        startActivity(new Intent(this, MainFragmentActivity.class));
        finish();
    }

    public void LoginError(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
