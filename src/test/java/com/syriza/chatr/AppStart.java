package com.syriza.chatr;

import static com.syriza.chatr.TestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syriza.chatr.activity.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host's part. Starts the server stand-in, points the app at it, launches
 * the splash screen, lets the config answer route it, prints the screen reached and saves its
 * picture as target/start-screen.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Try-with-resources closes the server when the run ends, even if a wait or an assertion
        // throws.
        try (TestServer server = new TestServer()) {
            System.out.println("Server stand-in at " + server.url);
            // setup() runs create, start and resume, so the splash screen begins loading its
            // config straight away.
            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // Routing happens only after the config answer, so the test polls until an intent is
            // queued; getNextStartedActivity then removes it from the queue.
            waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The target screen is known only at run time; asSubclass throws ClassCastException if
            // the intent names a class that is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Building with next hands the reached screen the extras the splash screen put in its
            // intent.
            Activity reached = Robolectric.buildActivity(screen, next).setup().get();
            System.out.println("Splash screen routed to " + screen.getSimpleName());

            View root = reached.getWindow().getDecorView();
            // createBitmap throws if the decor view has a width or height of 0, so this relies on
            // setup() having laid the window out.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative, so it resolves against the directory the test JVM runs in.
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of " + screen.getSimpleName() + " saved as " + file.getPath());
        }
    }
}
