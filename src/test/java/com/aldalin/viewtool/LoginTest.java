/*
 * Robolectric tests of LoginActivity against the shared backend: typed login, wrong password,
 * server and network failures, QR login with a known and an unknown token, and logging out from
 * the main screen. Each drives the real views, waits with App.waitFor for the background threads,
 * then checks the toast text, what login_info holds and which activity was started next.
 */
package com.aldalin.viewtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.aldalin.viewtool.ui.LoginActivity;
import com.aldalin.viewtool.ui.MainFragmentActivity;
import com.aldalin.viewtool.ui.SingleCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Same preferences file the app writes, read after each action to see what login stored.
     */
    private final SharedPreferences loginInfo = RuntimeEnvironment.getApplication().getSharedPreferences("login_info", Context.MODE_PRIVATE);

    private LoginActivity typeAndLogin(String password) throws Exception {
        App.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("demo@company.example");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click only starts a background thread, so callers must wait for its outcome.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private LoginActivity scanLogin(String token) throws Exception {
        App.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.scanLogin).performClick();
        SingleCaptureActivity capture = App.next(login, SingleCaptureActivity.class);
        App.showQr(capture, token);
        // The capture screen finishes right after setting its result; the result is then handed to
        // the login screen by hand, because Robolectric does not pass results between activities
        // that were built separately.
        App.waitFor(capture::isFinishing);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return login;
    }

    @Test
    public void loginStoresAccountAndOpensMainScreen() throws Exception {
        LoginActivity login = typeAndLogin("demo123");
        // Finishing is the sign that LoginSuccess ran, since it stores the account before calling
        // finish.
        App.waitFor(login::isFinishing);
        assertEquals("demo@company.example", loginInfo.getString("email", null));
        // 7 is the accountId the backend returns for this account.
        assertEquals(7, loginInfo.getInt("accountId", 0));
        App.next(login, MainFragmentActivity.class);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        LoginActivity login = typeAndLogin("wrong");
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast repeats the server's own message, and the token stays unset.
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertNull(loginInfo.getString("token", null));
        // After an error the login screen stays open for another try.
        assertEquals(false, login.isFinishing());
    }

    @Test
    public void serverOrNetworkFailureClosesLoadingAndTellsTheUser() throws Exception {
        // Keys are the expected toast texts: a 500 reply gives the prefix joined with the status
        // code and reason, and a connection dropped at once gives network error.
        Map<String, MockResponse> failures = Map.of("Login failureresponse code:500Server Error", new MockResponse().setResponseCode(500),
                "network error", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        for (Map.Entry<String, MockResponse> failure : failures.entrySet()) {
            // Cleared each round, so a toast left from the previous failure cannot satisfy the
            // wait.
            ShadowToast.reset();
            App.whileBackendAnswers(failure.getValue(), () -> {
                typeAndLogin("demo123");
                App.waitFor(() -> failure.getKey().equals(ShadowToast.getTextOfLatestToast()));
                return null;
            });
            // Checked after the normal backend is restored: the loading dialog must be dismissed
            // even when the request failed.
            App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void scanLoginWithTokenFromQrCode() throws Exception {
        // A real token from the backend, so the scanned QR code holds one the auth endpoint
        // accepts.
        String token = App.backend().login("demo@company.example", "demo123");
        LoginActivity login = scanLogin(token);
        App.waitFor(login::isFinishing);
        assertEquals(token, loginInfo.getString("token", null));
        MainFragmentActivity main = App.next(login, MainFragmentActivity.class);
        // The main screen reads back the scanned token and the email stored from the account data.
        assertEquals(token, main.getToken());
        assertEquals("demo@company.example", main.getLoginEmail());
    }

    @Test
    public void scanLoginWithUnknownToken() throws Exception {
        scanLogin("unknown-token");
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown token gives the server's message and stores nothing.
        assertEquals("Invalid token", ShadowToast.getTextOfLatestToast());
        assertNull(loginInfo.getString("token", null));
    }

    @Test
    public void exitClearsLoginAndReturnsToStart() throws Exception {
        MainFragmentActivity main = App.loggedIn();
        main.setCacheData("k", "v");
        // exit must clear both the token and the page cache, finish the screen and start the
        // launcher, which then routes to login because no token is left.
        main.exit();
        assertNull(loginInfo.getString("token", null));
        // A cleared cache key reads as an empty string, not null.
        assertEquals("", main.getCacheData("k"));
        assertEquals(true, main.isFinishing());
        MainActivity start = App.next(main, MainActivity.class);
        App.next(start, LoginActivity.class);
    }
}
