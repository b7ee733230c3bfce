/*
 * Shows the help layout and closes itself when dismiss is called.
 */
package com.prilevik.mfplayer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.prilevik.mfplayer.R;

@Deprecated
public class HelpActivity  extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    /**
     * Has a View-click handler signature; the view is ignored.
     */
    public void dismiss(View v){
        this.finish();
    }
}
