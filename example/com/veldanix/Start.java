/*
 * The start: runs the app with Robolectric as its Android host, the stubs/ server standing in for
 * the network services. It launches the launcher activity, taps the camera button, gives the photo
 * file named by -Dphoto as the camera's result, opens each activity that the app starts, and prints
 * what each screen shows. The README gives the command.
 */
package com.veldanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldanix.stubs.StubServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs as a JUnit test under Robolectric so that the app's activities, resources and main looper
 * exist on the JVM; run is the whole program.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // The server starts first because StubServer.start rewrites the service addresses in
        // Constants, which the camera screen reads only when it sends a request.
        StubServer server = StubServer.start();
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Puts a certificate on the app's own package info, because the Vision request's headers
        // read it through PackageManagerUtils.getSignature.
        shadowOf(pm).getInternalMutablePackageInfo("com.veldanix").signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};

        Intent launch = pm.getLaunchIntentForPackage("com.veldanix");
        // Starts whichever activity the manifest marks as launcher, found by class name; setup()
        // runs create, start and resume, so its views exist for the click.
        Activity camera = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(camera);
        // The click calls startActivityForResult with the capture intent; Robolectric only records
        // it, and the next line takes that recorded intent.
        camera.findViewById(R.id.btn_camera).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        System.out.println("-- the camera takes " + System.getProperty("photo"));
        // Hands the decoded file back under the "data" extra, the key the camera screen reads in
        // onActivityResult; BitmapFactory.decodeFile gives null when the file cannot be decoded.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", BitmapFactory.decodeFile(System.getProperty("photo"))));
        Activity screen = camera;
        // Each pass waits on the current screen for the next one it starts; the new screen then
        // becomes the one watched, so a chain such as camera, then list, then article is followed
        // until a screen starts nothing within the wait.
        for (Intent next = waitForScreen(screen); next != null; next = waitForScreen(screen)) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Gives the new screen about three seconds of wall time for its own requests, such as
            // list rows and images, before its text is printed.
            idle(3000);
            show(screen);
        }
        // Only the latest toast is printed, e.g. the nothing-recognised message when the camera
        // screen opened no other screen.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        server.stop();
    }

    /** Runs the app's main thread for a while, as time passes, and returns the next screen it starts, or null. */
    private static Intent waitForScreen(Activity screen) {
        // SystemClock here is Robolectric's clock, which idleFor moves forward; the 5000 ms limit
        // is therefore app time, and peeking first leaves the started intent in place until it is
        // taken.
        for (long end = SystemClock.uptimeMillis() + 5000; SystemClock.uptimeMillis() < end; idle(50)) {
            if (shadowOf(screen).peekNextStartedActivity() != null) {
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Each step runs 20 ms of queued main-looper work and then sleeps 20 ms of real time, so
        // Volley's network threads can post their answers; idle(3000) is about 75 steps, and an
        // interrupt ends the wait early.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "");
    }

    /**
     * Walks the view tree depth-first; ViewGroup children keep the same indent, and only non-empty
     * texts are printed.
     */
    private static void print(View view, String indent) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows are built from the adapter rather than read as child views, so every row the
            // adapter holds is printed, numbered from 1 and indented two more spaces.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "row " + (i + 1) + ":");
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button extends TextView, so buttons arrive in this branch and are told apart here by
            // their brackets.
            System.out.println(indent + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        }
    }
}
