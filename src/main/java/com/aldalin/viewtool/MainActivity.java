/*
 * Launcher that never shows itself: it reads the token from login_info, opens the main screen when
 * one is saved or the login screen when it is null, then finishes so Back skips it.
 */
package com.aldalin.viewtool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.aldalin.viewtool.ui.LoginActivity;
import com.aldalin.viewtool.ui.MainFragmentActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = getSharedPreferences("login_info", Context.MODE_PRIVATE).getString("token", null);
        startActivity(new Intent(this, token == null ? LoginActivity.class : MainFragmentActivity.class));
        finish();
    }
}
