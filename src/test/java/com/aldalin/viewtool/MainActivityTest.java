/*
 * Checks the launcher's routing: each case writes a token or null into login_info, builds
 * MainActivity, checks it is finishing and returns the class name of the activity it started.
 */
package com.aldalin.viewtool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.aldalin.viewtool.ui.LoginActivity;
import com.aldalin.viewtool.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String startedBy(String token) {
        Context app = RuntimeEnvironment.getApplication();
        // Putting null removes the key, so getString then falls back to its default null.
        app.getSharedPreferences("login_info", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(true, main.isFinishing());
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutTokenLeadsToLogin() {
        assertEquals(LoginActivity.class.getName(), startedBy(null));
    }

    @Test
    public void savedTokenLeadsToMainScreen() {
        assertEquals(MainFragmentActivity.class.getName(), startedBy("saved-token"));
    }
}
