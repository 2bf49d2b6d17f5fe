package com.welladex.image;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welladex.R;
import com.welladex.base.BaseActivity;
import com.welladex.model.VideoItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Swipes through photos full screen, starting at the tapped one.
 */
public class ImagePagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<VideoItem> photos = getIntent().getParcelableArrayListExtra("EXTRA_PHOTOS");
        Gallery pager = new Gallery(this);
        pager.setId(R.id.pager);
        pager.setAdapter(new ArrayAdapter<VideoItem>(this, 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String path = getItem(position).getImagePath();
                LinearLayout page = new LinearLayout(getContext());
                page.setOrientation(LinearLayout.VERTICAL);
                page.setLayoutParams(new Gallery.LayoutParams(parent.getWidth(), parent.getHeight()));
                TextView name = new TextView(getContext());
                name.setText(new File(path).getName());
                page.addView(name);
                ImageView image = new ImageView(getContext());
                image.setImageURI(android.net.Uri.fromFile(new File(path)));
                page.addView(image);
                return page;
            }
        });
        pager.setSelection(getIntent().getIntExtra("EXTRA_POSITION", 0));
        setContentView(pager);
    }
}
