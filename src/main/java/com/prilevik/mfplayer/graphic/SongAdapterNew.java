package com.prilevik.mfplayer.graphic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilevik.mfplayer.MainActivity;
import com.prilevik.mfplayer.R;

/**
 * Shows the activity's playlist in the RecyclerView. A tap on a row plays it (the activity is the
 * click listener), a long press removes it.
 */
public class SongAdapterNew extends RecyclerView.Adapter<SongsListHolder> {

    private MainActivity activity;

    public SongAdapterNew(MainActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public SongsListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song, parent, false);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // the tag holds the row's playlist index, set by BindSong
                activity.removeSong(Integer.parseInt(v.getTag().toString()));
                return true;
            }
        });
        return new SongsListHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(@NonNull SongsListHolder holder, int position) {
        holder.BindSong(activity.getPlaylist().get(position).getSong(), position, activity);
    }

    @Override
    public int getItemCount() {
        return activity.getPlaylist().count();
    }
}
