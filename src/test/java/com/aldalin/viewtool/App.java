package com.aldalin.viewtool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.aldalin.viewtool.backend.Backend;
import com.aldalin.viewtool.ui.MainFragmentActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Test helpers: the app as a user meets it, on the shared backend stand-in. */
public class App {
    public static Backend backend() throws Exception {
        return Backend.shared();
    }

    /** Does the step while the backend answers every request with the given answer, then restores it. */
    public static <T> T whileBackendAnswers(MockResponse answer, Callable<T> step) throws Exception {
        // Every request gets this one answer, whatever its path.
        backend().server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                return answer;
            }
        });
        try {
            return step.call();
        } finally {
            // The backend is put back as dispatcher even if the step throws, so later tests get
            // normal answers.
            backend().server.setDispatcher(backend());
        }
    }

    /** Idles the main looper until the condition holds, for up to 10 s of background work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. Each round first runs pending main-thread work.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition still does not hold after the limit.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        // Capture screens open a camera on start, so a back camera must be registered before they
        // are built.
        if (intent.getComponent().getClassName().contains("Capture")) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Shows the QR code of the text to the capture activity's camera. */
    public static void showQr(Activity capture, String text) throws Exception {
        // Lets the camera open and the preview start before a frame is fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Camera camera = ReflectionHelpers.getField(capture.findViewById(R.id.zxingview), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code side is three quarters of the shorter edge: 640x480 gives 360.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame is a full-size luma plane plus chroma at half that size, so 640x480 needs
        // 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Starts all white, so only the drawn code shows dark.
        java.util.Arrays.fill(frame, (byte) 255);
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Only the luma plane is drawn. Dark modules are 0 and light ones 255.
                frame[(top + y) * size.width + left + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The main screen of a user who has signed in with the stand-in's account. */
    public static MainFragmentActivity loggedIn() throws Exception {
        // A token issued by the backend, so requests from the main screen are accepted.
        String token = backend().login("demo@company.example", "demo123");
        // accountId 7 is the value the login test expects for this account.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_info", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("email", "demo@company.example").putInt("accountId", 7).commit();
        return Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    }
}
