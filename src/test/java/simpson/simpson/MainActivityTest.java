/*
 * Robolectric tests that drive MainActivity the way a user would: launching it, answering the
 * Google sign-in result, choosing menu items, pressing dialog buttons and tapping rows. They then
 * check the database, dialogs, toasts, notifications and the activities or services that were
 * started. Every test begins with newProcess, and most call signIn, which uses a new account each
 * time, so the three welcome messages are written fresh. AsyncTask work is queued in background
 * instead of running, and idle advances the main looper so the callbacks posted to it run before
 * the assertions.
 */
package simpson.simpson;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import simpson.simpson.model.SimpsonMessage;
import simpson.simpson.services.SimpsonService;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs as its user runs them, through MainActivity, with the stand-ins as services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class MainActivityTest {

    /**
     * The intent a tap on the home-screen icon sends.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    private static final String[] CALL_PHONE = {Manifest.permission.CALL_PHONE};
    /**
     * Static, so it counts across all tests in this JVM and each signIn gets an email not used
     * before.
     */
    private static int accounts;

    /**
     * Holds the AsyncTask work diverted in newProcess; it runs only when a test runs it, as the
     * service test does.
     */
    private final List<Runnable> background = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Built by launch and filled by onCreateOptionsMenu; select and assertMenu act on this menu
     * directly.
     */
    private Menu menu;

    /** Each test starts as a new process would: nobody signed in, no sign-in open. */
    @Before
    public void newProcess() throws Exception {
        FirebaseAuth.getInstance().signOut();
        Auth.GoogleSignInApi.revokeAccess(null);
        // signInInProgress is a static field of MainActivity and would carry over from one test to
        // the next, so it is reset here by reflection.
        Field signInInProgress = MainActivity.class.getDeclaredField("signInInProgress");
        signInInProgress.setAccessible(true);
        signInInProgress.set(null, false);
        // From here on, AsyncTask.execute only queues its work into background.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @Test
    public void startShowsThePlaceholderAndAsksForSignInAndTheService() {
        launch(LAUNCHER);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(SimpsonService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertMenu(false);
    }

    @Test
    public void firstSignInSendsTheWelcomeMessagesOnceAndACancelledOneCanBeRetried() {
        launch(LAUNCHER);
        answerSignIn(null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        select(R.id.menu_signin);
        answerSignIn("first@example.com");
        assertEquals("first@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertMenu(true);
        assertEquals(Arrays.asList(str(R.string.welcome_message_title_3), str(R.string.welcome_message_title_1),
                str(R.string.welcome_message_title_2)), titles());
        assertEquals(3, rows().size());
        assertNotNull(read(activity.getBaseInfoRef()).getValue(Map.class));

        // A second launch for the same account finds the base-info record, so no welcome messages
        // are sent again and the count stays at 3.
        launch(LAUNCHER);
        answerSignIn("first@example.com");
        assertEquals(3, titles().size());
    }

    @Test
    public void startSignedInKeepsTheSameGoogleAccountAndSignsOutAnother() {
        signIn();
        launch(LAUNCHER);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // After this call with a different email, the next launch is expected to sign the user out
        // and show the logout dialog.
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent().putExtra("email", "other@example.com"));
        launch(LAUNCHER);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(str(R.string.logout_dialog_title), dialogText(android.support.v7.appcompat.R.id.alertTitle));
    }

    @Test
    public void listShowsEachMessageOrderedByCreatedOn() {
        signIn();
        activity.getMessagesRef().push().setValue(message("later", 2000));
        activity.getMessagesRef().push().setValue(message("earlier", 1000));
        idle();
        View first = rows().get(0);
        assertEquals("earlier", text(first, R.id.message_title));
        assertEquals("content of earlier", text(first, R.id.message_content));
        assertEquals("TEXT", text(first, R.id.message_type));
        // Only that a time is shown is checked, not its format.
        assertFalse(text(first, R.id.message_time).isEmpty());
        assertEquals("later", text(rows().get(1), R.id.message_title));
        assertEquals(5, rows().size());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sendTextSendsTheTypedTextAndCancelSendsNothing() {
        signIn();
        type("not sent");
        press(BUTTON_NEGATIVE);
        type("typed");
        press(BUTTON_POSITIVE);
        // Read in createdOn order, so index 3 is the newest message.
        List<SimpsonMessage> messages = messages();
        assertEquals(4, messages.size());
        assertEquals("typed", messages.get(3).getTitle());
        assertEquals("typed", messages.get(3).getContent());
        assertEquals(SimpsonMessage.Type.USER_INPUT, messages.get(3).getType());
    }

    @Test
    public void sharedUrlAndTextBecomeMessagesThenTheAdShowsAndOtherSharesAreRefused() {
        launch(share("text/plain", "shared before sign-in"));
        assertEquals("message not sent: sign in first.", ShadowToast.getTextOfLatestToast());
        answerSignIn("sharer@example.com");
        launch(share("text/plain", "https://example.org/page"));
        SimpsonMessage url = messages().get(3);
        assertEquals(SimpsonMessage.Type.URL, url.getType());
        assertEquals("https://example.org/page", url.getContent());
        assertEquals(str(R.string.favicon_retrieve_url) + "https://example.org/page", url.getFavIconUrl());

        activity.handleIntent(share("application/pdf", "a file"));
        assertEquals(str(R.string.sorry_only_text), ShadowToast.getTextOfLatestToast());
        activity.handleIntent(share("text/plain", "just words"));
        // While the ad is up, pendingAdOnClose stays true; after idle it is false again and a
        // fresh ad is loaded.
        assertTrue(MainActivity.pendingAdOnClose);
        assertFalse("the loaded ad is showing", activity.interstitialAd.isLoaded());
        idle();
        assertFalse(MainActivity.pendingAdOnClose);
        assertTrue("the next ad is loaded", activity.interstitialAd.isLoaded());
        // An empty text is refused just as a non-text type is.
        activity.handleIntent(share("text/plain", ""));
        assertEquals(str(R.string.sorry_only_text), ShadowToast.getTextOfLatestToast());
        // The count stays at 5 after this image share, so it added no message.
        activity.handleIntent(share("image/png", "an image"));
        List<SimpsonMessage> messages = messages();
        assertEquals(5, messages.size());
        assertEquals(SimpsonMessage.Type.TEXT, messages.get(4).getType());
        assertNull(messages.get(4).getFavIconUrl());
    }

    @Test
    public void tapOpensLinksOffersToCallANumberUntilDeniedAndOpensTheViewerForTheRest() throws Exception {
        signIn();
        send("link", "https://example.org/", SimpsonMessage.Type.URL);
        send("words", "not a number", SimpsonMessage.Type.TEXT);
        send("image", "https://example.org/a.png", SimpsonMessage.Type.IMAGE_URL);
        send("number", " +15551234567 ", SimpsonMessage.Type.TEXT);
        assertEquals("https://example.org/", tap("link").getDataString());
        assertEquals("text/*", tap("words").getType());
        assertEquals("image/*", tap("image").getType());

        // null, because this tap only shows the prompt and starts no activity yet.
        assertNull(tap("number"));
        // The prompt text begins with the trimmed number followed by a space.
        assertTrue(dialogText(android.R.id.message).startsWith("+15551234567 "));
        press(BUTTON_NEGATIVE);
        assertEquals(ViewerActivity.class.getName(), lastStarted().getComponent().getClassName());
        AlertDialog prompt = dialog();
        // The viewer still receives the content untrimmed, spaces included.
        assertEquals(" +15551234567 ", tap("number").getStringExtra(Intent.EXTRA_TEXT));
        assertSame("asked once only", prompt, dialog());
        // Denial is matched on the trimmed number, so the same number with other padding counts as
        // denied too; null is never denied.
        assertTrue(activity.isPhoneNumberDenied("  +15551234567"));
        assertFalse(activity.isPhoneNumberDenied(null));
        send("other number", "+15559876543", SimpsonMessage.Type.TEXT);
        tap("other number");
        press(BUTTON_NEGATIVE);
        // Both denied numbers must be in the default preferences file on disk, not only in memory.
        String saved = new String(Files.readAllBytes(activity.getSharedPreferencesPath(
                PreferenceManager.getDefaultSharedPreferencesName(activity)).toPath()));
        assertTrue("both numbers on disk", saved.contains("+15551234567") && saved.contains("+15559876543"));
    }

    @Test
    public void callPromptOkCallsOrAsksForThePermissionWhoseAnswerCallsOrRefuses() {
        signIn();
        send("number", "+15557654321", SimpsonMessage.Type.USER_INPUT);
        tap("number");
        press(BUTTON_POSITIVE);
        assertEquals(1111, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1111, CALL_PHONE, new int[]{PERMISSION_DENIED});
        assertEquals(str(R.string.user_not_granted), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1111, CALL_PHONE, new int[]{PERMISSION_GRANTED});
        // A tel: URI built from the number as stored.
        assertCalled("tel:+15557654321");

        shadowOf(activity.getApplication()).grantPermissions(CALL_PHONE);
        tap("number");
        press(BUTTON_POSITIVE);
        assertCalled("tel:+15557654321");
    }

    @Test
    public void viewerShowsTheTappedTextOrImageWithItsUrls() {
        signIn();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG made in memory, so the message content is real image bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        send("note", "some words", SimpsonMessage.Type.TEXT);
        send("picture", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), SimpsonMessage.Type.IMAGE_BIN);
        View viewer = Robolectric.buildActivity(ViewerActivity.class, tap("note")).setup().get().getWindow().getDecorView();
        assertEquals("note", text(viewer, R.id.viewer_title));
        assertEquals("some words", text(viewer, R.id.viewer_text));

        Intent image = tap("picture").putExtra(MainActivity.pageUrlExtraKey, "https://example.org/page");
        viewer = Robolectric.buildActivity(ViewerActivity.class, image).setup().get().getWindow().getDecorView();
        assertNotNull(((ImageView) viewer.findViewById(R.id.viewer_image)).getDrawable());
        assertEquals(View.GONE, viewer.findViewById(R.id.viewer_text).getVisibility());
        assertEquals("https://example.org/page", text(viewer, R.id.viewer_page_url));
    }

    @Test
    public void swipeMovesTheMessageUnderDeleted() throws Exception {
        signIn();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.message_recycler_view);
        // The ItemTouchHelper is the list's first item decoration, and its callback sits in a
        // private field; reading it lets the test call onSwiped directly without simulating a
        // drag.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.getChildViewHolder(rows().get(0)), ItemTouchHelper.LEFT);
        assertTrue(SimpsonService.deletingMessage);
        idle();
        assertFalse(SimpsonService.deletingMessage);
        assertEquals(2, titles().size());
        assertEquals(2, rows().size());
        Map<?, ?> deleted = read(FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("deleted")).getValue(Map.class);
        Map<?, ?> copy = (Map<?, ?>) deleted.values().iterator().next();
        assertEquals(str(R.string.welcome_message_title_3), copy.get("title"));
        assertNotNull(copy.get("deletedOn"));
    }

    @Test
    public void signOutClearsTheListAndMenuStopsTheServiceAndOkFinishes() {
        signIn();
        select(R.id.menu_signout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.message_recycler_view)).getChildCount());
        assertMenu(false);
        assertEquals(SimpsonService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        idle();
        // The test takes a silent sign-in that does not complete to mean access was revoked.
        assertFalse("access revoked", Auth.GoogleSignInApi.silentSignIn(null).isDone());
        press(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsListTheDeniedNumbersAndUntickingOneAsksAgain() {
        signIn();
        send("number", "+15550001111", SimpsonMessage.Type.TEXT);
        tap("number");
        press(BUTTON_NEGATIVE);
        select(R.id.menu_settings);
        // Built from the intent that the Settings menu item started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, lastStarted()).setup().get();
        MultiSelectListPreference denied = (MultiSelectListPreference)
                settings.findPreference(str(R.string.pref_key_general_denied_phone_numbers));
        assertEquals(Arrays.asList("+15550001111"), Arrays.asList(denied.getEntries()));
        denied.setValues(Collections.<String>emptySet());
        AlertDialog before = dialog();
        assertNull(tap("number"));
        assertNotSame(before, dialog());
    }

    @Test
    public void serviceNotifiesNewMessagesFromOtherClientsAndResumeClearsThem() {
        assertTrue(shadowOf(Robolectric.buildService(SimpsonService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        signIn();
        // An array so the anonymous receiver can increment it.
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("NEW_MESSAGE_INTENT_FROM_SERVICE"));
        startService();
        send("mine", "from this phone", SimpsonMessage.Type.TEXT);
        SimpsonService.deletingMessage = true;
        activity.getMessagesRef().push().setValue(message("during a deletion", 1));
        idle();
        SimpsonService.deletingMessage = false;
        assertEquals(0, notifications().size());

        activity.getMessagesRef().push().setValue(message("from the web", 1));
        idle();
        assertEquals(1, notifications().size());
        assertEquals(1, broadcasts[0]);
        assertTrue(activity.buildAdRequest().getKeywords().contains("from the web"));
        controller.pause().resume();
        // Runs all the AsyncTask work queued since newProcess, including the work that resume
        // queued.
        for (Runnable task : background) {
            task.run();
        }
        assertEquals(0, notifications().size());
    }

    @Test
    public void notificationTapOpensItsMessage() {
        signIn();
        startService();
        activity.getMessagesRef().push().setValue(message("news", 1));
        idle();
        // getSavedIntent gives the intent held inside the notification's PendingIntent.
        launch(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        assertEquals("content of news", lastStarted().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void launch(Intent intent) {
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        idle();
    }

    private void answerSignIn(String email) {
        // Answers the sign-in activity the launch started; a null email answers it as cancelled
        // with no data.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                email == null ? null : new Intent().putExtra("email", email));
        idle();
    }

    /** Signs a new account in from the launcher; it gets the three welcome messages. */
    private void signIn() {
        launch(LAUNCHER);
        // ++accounts gives user1, user2 and so on, so each call is a new account that gets the
        // welcome messages.
        answerSignIn("user" + (++accounts) + "@example.com");
    }

    private void startService() {
        // A new service instance on each call; startCommand adds its listener, and idle delivers
        // the first snapshot, which only records the keys already present.
        Robolectric.buildService(SimpsonService.class).create().startCommand(0, 1);
        idle();
    }

    private void select(int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    private void assertMenu(boolean signedIn) {
        activity.onPrepareOptionsMenu(menu);
        assertEquals(!signedIn, menu.findItem(R.id.menu_signin).isVisible());
        assertEquals(signedIn, menu.findItem(R.id.menu_signout).isVisible());
        assertEquals(signedIn, menu.findItem(R.id.menu_send_text).isEnabled());
        assertEquals(signedIn, menu.findItem(R.id.menu_settings).isEnabled());
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private static void idle() {
        // Runs everything posted to the main looper that is due within one second of simulated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AlertDialog dialog() {
        // The newest dialog of any kind; the cast fails if that is the ProgressDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A button of the dialog on top; dialogs call their listeners through the main looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Types into the "Send text" dialog. */
    private void type(String text) {
        select(R.id.menu_send_text);
        // The dialog's EditText is the first child of its custom panel.
        ViewGroup custom = (ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(text);
    }

    /**
     * Only rows that are laid out are found; the h1400dp qualifier makes the screen tall enough
     * for every row these tests create.
     */
    private List<View> rows() {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.message_recycler_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row with this title; gives the activity that it started, if any. */
    private Intent tap(String title) {
        for (View row : rows()) {
            if (title.equals(text(row, R.id.message_title))) {
                row.performClick();
                return lastStarted();
            }
        }
        // Fails the test when no laid-out row has this title.
        throw new AssertionError("no row " + title);
    }

    /** The activity started last (Robolectric gives the newest first); older ones are dropped. */
    private Intent lastStarted() {
        Intent last = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clearNextStartedActivities();
        return last;
    }

    private void assertCalled(String number) {
        Intent call = lastStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getDataString());
    }

    private void send(String title, String content, SimpsonMessage.Type type) {
        // Goes through MainActivity.sendMessage, the path taken by messages this phone sends, with
        // no favicon.
        activity.sendMessage(new SimpsonMessage(title, content, type, null));
        idle();
    }

    private static Intent share(String type, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
    }

    /** A message as another client writes it. */
    private static Map<String, Object> message(String title, long createdOn) {
        // Only the fields another client writes; type is given by enum name, as the database maps
        // it.
        Map<String, Object> message = new HashMap<>();
        message.put("title", title);
        message.put("content", "content of " + title);
        message.put("type", "TEXT");
        message.put("createdOn", createdOn);
        return message;
    }

    private static DataSnapshot read(Query query) {
        // An array so the listener can hand the snapshot out; it stays null if no data arrived
        // during the idle.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return snapshot[0];
    }

    private List<SimpsonMessage> messages() {
        List<SimpsonMessage> messages = new ArrayList<>();
        // Read in createdOn order, so indexes follow creation order, starting with the welcome
        // messages.
        for (DataSnapshot child : read(activity.getMessagesRef().orderByChild("createdOn")).getChildren()) {
            messages.add(child.getValue(SimpsonMessage.class));
        }
        return messages;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (SimpsonMessage message : messages()) {
            titles.add(message.getTitle());
        }
        return titles;
    }

    private List<Notification> notifications() {
        // All notifications currently posted; any cancelled since are no longer listed.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
