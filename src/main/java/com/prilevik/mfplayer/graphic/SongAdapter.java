/*
 * Feeds a Playlist to a list view through BaseAdapter. The count and the items come straight from
 * the playlist, and each row shows a song's title, artist and duration, formatted by
 * Tools.getAsTime, with the row's position stored as its tag.
 */
package com.prilevik.mfplayer.graphic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilevik.mfplayer.R;
import com.prilevik.mfplayer.mediamanager.Playlist;
import com.prilevik.mfplayer.mediamanager.Song;
import com.prilevik.mfplayer.misc.Tools;

@Deprecated
public class SongAdapter extends BaseAdapter {

    private LayoutInflater songInf;

    private Playlist _playlist;

    public SongAdapter(Context c, Playlist playlist){
        _playlist = playlist;
        songInf = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return _playlist.count();
    }

    @Override
    public Object getItem(int position) {
        // Returns the PlaylistItem itself, not its Song; getView unwraps the Song with getSong.
        return _playlist.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a new row is inflated on every call; convertView is not reused
        CheckableLayout layout = (CheckableLayout) songInf.inflate(R.layout.song,parent, false);
        // The inflated root must be a CheckableLayout or the preceding cast throws
        // ClassCastException; these lookups then find the three text fields inside it.
        TextView songView = layout.findViewById(R.id.song_title);
        TextView artistView = layout.findViewById(R.id.song_artist);
        TextView durationView = layout.findViewById(R.id.song_duration);

        Song currSong = _playlist.get(position).getSong();

        songView.setText(currSong.getTitle());
        artistView.setText(currSong.getArtist());
        durationView.setText(Tools.getAsTime(currSong.getDuration()));

        //set position as the tag
        layout.setTag(position);

        return layout;
    }
}
