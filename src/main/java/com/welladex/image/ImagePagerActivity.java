/*
 * Shows photos passed in the intent one at a time, with the file name above the image. It builds
 * its views in code, then opens the photo at the given position. A fling moves one photo forward
 * or back. Because show ignores any index outside the list, swiping past either end does nothing.
 */
package com.welladex.image;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welladex.base.BaseActivity;
import com.welladex.model.VideoItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Photos full screen, starting at the tapped one; a swipe to the left shows the next one, to the
 * right the one before.
 */
public class ImagePagerActivity extends BaseActivity {

    private ArrayList<VideoItem> photos;
    private int position;
    private TextView name;
    private ImageView image;
    private GestureDetector swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photos = getIntent().getParcelableArrayListExtra("EXTRA_PHOTOS");
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        name = new TextView(this);
        page.addView(name);
        image = new ImageView(this);
        // Height 0 with weight 1 gives the image all the space left below the name.
        page.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        swipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling has a negative horizontal velocity and moves to the next photo.
                // For example, at position 2 it shows photo 3.
                show(position + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
        show(getIntent().getIntExtra("EXTRA_POSITION", 0));
    }

    private void show(int index) {
        if (index < 0 || index >= photos.size()) {
            return;
        }
        position = index;
        String path = photos.get(index).getImagePath();
        name.setText(new File(path).getName());
        // The whole file is decoded at full size. decodeFile returns null when it cannot decode,
        // which leaves the view empty.
        image.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipe.onTouchEvent(event);
    }
}
