/*
 * Shows one media item's picture under its title. For a track it asks the shared player holder for
 * album art by artist name and album id. Otherwise it decodes the image path, falling back to the
 * item's own path when there is no image path.
 */
package com.welladex.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welladex.app.MyApp;
import com.welladex.base.BaseActivity;
import com.welladex.model.MediaType;
import com.welladex.model.VideoItem;

/**
 * One item's picture full screen: the album art of a track, else the picture file itself.
 */
public class PictureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoItem item = getIntent().getParcelableExtra("EXTRA_TRACK");
        // The type is compared by identity, which works because enum constants stay single
        // instances even after being serialized through the intent.
        Bitmap picture = getIntent().getSerializableExtra("EXTRA_TYPE") == MediaType.MUSIC
                ? MyApp.getInstance().getPlayerHolder().getAlbumArt(item.getArtistName(), item.getAlbumId())
                : BitmapFactory.decodeFile(item.getImagePath() != null ? item.getImagePath() : item.getPath());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(item.getTitle());
        root.addView(title);
        ImageView image = new ImageView(this);
        image.setImageBitmap(picture);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
