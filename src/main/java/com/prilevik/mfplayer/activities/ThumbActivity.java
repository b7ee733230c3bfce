/*
 * Displays the album-art bitmap for the file path passed in the launching intent's "path" extra,
 * and closes when dismiss is called. onCreate must store the path before setThumbImageView runs,
 * because the bitmap is looked up from it.
 */
package com.prilevik.mfplayer.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.prilevik.mfplayer.R;
import com.prilevik.mfplayer.misc.Tools;

@Deprecated
public class ThumbActivity extends Activity {

    ImageView imageViewThumb;
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumb);

        path = getIntent().getStringExtra("path");

        imageViewThumb = findViewById(R.id.imageView);
        setThumbImageView();
    }

    public void dismiss(View v){
        this.finish();
    }

    /**
     * The bitmap comes from Tools.getAlbumArt2 using the stored path, and whatever it returns is
     * set directly on the view.
     */
    void setThumbImageView(){
        Bitmap bmThumb = Tools.getAlbumArt2(this.path, getApplicationContext());
        imageViewThumb.setImageBitmap(bmThumb);
    }
}
