/*
 * Runs the app without a device under Robolectric. main runs start as a JUnit test and turns the
 * outcome into the exit code. start then acts as the launcher, the account picker and the system,
 * in that order. Each step is followed by run(), because the sign-in, auth and ad code shown here
 * delivers its answers as posts to the main looper.
 */
package simpson.simpson;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import simpson.simpson.services.SimpsonService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: opens MainActivity as the launcher does, answers the Google sign-in as
 * the account picker would with the e-mail given as the argument, starts the service that the app
 * asked for, prints the rows on screen and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * args[0] must be given; with no argument the array access throws before any test runs.
     */
    public static void main(String[] args) {
        // A system property, as the test runs in Robolectric's own class loader.
        System.setProperty("simpson.email", args[0]);
        // JUnitCore honours @RunWith, so Robolectric sets up the Android environment and the
        // native graphics mode before start runs.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String email = System.getProperty("simpson.email");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        run();

        // The account picker covers the activity, then answers with the account.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pausing before the result and resuming after it matches the lifecycle of an activity
        // that another one covered. The extra key "email" is what GoogleSignInApi reads, and a
        // missing or empty one is read as a cancel.
        controller.pause();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("email", email));
        controller.resume();
        run();

        // getNextStartedService removes what it returns, so the loop drains every request and
        // keeps only the last; if none was made, service stays null.
        Intent service = null;
        for (Intent asked; (asked = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            service = asked;
        }
        Robolectric.buildService(SimpsonService.class, service).create().startCommand(0, 1);
        run();

        // getChildCount counts only the rows laid out on screen, not every item of the adapter.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.message_recycler_view);
        System.out.println("Signed in as " + email + "; " + list.getChildCount() + " rows on screen:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  [" + text(row, R.id.message_type) + "] " + text(row, R.id.message_title)
                    + " | " + text(row, R.id.message_content) + " | " + text(row, R.id.message_time));
        }
        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw paint real pixels into the bitmap; the target folder
        // must already exist for the file to open.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    private static void run() {
        // Advances the paused main looper by one second, running every task posted or falling due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
