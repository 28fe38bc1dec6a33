package simpson.simpson;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one message: its title, and its text (text/*) or its image (image/*: a URL, or Base64 of
 * the image's bytes), with the page and link URLs as links.
 */
public class ViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        Intent intent = getIntent();
        String title = intent.getStringExtra(MainActivity.titleExtraKey);
        String content = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Without a title extra the activity keeps its default label, and the title view is set to
        // null, which shows it empty.
        if (title != null) {
            setTitle(title);
        }
        ((TextView) findViewById(R.id.viewer_title)).setText(title);
        ((TextView) findViewById(R.id.viewer_page_url)).setText(intent.getStringExtra(MainActivity.pageUrlExtraKey));
        ((TextView) findViewById(R.id.viewer_link_url)).setText(intent.getStringExtra(MainActivity.linkUrlExtraKey));
        TextView textView = findViewById(R.id.viewer_text);
        ImageView imageView = findViewById(R.id.viewer_image);
        String type = intent.getType();
        // An image type with null content falls through to the text branch, which leaves the text
        // view empty.
        if (type != null && type.startsWith("image/") && content != null) {
            textView.setVisibility(View.GONE);
            if (URLUtil.isValidUrl(content)) {
                MessageViewHolder.loadImage(imageView, content);
            } else {
                // When the bytes are not an image, decodeByteArray gives null, and
                // setImageBitmap(null) leaves the view with no drawable.
                byte[] bytes = Base64.decode(content, Base64.DEFAULT);
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
        } else {
            imageView.setVisibility(View.GONE);
            textView.setText(content);
        }
    }
}
