package com.prilevik.mfplayer.graphic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Root of a song row (R.layout.song), so that a ListView in a choice mode can check it.
 */
public class CheckableLayout extends LinearLayout implements Checkable {

    private boolean checked;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
