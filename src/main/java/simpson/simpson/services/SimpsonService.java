/*
 * A started service that listens to the signed-in user's messages node and turns newly seen
 * children into notifications. The first snapshot only records the keys already there. Each later
 * one is compared with the keys of the snapshot before it, and a child with an unseen key counts
 * as new unless it is MainActivity.lastMessageKey or deletingMessage is set. A new message gets a
 * notification whose tap reopens MainActivity with the message parcelled, a local broadcast, and
 * its title added to adKeywords. The listener is added once per service instance and removed in
 * onDestroy.
 */
package simpson.simpson.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import simpson.simpson.MainActivity;
import simpson.simpson.R;
import simpson.simpson.model.SimpsonMessage;

/**
 * Runs while a user is signed in and watches that user's messages. Each message that arrives after
 * it began, other than the one this phone just sent and any during a deletion, gives a
 * notification and the local broadcast NEW_MESSAGE_INTENT_FROM_SERVICE, and its title becomes an
 * ad keyword.
 */
public class SimpsonService extends Service {

    /**
     * The same ID names the channel and goes on every notification; from Android O the two must
     * match for a notification to be shown.
     */
    private static final String CHANNEL_ID = "messages";

    /** True from a swipe until the message's removal completes. */
    public static boolean deletingMessage = false;
    /** Titles of the new messages, added to each ad request. */
    public static Set<String> adKeywords = new LinkedHashSet<>();

    private DatabaseReference messagesRef;
    private ValueEventListener messagesListener;
    /**
     * null until the first snapshot; onMessages uses that to tell the initial load from later
     * changes.
     */
    private Set<String> knownKeys;
    private int notificationId = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With nobody signed in there is no node to watch; START_NOT_STICKY keeps the system from
        // restarting the service.
        if (user == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Later start commands reuse the existing listener rather than adding a second one, which
        // would notify each message twice.
        if (messagesListener == null) {
            messagesRef = FirebaseDatabase.getInstance().getReference()
                    .child("users").child(user.getUid()).child("messages");
            messagesListener = messagesRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    onMessages(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        // START_STICKY asks the system to recreate the service if its process is killed;
        // onStartCommand then runs again on a new instance and adds a fresh listener.
        return START_STICKY;
    }

    private void onMessages(DataSnapshot messages) {
        // Example: the first snapshot holds a, b and c, so nothing is notified and knownKeys
        // becomes {a, b, c}. The next holds a, b, c and d, so only d is notified.
        boolean first = knownKeys == null;
        Set<String> keys = new HashSet<>();
        for (DataSnapshot child : messages.getChildren()) {
            keys.add(child.getKey());
            if (!first && !knownKeys.contains(child.getKey())
                    && !child.getKey().equals(MainActivity.lastMessageKey) && !deletingMessage) {
                SimpsonMessage message = child.getValue(SimpsonMessage.class);
                notifyNewMessage(message);
                // A null title is skipped, so the keyword set holds only real titles.
                if (message.getTitle() != null) {
                    adKeywords.add(message.getTitle());
                }
            }
        }
        // Rebuilt from the current snapshot, so removed keys drop out; a key removed and later
        // written again counts as new.
        knownKeys = keys;
    }

    private void notifyNewMessage(SimpsonMessage message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; here the channel is created on every notification
        // rather than once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, MainActivity.class)
                .setAction("ACTION_NEW_MESSAGE")
                .putExtra("EXTRA_SIMPSON_MESSAGE", message);
        // Incremented before use, so IDs start at 1. Each notification gets its own ID and request
        // code; with FLAG_UPDATE_CURRENT, a shared request code would make older notifications
        // open the newest message.
        notificationId++;
        PendingIntent tap = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getContent())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
        // Carries no extras, so receivers learn only that something arrived.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("NEW_MESSAGE_INTENT_FROM_SERVICE"));
    }

    @Override
    public void onDestroy() {
        if (messagesListener != null) {
            // messagesRef is always assigned along with messagesListener, so it is non-null here.
            messagesRef.removeEventListener(messagesListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started service only; binding gets no interface.
        return null;
    }
}
