/*
 * Runs the app's main screen. It signs the user in with Google, trades the Google ID token for a
 * Firebase login, and lists that user's messages from users/<uid>/messages, sorted by createdOn.
 * From the same screen messages can be added, swiped away or opened, and text shared from other
 * apps arrives here, along with a banner ad and an interstitial ad. The static fields
 * lastPhoneNumber, signInInProgress, optionsMenu and pendingAdOnClose carry state between
 * asynchronous callbacks that fire after the method that set them has returned. onCreate must set
 * firebaseAuth, preferences, the list views, rootDatabaseRef and googleApiClient before signIn or
 * refreshMessageList runs, and onStart and onStop register and unregister the client, the auth
 * listener and the broadcast receiver as a pair.
 */
package simpson.simpson;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import simpson.simpson.database.FirebaseRecyclerAdapter;
import simpson.simpson.model.BaseUserInfo;
import simpson.simpson.model.SimpsonMessage;
import simpson.simpson.services.SimpsonService;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity as the failure
 * listener to enableAutoManage.
 */
public class MainActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "MainActivity";
    /**
     * Each request code is a distinct value, so that the result callbacks can tell a
     * call-permission answer apart from a sign-in result or a settings result.
     */
    private static final int REQUEST_CALL_PHONE = 1111;
    private static final int REQUEST_SIGN_IN = 9001;
    private static final int REQUEST_SETTINGS = 9002;

    /**
     * Static because it is written in handleMessageClick but read by callPhoneNumber later, after
     * the dialog closes or after the permission answer arrives.
     */
    private static String lastPhoneNumber;
    /**
     * Guards signIn so that at most one Google sign-in activity is started at a time. Only the
     * REQUEST_SIGN_IN branch of onActivityResult clears it, and because it is static the guard
     * survives when the activity is recreated.
     */
    private static boolean signInInProgress = false;
    /**
     * Stays null until the menu is first created. updateMenuState checks for null, so
     * refreshMessageList may call it before the menu exists.
     */
    private static Menu optionsMenu;
    /**
     * Set after shared text is sent, so that an interstitial that finishes loading later is shown
     * at once. onAdClosed clears it, and onCreate resets it.
     */
    public static boolean pendingAdOnClose = false;

    /**
     * Keys under which openViewer and handleMessageClick pass the page URL, link URL and title to
     * ViewerActivity. These extras are added only when the value is non-null.
     */
    public static final String pageUrlExtraKey = "EXTRA_PAGE_URL";
    public static final String linkUrlExtraKey = "EXTRA_LINK_URL";
    public static final String titleExtraKey = "EXTRA_TITLE";
    /**
     * Push key of the last message written by sendMessage. It is set before the write is issued.
     */
    public static String lastMessageKey;

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private GoogleApiClient googleApiClient;

    private TextView titleTextView;
    private TextView subtitleTextView;
    private DatabaseReference rootDatabaseRef;
    /**
     * Built once in refreshMessageList while a user is signed in. A null value is what tells
     * refreshMessageList that the list still has to be set up.
     */
    private FirebaseRecyclerAdapter messagesAdapter;
    /**
     * Shared by onCreate, signIn and refreshMessageList. Each caller first checks isShowing so
     * that a second dialog is not stacked on a visible one, and onDataChanged and onPause dismiss
     * it and set it to null.
     */
    private ProgressDialog progressDialog;
    private RecyclerView messageRecyclerView;

    private ImageView emptyView;
    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;
    private BroadcastReceiver messageReceiver;
    InterstitialAd interstitialAd;

    private void signOutFirebase() {
        firebaseAuth.signOut();
    }

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    /**
     * True from onResume until onPause. messageReceiver clears notifications only while this
     * holds.
     */
    private boolean resumed = false;

    /**
     * Sets up the message list the first time it is called with a signed-in user. Later calls
     * while signed in change nothing, because the adapter already exists. With no user, it empties
     * the list's views and updates the menu. It is called after sign-in, after sign-out and on
     * service broadcasts.
     */
    private void refreshMessageList() {
        if (firebaseAuth.getCurrentUser() != null) {
            if (messagesAdapter == null) {

                // Updates the menu now, so that the sign-in item hides and the signed-in actions
                // enable as soon as the list starts loading.
                updateMenuState(optionsMenu);

                // Shows a loading dialog unless one is already up. onDataChanged closes it when
                // the first data arrives.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(
                            MainActivity.this,
                            getString(R.string.loading_message_title),
                            getString(R.string.loading_message));
                }

                RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                    }
                };

                // Tells RecyclerView that changes to the items do not change the list's own size,
                // so it need not re-measure itself on each update.
                messageRecyclerView.setHasFixedSize(true);

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);

                messageRecyclerView.setLayoutManager(layoutManager);

                // getMessagesRef is non-null here because a current user was checked just above.
                // The query returns the user's messages in ascending order of their createdOn
                // child.
                messagesAdapter = new FirebaseRecyclerAdapter(
                        SimpsonMessage.class,
                        R.layout.main_list_item,
                        MessageViewHolder.class,
                        getMessagesRef().orderByChild("createdOn")) {

                    // Fills one row from a message. The time text is relative to now; for example,
                    // a createdOn 30 seconds in the past, with second resolution, reads as "30
                    // seconds ago".
                    public void bindMessage(final MessageViewHolder messageViewHolder, final SimpsonMessage message, int position) {

                        messageViewHolder.setTitle(message.getTitle());
                        messageViewHolder.setContent(message.getContent());
                        messageViewHolder.setType(message.getType());
                        messageViewHolder.setTime(DateUtils.getRelativeTimeSpanString(
                                message.getCreatedOn(),
                                System.currentTimeMillis(),
                                DateUtils.SECOND_IN_MILLIS).toString());
                        messageViewHolder.setFavIcon(message.getFavIconUrl());
                        // The click asks the holder for its message at the moment of the tap,
                        // rather than using the message bound here, then passes it to
                        // handleMessageClick.
                        messageViewHolder.contentView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        handleMessageClick(messageViewHolder.getMessage());
                                    }
                                });

                    }

                    @Override
                    protected void onDataChanged() {
                        super.onDataChanged();
                        emptyView.setVisibility(View.GONE);
                        messageRecyclerView.setVisibility(View.VISIBLE);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        messageRecyclerView.scrollToPosition(0);
                    }

                    @Override
                    public void populateViewHolder(RecyclerView.ViewHolder holder, Object item, int position) {
                        bindMessage((MessageViewHolder) holder, (SimpsonMessage) item, position);

                    }

                };

                // The observer is registered before the adapter is attached to the list.
                messagesAdapter.registerAdapterDataObserver(adapterDataObserver);
                messageRecyclerView.setAdapter(messagesAdapter);
            }
        } else {
            // Signed out: the row views are removed so the previous user's messages no longer
            // show, and the menu switches back to its sign-in state.
            messageRecyclerView.removeAllViewsInLayout();
            updateMenuState(optionsMenu);
        }
    }

    /**
     * Asks for a line of text and sends it as a USER_INPUT message, with the same text as both
     * title and content and no favicon. The input is not checked, so empty text is sent as it
     * stands.
     */
    private void showSendTextDialog() {
        final EditText input = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.user_input_dialog_title))
                .setView(input)
                .setPositiveButton(getString(R.string.user_input_dialog_ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendMessage(new SimpsonMessage(
                                        input.getText().toString(),
                                        input.getText().toString(),
                                        SimpsonMessage.Type.USER_INPUT,
                                        null));
                            }

                        })
                .setNegativeButton(getString(R.string.user_input_dialog_cancel_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).create().show();
    }

    /**
     * Enables settings, send-text and sign-out only for a signed-in user, and shows sign-in only
     * when no user is signed in. A null menu is skipped. The four item ids must exist in the
     * inflated menu.
     */
    private void updateMenuState(Menu menu) {
        if (menu != null) {
            boolean isSignedIn = firebaseAuth != null && firebaseAuth.getCurrentUser() != null;

            menu.findItem(R.id.menu_settings)
                    .setEnabled(isSignedIn);
            menu.findItem(R.id.menu_send_text)
                    .setEnabled(isSignedIn);
            menu.findItem(R.id.menu_signin)
                    .setEnabled(!isSignedIn)
                    .setVisible(!isSignedIn);
            menu.findItem(R.id.menu_signout)
                    .setEnabled(isSignedIn)
                    .setVisible(isSignedIn);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Builds a Firebase credential from the account's ID token, which onCreate requested through
     * requestIdToken, with no access token. It then signs in to Firebase, and the listener runs on
     * this activity.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount account) {
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Compared with the email of the Firebase user that results from the
                        // sign-in.
                        String googleEmail = account.getEmail();
                        // A failed task holds no result; only the failure branch below runs.
                        String firebaseEmail = task.isSuccessful() ? task.getResult().getUser().getEmail() : null;
                        // Signed in with a different account than the Google one: sign out again
                        if (task.isSuccessful() && firebaseAuth != null && firebaseAuth.getCurrentUser() != null && !googleEmail.equals(firebaseEmail)) {
                            signOutAndRevoke();
                        } else if (task.isSuccessful()) {
                            // On a matching sign-in, this builds the list, starts the background
                            // service and checks once whether base info exists for this user.
                            refreshMessageList();
                            Intent intent = new Intent(MainActivity.this, SimpsonService.class);
                            startService(intent);

                            // A single read rather than a standing listener: the check for first
                            // sign-in runs only once for each successful login.
                            getBaseInfoRef().addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // First sign-in: store base info and send the welcome messages
                                    if (dataSnapshot.getValue(BaseUserInfo.class) == null) {
                                        // Writes BaseUserInfo(false) first. The three welcome
                                        // messages are sent from its completion listener, which
                                        // runs whether the write succeeds or fails, so a repeat
                                        // sign-in finds the base info and skips them.
                                        getBaseInfoRef().setValue(new BaseUserInfo(false))
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        // message 3
                                                        sendMessage(new SimpsonMessage(
                                                                getString(R.string.welcome_message_title_3),
                                                                getString(R.string.welcome_message_content_3),
                                                                SimpsonMessage.Type.URL,
                                                                getString(R.string.welcome_message_favicon)));
                                                        // message 1
                                                        sendMessage(new SimpsonMessage(
                                                                getString(R.string.welcome_message_title_1),
                                                                getString(R.string.welcome_message_content_1),
                                                                SimpsonMessage.Type.URL,
                                                                getString(R.string.welcome_message_favicon)));
                                                        // message 2
                                                        sendMessage(new SimpsonMessage(
                                                                getString(R.string.welcome_message_title_2),
                                                                getString(R.string.welcome_message_content_2),
                                                                SimpsonMessage.Type.URL,
                                                                getString(R.string.welcome_message_favicon)));
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                        // Any failed sign-in, as well as the account mismatch handled above, ends
                        // in signOutAndRevoke.
                        if (!task.isSuccessful()) {
                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            signOutAndRevoke();
                        }
                    }
                });
    }

    /**
     * Loads the next interstitial with the shared ad request. It does nothing before the ad object
     * exists, and a NullPointerException from loading is logged instead of thrown.
     */
    private void loadInterstitialAd() {
        // Request for Ads
        if (interstitialAd != null) {
            try {
                interstitialAd.loadAd(buildAdRequest());
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Shows the loading dialog, sets signInInProgress and launches the Google sign-in activity.
     * The result comes back in onActivityResult under REQUEST_SIGN_IN. While a sign-in is running,
     * calls do nothing.
     */
    private void signIn() {
        if (!signInInProgress) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(
                        MainActivity.this,
                        getString(R.string.loading_message_title),
                        getString(R.string.loading_message));
            }
            signInInProgress = true;
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, REQUEST_SIGN_IN);
        }
    }

    /**
     * Signs out of Firebase first, so that refreshMessageList finds no user and clears the list
     * and menu. It then stops the service and revokes Google access. When the revoke answers, it
     * shows a dialog that cannot be cancelled, and its single button closes the activity.
     */
    private void signOutAndRevoke() {
        signOutFirebase();
        refreshMessageList();
        Intent intent = new Intent(this, SimpsonService.class);
        stopService(intent);
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                new AlertDialog.Builder(MainActivity.this)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.logout_dialog_ok_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }

                                })
                        .setIcon(R.mipmap.app_icon)
                        .setTitle(getString(R.string.logout_dialog_title))
                        .setMessage(getString(R.string.logout_dialog_message))
                        .create().show();
            }

        });

    }

    void openViewer(SimpsonMessage msg) {
        Intent intent = new Intent(this, ViewerActivity.class);
        if (msg.getPageUrl() != null) {
            intent.putExtra(pageUrlExtraKey, msg.getPageUrl());
        }
        if (msg.getTitle() != null) {
            intent.putExtra(titleExtraKey, msg.getTitle());
        }
        intent.putExtra(Intent.EXTRA_TEXT, msg.getContent());
        intent.setType("text/*");
        startActivity(intent);
    }

    /**
     * Compares trimmed values, so " 12345" matches a stored "12345 ". A null number, or no stored
     * set at all, gives false.
     */
    boolean isPhoneNumberDenied(String phoneNumber) {
        Set<String> deniedPhoneNumbers = preferences.getStringSet(getString(R.string.pref_key_general_denied_phone_numbers), null);
        if (deniedPhoneNumbers != null && phoneNumber != null) {
            for (String num : deniedPhoneNumbers) {
                if (num.trim().equals(phoneNumber.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the trimmed number to the stored set unless it already matches, and commit writes it
     * synchronously before the method returns.
     */
    void denyPhoneNumber(String phoneNumber) {
        if (!isPhoneNumberDenied(phoneNumber)) {
            // A copy: the set that preferences return must not be changed, or commit sees no change.
            Set<String> deniedPhoneNumbers = new HashSet<>(preferences.getStringSet(getString(R.string.pref_key_general_denied_phone_numbers), new HashSet<String>()));
            deniedPhoneNumbers.add(phoneNumber.trim());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(
                    getString(R.string.pref_key_general_denied_phone_numbers),
                    deniedPhoneNumbers);
            editor.commit();
        }
    }

    /**
     * Chooses what a tap does from the message type: URL types open externally, text types may
     * offer a call, and image types open the viewer. Any other type does nothing.
     */
    void handleMessageClick(final SimpsonMessage message) {
        switch (message.getType()) {
            case TAB_URL:
            case URL:
                // Opens the content as a URI in whatever app handles ACTION_VIEW. If no app can,
                // the error is logged and nothing opens.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(message.getContent()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            case USER_INPUT:
            case TEXT:
                getCurrentLocale();
                // Stored in the static field so that callPhoneNumber can still read it after the
                // dialog, or after a permission request, returns.
                lastPhoneNumber = message.getContent().trim();
                // Offer to call the number unless the user declined it before
                if (lastPhoneNumber.length() < 30 && PhoneNumberUtils.isGlobalPhoneNumber(lastPhoneNumber) && !isPhoneNumberDenied(lastPhoneNumber)) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.looks_like_phone_number_dialog_title))
                            .setMessage(getString(R.string.looks_like_phone_number_dialog_message, lastPhoneNumber))
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // If the permission is already granted the call starts
                                            // at once. Otherwise it is requested; this dialog has
                                            // already told the user why.
                                            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                                callPhoneNumber();
                                            } else {
                                                ActivityCompat.requestPermissions(MainActivity.this,
                                                        new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Remembers the refusal, so the next tap on this
                                            // number goes straight to the viewer, and then opens
                                            // the viewer now.
                                            denyPhoneNumber(lastPhoneNumber);
                                            openViewer(message);
                                        }
                                    }).create().show();
                } else {
                    openViewer(message);
                }
                break;
            case IMAGE_URL:
            case IMAGE_BIN:
                Intent imageIntent = new Intent(this, ViewerActivity.class);
                if (message.getPageUrl() != null) {
                    imageIntent.putExtra(pageUrlExtraKey, message.getPageUrl());
                }
                if (message.getLinkUrl() != null) {
                    imageIntent.putExtra(linkUrlExtraKey, message.getLinkUrl());
                }
                if (message.getTitle() != null) {
                    imageIntent.putExtra(titleExtraKey, message.getTitle());
                }
                imageIntent.putExtra(Intent.EXTRA_TEXT, message.getContent());
                imageIntent.setType("image/*");
                startActivity(imageIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Handles two actions. ACTION_NEW_MESSAGE carries a parcelled message that is handled like a
     * tap. ACTION_SEND carries content shared from another app, which is stored as a new message.
     * Other actions, or a null action, are ignored.
     */
    void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if ("ACTION_NEW_MESSAGE".equals(action)) {
                SimpsonMessage message = intent.getParcelableExtra("EXTRA_SIMPSON_MESSAGE");
                if (message != null) {
                    handleMessageClick(message);
                }
            } else if (Intent.ACTION_SEND.equals(action)) {
                String type = intent.getType();
                String content = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(content)) {
                    if (type.startsWith("text/")) {
                        // A valid URL becomes a URL message whose favicon address is the
                        // favicon_retrieve_url string with the shared URL appended. Any other text
                        // becomes a TEXT message.
                        if (URLUtil.isValidUrl(content)) {
                            sendMessage(new SimpsonMessage(
                                    content,
                                    content,
                                    SimpsonMessage.Type.URL,
                                    getString(R.string.favicon_retrieve_url) + content));
                        } else {
                            sendMessage(new SimpsonMessage(
                                    content,
                                    content,
                                    SimpsonMessage.Type.TEXT,
                                    null));
                        }
                        // Show the interstitial ad after sending, or as soon as it is loaded
                        pendingAdOnClose = true;
                        // Shows the ad now if it is already loaded. Otherwise onAdLoaded shows it
                        // later, because pendingAdOnClose is set.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    } else if (type.startsWith("image/")) {
                        // For shared images, only the value of each extra is logged; no message is
                        // created.
                        Set<String> keys = intent.getExtras().keySet();
                        for (String key : keys) {
                            Log.d(TAG, "key:" + intent.getExtras().get(key));
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.sorry_only_text), Toast.LENGTH_LONG).show();
                    }
                    // Clears the action on this intent object, so that a later handleIntent call
                    // on the same object matches neither branch and does not send the content
                    // again.
                    intent.setAction(null);
                } else {
                    Toast.makeText(this, getString(R.string.sorry_only_text), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Uses a fresh push key for each message and stores it in lastMessageKey before writing. The
     * toast appears without waiting for the write to finish. With no user signed in nothing is
     * sent.
     */
    void sendMessage(SimpsonMessage message) {
        if (getMessagesRef() == null) {
            Toast.makeText(MainActivity.this, "message not sent: sign in first.", Toast.LENGTH_LONG).show();
            return;
        }
        DatabaseReference ref = getMessagesRef().push();
        lastMessageKey = ref.getKey();
        ref.setValue(message);
        Toast.makeText(MainActivity.this, "message sent.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            signInInProgress = false;
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                firebaseAuthWithGoogle(result.getSignInAccount());
            } else {
                refreshMessageList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Static, so a value left over from a previous instance is reset here.
        pendingAdOnClose = false;

        // Obtain the Firebase Analytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Prepare the Interstitial Ad Listener
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.banner_ad_send_msg_unit_id));
        // If a send is waiting when the ad finishes loading, the ad is shown at once. Closing it
        // loads the next ad and ends the wait.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (pendingAdOnClose) {
                    interstitialAd.show();
                }
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                loadInterstitialAd();
                pendingAdOnClose = false;
            }
        });

        loadInterstitialAd();

        // Banner ad
        MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_main_unit_id));

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = buildAdRequest();

        adView.loadAd(adRequest);

        // Must be set before signIn, updateMenuState or refreshMessageList run below, all of which
        // read it.
        firebaseAuth = FirebaseAuth.getInstance();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        messageRecyclerView = findViewById(R.id.message_recycler_view);

        emptyView = findViewById(R.id.empty_view);
        // The empty placeholder and the loading dialog show until the adapter's onDataChanged
        // swaps in the list.
        emptyView.setVisibility(View.VISIBLE);
        messageRecyclerView.setVisibility(View.GONE);
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(
                    MainActivity.this,
                    getString(R.string.loading_message_title),
                    getString(R.string.loading_message));
        }

        // getMessagesRef, getDeletedRef and getBaseInfoRef all build their paths from this root,
        // so it must be set before refreshMessageList.
        rootDatabaseRef = FirebaseDatabase.getInstance().getReference();

        // requestIdToken supplies the token that firebaseAuthWithGoogle turns into a Firebase
        // credential, and requestEmail supplies the email used in the account checks.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client to this activity's lifecycle and reports connection
        // failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(AppIndex.API)
                .build();

        // Created once, then added in onStart and removed in onStop.
        if (authStateListener == null) {
            authStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    firebaseAuth.getCurrentUser();
                }
            };
        }

        // Runs whether or not a Firebase user already exists. Because signIn sets
        // signInInProgress, the later signIn call for a missing user does nothing.
        if (!signInInProgress) {
            signIn();
        }
        Intent intent = new Intent(this, SimpsonService.class);
        startService(intent);
        // Refreshes the list on service broadcasts. While the screen is resumed, it also clears
        // the app's notifications after a one-second wait on a background thread.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("NEW_MESSAGE_INTENT_FROM_SERVICE")) {
                    refreshMessageList();
                }
                if (intent.getAction().equals("PARTIAL_UPDATE")) {
                    refreshMessageList();
                }
                if (resumed) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                Thread.sleep(DateUtils.SECOND_IN_MILLIS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                            return null;
                        }
                    }.execute();
                }
            }
        };
        if (firebaseAuth.getCurrentUser() == null) {
            signIn();
        } else {
            // Sign out when the Firebase user no longer matches the Google account
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            // silentSignIn may finish at once from cached state, or later through the callback.
            // Both paths sign out when no account comes back or when the Firebase user and the
            // Google account do not match. The later path also signs out when no user is left.
            if (pendingResult.isDone()) {
                if (pendingResult.get().getSignInAccount() == null || !firebaseAuth.getCurrentUser().getEmail().equals(pendingResult.get().getSignInAccount().getEmail())) {
                    signOutAndRevoke();
                }
            } else {
                pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult result) {
                        if (result == null || result.getSignInAccount() == null || firebaseAuth.getCurrentUser() == null) {
                            signOutAndRevoke();
                        } else if (!firebaseAuth.getCurrentUser().getEmail().equals(result.getSignInAccount().getEmail())) {
                            signOutAndRevoke();
                        }
                    }
                });
            }
        }
        // With a user already signed in, this builds the list now, without waiting for a new
        // sign-in result.
        refreshMessageList();

        // Swipe left or right to delete a message
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                messagesAdapter.getRef(viewHolder.getAdapterPosition()).getKey();
                // Raised before the two writes start and lowered only when the removal completes,
                // so it stays true while that removal is pending.
                SimpsonService.deletingMessage = true;
                // The message is read at the swiped position and stamped with setDeletedOn before
                // its copy is pushed under the user's deleted node.
                SimpsonMessage currentMessage = (SimpsonMessage) messagesAdapter.getItem(viewHolder.getAdapterPosition());
                currentMessage.setDeletedOn();
                // Keep a copy under "deleted", then remove the message itself
                getDeletedRef().push().setValue(currentMessage).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d(TAG, "message moved to deleted");
                    }
                });

                // Removes the original node at the same position. The copy and the removal are
                // both started without waiting for each other.
                messagesAdapter.getRef(viewHolder.getAdapterPosition()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        SimpsonService.deletingMessage = false;
                    }
                });
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                Paint p = new Paint();
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    if (dX > 0) {
                        p.setColor(Color.parseColor("#eeeaef"));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        c.drawRect(background, p);
                    } else {
                        p.setColor(Color.parseColor("#eeeaef"));
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, p);
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(messageRecyclerView);

        // The launch intent is handled last, because handling it may send a message, which needs
        // the auth, database and ad objects set up above.
        if (getIntent() != null) {
            handleIntent(getIntent());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_signin:
                signIn();
                break;
            case R.id.menu_send_text:
                showSendTextDialog();
                break;
            case R.id.menu_signout:
                signOutAndRevoke();
                break;
            case R.id.menu_settings:
                // Settings opens for a result under REQUEST_SETTINGS.
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_SETTINGS);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        updateMenuState(menu);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CALL_PHONE:
                    callPhoneNumber();
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(this, getString(R.string.user_not_granted), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(DateUtils.SECOND_IN_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                return null;
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("R", "R");
    }

    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.connect();
        firebaseAuth.addAuthStateListener(authStateListener);
        AppIndex.AppIndexApi.start(googleApiClient, getAppIndexAction());
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiver, new IntentFilter("NEW_MESSAGE_INTENT_FROM_SERVICE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(googleApiClient, getAppIndexAction());
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        googleApiClient.disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Marks the emulator as a test device and adds each keyword from SimpsonService.adKeywords to
     * the request.
     */
    AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        for (String keyword : SimpsonService.adKeywords) {
            builder.addKeyword(keyword);
            Log.d("Ads", "keyword set " + keyword);
        }
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public Locale getCurrentLocale() {
        Locale currentSystemLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentSystemLocale = this.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            currentSystemLocale = this.getResources().getConfiguration().locale;
        }
        return currentSystemLocale;
    }

    /**
     * Dials the number kept in lastPhoneNumber with ACTION_CALL, which needs the CALL_PHONE
     * permission. A SecurityException from a missing grant is logged instead of thrown.
     */
    void callPhoneNumber() {

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + lastPhoneNumber));
        try {
            startActivity(callIntent);
        } catch (SecurityException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Returns users/<uid>/messages for the signed-in user, or null when no user is signed in.
     * sendMessage relies on the null to refuse sending.
     */
    DatabaseReference getMessagesRef() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return (user == null ? null : rootDatabaseRef
                .child("users")
                .child(user.getUid())
                .child("messages"));
    }

    /**
     * Returns users/<uid>/deleted for the signed-in user, where swiped messages are copied, or
     * null when no user is signed in.
     */
    DatabaseReference getDeletedRef() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return (user == null ? null : rootDatabaseRef
                .child("users")
                .child(user.getUid())
                .child("deleted"));
    }

    /**
     * Returns the baseInfo node under baseIfo/<uid>, or null when no user is signed in.
     * firebaseAuthWithGoogle reads it to detect a first sign-in.
     */
    DatabaseReference getBaseInfoRef() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return (user == null ? null : rootDatabaseRef
                .child("baseIfo")
                .child(user.getUid())
                .child("baseInfo"));
    }

    /**
     * Builds a fresh view action for the main page, with completed status, on each call. onStart
     * and onEnd each build their own for the app-indexing start and end calls.
     */
    public Action getAppIndexAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

}
