/*
 * Holds a RecyclerView row view without binding any fields, and its click handler does nothing.
 */
package com.prilevik.mfplayer.browser;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

@Deprecated
public class ExplorerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ExplorerHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onClick(View v) {

    }
}
