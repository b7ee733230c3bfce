/*
 * Holds one song row of a RecyclerView. The constructor caches the title, artist and duration
 * views and sends clicks to the activity, and BindSong fills them from a Song, highlights the row
 * that is playing and tags it with its position.
 */
package com.prilevik.mfplayer.graphic;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilevik.mfplayer.MainActivity;
import com.prilevik.mfplayer.R;
import com.prilevik.mfplayer.mediamanager.Song;
import com.prilevik.mfplayer.misc.Constant;
import com.prilevik.mfplayer.misc.Tools;

public class SongsListHolder extends RecyclerView.ViewHolder {

    private TextView songTitle, songArtist, songDuration;
    private View view;

    SongsListHolder(View v, MainActivity activity) {
        super(v);

        this.view = v;
        this.songTitle = v.findViewById(R.id.song_title);
        this.songArtist = v.findViewById(R.id.song_artist);
        this.songDuration = v.findViewById(R.id.song_duration);

        v.setClickable(true);
        v.setOnClickListener(activity);
    }

    public void BindSong(Song _song, int position, MainActivity activity)
    {
        this.songTitle.setText(_song.getTitle());
        this.songArtist.setText(_song.getArtist());
        this.songDuration.setText(Tools.getAsTime(_song.getDuration()));

        // The row is selected only while the player is not stopped and this position is the
        // playlist's current index; the else branch clears the flag a recycled holder may carry
        // from an earlier row.
        if (activity.getPlayerService().getPlayerState() != Constant.PLAYER_STOPPED &&
                activity.getPlaylist().getCurrentIndex() == position)
            this.itemView.setSelected(true);
        else
            this.itemView.setSelected(false);

        //set position as the tag
        this.view.setTag(position);
    }
}
