/*
 * Holds the views of one message row and fills them from values the adapter passes in. The bound
 * message itself is read back from the item view's tag, which
 * FirebaseRecyclerAdapter.onBindViewHolder sets. Favicons go through loadImage. It tags the image
 * view with the URL it asked for, and when the background download ends it draws the bitmap only
 * if that tag still matches, so a recycled row never shows the previous message's icon.
 * ViewerActivity reuses loadImage for image messages.
 */
package simpson.simpson;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import simpson.simpson.model.SimpsonMessage;

/**
 * One row of main_list_item. The message it shows is the one the adapter bound last.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "MessageViewHolder";

    /**
     * The whole row view, the same object as itemView.
     */
    public final View contentView;
    private final TextView titleView;
    private final TextView contentTextView;
    private final TextView typeView;
    private final TextView timeView;
    private final ImageView favIconView;

    public MessageViewHolder(View itemView) {
        super(itemView);
        contentView = itemView;
        titleView = itemView.findViewById(R.id.message_title);
        contentTextView = itemView.findViewById(R.id.message_content);
        typeView = itemView.findViewById(R.id.message_type);
        timeView = itemView.findViewById(R.id.message_time);
        favIconView = itemView.findViewById(R.id.message_favicon);
    }

    public SimpsonMessage getMessage() {
        // This reads the row's tag, not the favicon view's, so the URL tags set by loadImage never
        // collide with it; it is null before the first bind.
        return (SimpsonMessage) itemView.getTag();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentTextView.setText(content);
    }

    public void setType(SimpsonMessage.Type type) {
        // A null type shows as an empty label instead of throwing; otherwise the constant's name,
        // e.g. IMAGE_URL.
        typeView.setText(type == null ? "" : type.name());
    }

    public void setTime(String time) {
        timeView.setText(time);
    }

    /** Shows the placeholder, then the icon at the URL once it is loaded. */
    public void setFavIcon(String url) {
        // The placeholder goes in first so a recycled row drops the old icon at once; it stays if
        // the URL is null or the download fails.
        favIconView.setImageResource(R.drawable.favicon);
        loadImage(favIconView, url);
    }

    /**
     * Loads the image at the URL off the main thread into the view, unless the view was given
     * another URL in the meantime.
     */
    static void loadImage(final ImageView view, final String url) {
        // The tag is set even for a null URL, so a download still running for this view's previous
        // URL fails the equals check in onPostExecute and is discarded.
        view.setTag(url);
        if (url == null) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // try-with-resources closes the stream whether or not decoding succeeds;
                // decodeStream returns null for bytes it cannot decode.
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.d(TAG, "no image from " + url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the main thread. Example: a row bound to URL A is rebound to B while A
                // downloads; A's bitmap arrives, A does not equal the tag B, so it is dropped.
                if (bitmap != null && url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }
}
