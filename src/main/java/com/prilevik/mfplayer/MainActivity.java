/*
 * Drives the player's main screen. It starts and binds a PlayerService, and once the binding
 * arrives it adopts the service's PlayerConfig (or loads one and hands it over) and takes the
 * playlist from it. It then builds the song list adapter and gives the service a UI handler.
 * Song-change and state-change messages sent to that handler redraw the title bar, play/pause
 * toggle, album art and list highlight through updateUI. A 500 ms runnable refreshes the seek bar,
 * the time labels and the pause blinking. Menu actions, file-chooser and settings results, list
 * taps and the transport buttons all act on the shared playlist and service, so many handlers
 * assume onServiceConnected has already run.
 */
package com.prilevik.mfplayer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilevik.mfplayer.activities.UserSettingActivity;
import com.prilevik.mfplayer.graphic.SongAdapterNew;
import com.prilevik.mfplayer.mediamanager.PlayerConfig;
import com.prilevik.mfplayer.mediamanager.Playlist;
import com.prilevik.mfplayer.mediamanager.PlaylistItem;
import com.prilevik.mfplayer.mediamanager.Song;
import com.prilevik.mfplayer.mediamanager.SongComparator;
import com.prilevik.mfplayer.misc.Constant;
import com.prilevik.mfplayer.misc.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import static com.prilevik.mfplayer.misc.Constant.PLAYER_PAUSED;
import static com.prilevik.mfplayer.misc.Constant.PLAYER_PLAYING;
import static com.prilevik.mfplayer.misc.Constant.PLAYER_STOPPED;
import static com.prilevik.mfplayer.misc.Tools.getAlbumArt2;
import static com.prilevik.mfplayer.misc.Tools.getDefaultAlbumArt;

public class MainActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Request code passed with the storage and phone-state permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int AUDIO_PERMISSIONS = 3;
    /**
     * Counts 500 ms refresh ticks while paused. The time label toggles only on even counts, so it
     * changes visibility once a second: ticks 1 and 3 change nothing, ticks 2 and 4 hide and show
     * it.
     */
    int pauseBlinkCounter;
    //service and control variables
    private PlayerService playerService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. onResume
     * starts and binds only while it is false, and playSong, playNext and playPrevious do nothing
     * while it is false.
     */
    private boolean musicBound = false;
    /**
     * Built in onServiceConnected, which runs on the main thread, so it is tied to the main
     * looper. The service gets it too, so its messages are handled on the UI thread.
     */
    private Handler uiHandler;
    //playing constraints variables
    private PlayerConfig playerConfig;
    //music GUI
    private SeekBar musicSeekBar;
    private TextView musicDuration;
    private TextView musicCurrentLocation;
    private ToggleButton playPauseButton;
    //toolbar items
    private TextView tbTitle;
    private TextView tbPosition;
    private TextView tbArtist;
    private ImageView ivAlbumArt;
    private ImageView ivAlbumArtTiny;
    /**
     * Flips between the song list and the large album art. The service's isPictureDisplayed flag
     * records which one is showing, so the choice survives a new activity.
     */
    private ViewSwitcher simpleViewSwitcher;
    private RecyclerView songsListRecyclerView;
    private SongAdapterNew songAdapterNew;
    protected Button previousButton;
    protected Button nextButton;
    /**
     * Shows the config's continuous-play flag. It is set from the config on each connection and
     * flips it on each click.
     */
    private ToggleButton repeatButton;
    private ToggleButton showImageButton;
    //activityrequests variables
    private int REQUEST_PATH = 1;
    /**
     * Request code for the settings screen, whose result carries the number of seconds to play.
     */
    private int REQUEST_SETTINGS = 2;
    /**
     * The same object the config returns from getPlaylist. It stays null until the service
     * connects, and also when no config could be had.
     */
    private Playlist playlist;

    /**
     * Returns null before the first connection.
     */
    public PlayerService getPlayerService() {
        return playerService;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Tools.Log("onServiceConnected", this, Log.INFO);

            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
            playerService = binder.getService();
            musicBound = true;
            // A config the service already holds is reused. Otherwise one is loaded from storage
            // and handed to the service, so later connections find it there.
            if (playerService.getPlayerConfig() != null)
                playerConfig = playerService.getPlayerConfig();
            else {
                playerConfig = PlayerConfig.Load(getApplicationContext());
                playerService.setPlayerConfig(playerConfig);
            }
            if (playerConfig != null) playlist = playerConfig.getPlaylist();
            else playlist = null;
            // The handler must exist before the refresh runnable is posted to it and before it is
            // handed to the service.
            launchUIHandler();
            // Starts the 500 ms refresh loop, which then reschedules itself.
            uiHandler.post(uiRunnableCode);
            playerService.setUiHandler(uiHandler);
            // A new adapter is made on each connection, only once the playlist is known.
            songAdapterNew = new SongAdapterNew(MainActivity.this);
            songsListRecyclerView.setAdapter(songAdapterNew);
            songsListRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
            repeatButton.setChecked(playerConfig.isContinuous());
            // Restores the art view the service remembers. The current-view check keeps showNext
            // from flipping back to the list when the art is already showing.
            if (playerService.isPictureDisplayed) {
                ivAlbumArtTiny.setVisibility(View.GONE);
                if (simpleViewSwitcher.getCurrentView() == songsListRecyclerView) {
                    simpleViewSwitcher.showNext();
                }
            }
            // Renders the current state right away rather than waiting for the service's first
            // message.
            updateUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Tools.Log("onServiceDisconnected", this, Log.INFO);
            // With the flag cleared, the next onResume starts and binds the service again.
            musicBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.Log("onCreate", this, Log.INFO);
        setContentView(R.layout.activity_main);


        // Appends the installed version name to the action bar title. If the package lookup fails,
        // the default title stays.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String appName = this.getResources().getString(R.string.app_name);
            getSupportActionBar().setTitle(String.format("%s %s", appName, pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Views are looked up here so they exist before onServiceConnected uses them.
        initControls();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Tools.Log("onStart", this, Log.INFO);
        //ask for permissions
        requestPermissions();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Tools.Log("onResume", this, Log.INFO);
        // onStop unbinds on every stop, so each visible period starts and binds once here.
        if (!musicBound) {
            //start foreground service
            Intent playerServiceIntent = new Intent(this, PlayerService.class);
            // From Android O a background start must use startForegroundService. Starting the
            // service as well as binding it keeps it alive after this activity unbinds.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(playerServiceIntent);
            } else {
                startService(playerServiceIntent);
            }
            //connection will allows user to interact with the view
            bindService(playerServiceIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Tools.Log("onSaveInstanceState", this, Log.INFO);
        // Keeps the bound flag across recreation. Before Android P this runs before onStop, so the
        // flag may still be true here.
        savedInstanceState.putBoolean("ServiceState", musicBound);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Tools.Log("onRestoreInstanceState", this, Log.INFO);
        // A recreated activity holds no binding of its own yet, so a saved true counts only once
        // its service is connected; otherwise onResume would skip binding.
        musicBound = savedInstanceState.getBoolean("ServiceState") && playerService != null;
    }


    @Override
    protected void onStop() {
        super.onStop();
        Tools.Log("onStop", this, Log.INFO);
        if (musicBound) {
            Tools.Log("->unbindService", this, Log.INFO);
            unbindService(musicConnection);
            musicBound = false;
        }
        // The next onServiceConnected posts the position runnable again.
        if (uiHandler != null) uiHandler.removeCallbacks(uiRunnableCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Tools.Log("onDestroy", this, Log.INFO);
        // Only a stopped player takes the service down with the activity. Playing or paused music
        // keeps the service running.
        playerConfig.Save(getApplicationContext());
        if (uiHandler != null) uiHandler.removeCallbacks(uiRunnableCode);
        if (playerService.getPlayerState() == Constant.PLAYER_STOPPED) {
            Tools.Log("->stopService", this, Log.INFO);
            stopService(new Intent(this, PlayerService.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        PlaylistItem item2play = null;
        Intent settingActIntent;

        switch (item.getItemId()) {

            // The chosen paths come back in onActivityResult under REQUEST_PATH.
            case R.id.action_open:
                Intent fileChooserActivityIntent = new Intent(this, com.prilevik.mfplayer.browser.FileChooser.class);
                startActivityForResult(fileChooserActivityIntent, REQUEST_PATH);
                break;

            case R.id.action_settings:
                settingActIntent = new Intent(this, UserSettingActivity.class);
                // Passes the current seconds setting so the settings screen can show it.
                settingActIntent.putExtra(Constant.NB_SECONDS_KEY, playerConfig.getNbSecToPlay());
                startActivityForResult(settingActIntent, REQUEST_SETTINGS);
                break;

            case R.id.action_end:
                endApp();
                break;

            case R.id.action_sort_path:
                // Sorting reorders the list, so the item that is playing or paused is kept by
                // reference and made current again afterwards. Otherwise the current index would
                // point at a different song.
                if (playerService.getPlayerState() != PLAYER_STOPPED) item2play = playlist.getCurrent();
                Collections.sort(playlist.GetItems(), new SongComparator(Constant.COMPARE_DATA));
                if (playerService.getPlayerState() != PLAYER_STOPPED) playlist.setCurrent(item2play);
                updateSongsListUI();
                //manage buttons display
                if (playerService.getPlayerState() != PLAYER_STOPPED)
                    uiHandler.sendMessage(uiHandler.obtainMessage(Constant.WHAT_UI_UPDATE_SONG_ID));
                break;

            case R.id.action_sort_title:
                if (playerService.getPlayerState() != PLAYER_STOPPED) item2play = playlist.getCurrent();
                Collections.sort(playlist.GetItems(), new SongComparator(Constant.COMPARE_TITLE));
                if (playerService.getPlayerState() != PLAYER_STOPPED) playlist.setCurrent(item2play);
                updateSongsListUI();
                // Sends a song-id update so the highlighted row and the "n/total" position follow
                // the playing or paused item to its new index.
                if (playerService.getPlayerState() != PLAYER_STOPPED)
                    uiHandler.sendMessage(uiHandler.obtainMessage(Constant.WHAT_UI_UPDATE_SONG_ID));
                break;

            // Playback is stopped before the items are removed, so the service is not left on an
            // item that no longer exists.
            case R.id.action_clear:
                if (playerService.getPlayerState() != PLAYER_STOPPED) playerService.stop();
                playlist.removeAll();
                updateSongsListUI();
                break;

            default:
                break;
        }
        // Always hands the item on to the base class and returns its result.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        // Any view that uses this activity as its click listener is treated as a song row. Its tag
        // must hold the row index as text.
        playSong(view);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // managePosTextBoxes also calls setProgress on every tick, which fires this with fromUser
        // false. Without the check, the refresh loop would seek the player to its own position.
        if (fromUser)
            playerService.seek(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, storage access, decides the outcome. A refusal or a cancelled
        // dialog shows a toast, and a grant does nothing more.
        switch (requestCode) {
            case AUDIO_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, getResources().getString(R.string.txt_no_phone_rights), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the playlist and settings stay as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PATH) {
                // load the first files at once so playback can start early,
                // the rest is loaded in the background
                final String[] files = data.getStringArrayListExtra(Constant.SELECTED_FILES).toArray(new String[0]);
                // Example: 53 chosen files load indexes 0 to 19 at once, and the thread then reads
                // the 33 files from index 20 to 52.
                int finalFirstSongToLoadNb = Math.min(files.length, 20);

                for (int i = 0; i < finalFirstSongToLoadNb; i++) {
                    Song fileToPlay = retrieveSongDetails(files[i]);
                    playlist.add(fileToPlay);
                }
                updateSongsListUI();
                // The worker keeps only a local list and the file array. The shared playlist is
                // changed only in the posted UI runnable.
                new Thread(new Runnable() {
                    public void run() {

                        // Metadata reads can be slow, so the remaining files are read off the UI
                        // thread. They are added to the list, which only the UI thread touches, and
                        // the list view is refreshed there once all of them are read.
                        final ArrayList<Song> songs = new ArrayList<>();
                        for (int i = finalFirstSongToLoadNb; i < files.length; i++) {
                            Song fileToPlay = retrieveSongDetails(files[i]);
                            songs.add(fileToPlay);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                for (Song song : songs) playlist.add(song);
                                updateSongsListUI();
                            }
                        });
                    }
                }).start();
            } else if (requestCode == REQUEST_SETTINGS) {
                // If the key is missing, the setting becomes -1.
                playerConfig.setNbSecToPlay(data.getIntExtra(Constant.NB_SECONDS_KEY, -1));
            }
        }
    }

    private @NonNull
    Song retrieveSongDetails(String file) {
        // Reads the tags and the duration of one file, then releases the retriever before building
        // the Song.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(file);
        String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String durationText = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A file without a duration tag counts as 0 ms long.
        long duration = durationText == null ? 0 : Long.parseLong(durationText);
        // release is declared to throw IOException, so it is caught here and only logged.
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A missing tag falls back to the file name without its last extension, for example
        // "/music/My.Song.mp3" gives "My.Song". Artist and title share this fallback.
        artist = artist == null ? new File(file).getName().replaceFirst("[.][^.]+$", "") : artist;
        title = title == null ? new File(file).getName().replaceFirst("[.][^.]+$", "") : title;
        return new Song(0, title, artist, album, file, 0, duration);
    }

    /**
     * Marks the player stopped before finishing, so onDestroy stops the service. The config is
     * saved here and again in onDestroy.
     */
    private void endApp() {
        Tools.Log("endApp", this, Log.INFO);
        playerService.playerState = Constant.PLAYER_STOPPED;
        playerConfig.Save(getApplicationContext());
        finish();
    }

    /**
     * Only song-id and state-change messages are acted on. Returning false leaves any other
     * handling to the Handler itself.
     */
    private void launchUIHandler() {
        Tools.Log("launchUIHandler", this, Log.INFO);
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if ((msg.what == Constant.WHAT_UI_UPDATE_SONG_ID) || (msg.what == Constant.WHAT_UI_STATE_CHANGED))
                    updateUI();
                return false;
            }
        });
    }


    /**
     * remove song from list
     *
     * @param id song index in arraylist
     */
    public void removeSong(int id) {
        // Removing the current row is refused while playing or paused, with no toast. Example:
        // while index 3 plays, removing index 1 makes index 2 the current one, still the same
        // song.
        if ((id != playlist.getCurrentIndex()) || (playerService.playerState == Constant.PLAYER_STOPPED)) {
            // Removing a row shifts later indexes. The current item is kept by reference and made
            // current again so the index still points at the same song. While stopped no song is
            // current, and the index may point past the list.
            PlaylistItem curPI = playerService.playerState == Constant.PLAYER_STOPPED ? null : playlist.getCurrent();
            playlist.remove(id);
            if (curPI != null) playlist.setCurrent(curPI);
            updateSongsListUI();
            updateUI();
            Toast.makeText(this, getResources().getString(R.string.txt_title_removed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If both permissions are already held, nothing happens. Otherwise both are asked for together
     * under AUDIO_PERMISSIONS.
     */
    private void requestPermissions() {
        // Manage the permissions
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
            // we already have the correct rights don't do anything
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
            }

            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
            }

        } else {
            // We request the permission
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.READ_PHONE_STATE)) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE}, AUDIO_PERMISSIONS);
            } else {
                // When either permission needs a rationale, a short toast explains it before the
                // same request.
                Toast.makeText(this, getResources().getString(R.string.txt_phone_rights), Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE}, AUDIO_PERMISSIONS);
            }
        }
    }

    /**
     * Runs on the UI handler every 500 ms while the activity is shown. It reschedules itself, and
     * onStop and onDestroy remove it.
     */
    private Runnable uiRunnableCode = new Runnable() {

        // Runs on the main looper, so it may touch views directly.
        @Override
        public void run() {
            managePosTextBoxes();
            managePauseBlinking();
            //setup next call
            uiHandler.postDelayed(this, 500);
        }
    };

    /**
     * Asks the service to refresh its track positions before reading them. A stopped player shows
     * 0 of 0, and nothing happens until the service is bound.
     */
    private void managePosTextBoxes() {
        if (playerService != null) {
            if ((playerService.playerState == Constant.PLAYER_PLAYING) ||
                    (playerService.playerState == Constant.PLAYER_PAUSED)) {
                // The values read after this feed both the seek bar and the time labels, so they
                // come from the same refresh.
                playerService.updateTrackPositions();
                int position = playerService.getCurrentPosition();
                int duration = playerService.getCurrentDuration();
                musicSeekBar.setProgress(position);
                musicSeekBar.setMax(duration);
                musicCurrentLocation.setText(Tools.getAsTime(position));
                musicDuration.setText(Tools.getAsTime(duration));
            } else {
                musicSeekBar.setProgress(0);
                musicSeekBar.setMax(0);
                musicCurrentLocation.setText(Tools.getAsTime(0));
                musicDuration.setText(Tools.getAsTime(0));
            }
        }
    }

    private void managePauseBlinking() {
        if (playerService != null) {
            if (playerService.getPlayerState() == Constant.PLAYER_PAUSED) {
                // Animate text when paused
                pauseBlinkCounter++;
                if ((pauseBlinkCounter % 2) == 0) {
                    if (musicCurrentLocation.getVisibility() == View.VISIBLE)
                        musicCurrentLocation.setVisibility(View.INVISIBLE);
                    else musicCurrentLocation.setVisibility(View.VISIBLE);
                }
            } else {
                // Leaving pause resets the counter and shows the label, so the next pause starts
                // its blink from visible.
                pauseBlinkCounter = 0;
                musicCurrentLocation.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The tag must parse as an int row index, or parseInt throws. The tap is ignored while
     * unbound.
     */
    private void playSong(View view) {
        Tools.Log("playSong", this, Log.INFO);
        if (musicBound) {
            int songIndex = Integer.parseInt(view.getTag().toString());
            //set the current song id on the player
            playlist.setCurrentIndex(songIndex);
            playerService.playSong();
        }
    }

    /**
     * Next and previous act only while playing. They are ignored while paused or stopped.
     */
    private void playNext() {
        Tools.Log("play next song", this, Log.INFO);
        if (musicBound)
            if (playerService.getPlayerState() == PLAYER_PLAYING)
                playerService.playNext();
    }

    private void playPrevious() {
        Tools.Log("play previous  song id ", this, Log.INFO);
        if (musicBound)
            if (playerService.getPlayerState() == PLAYER_PLAYING)
                playerService.playPrevious();
    }

    /**
     * initControls : init the view part
     */
    private void initControls() {
        Tools.Log("initControls", this, Log.INFO);
        // Clears the default title so only the custom title bar views show text.
        setTitle("");
        // title bar
        tbTitle = findViewById(R.id.tvTitle);
        // Tapping the title scrolls the list to the current song, unless the player is stopped.
        tbTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService.playerState != Constant.PLAYER_STOPPED)
                    songsListRecyclerView.scrollToPosition(playlist.getCurrentIndex());
            }
        });
        tbArtist = findViewById(R.id.tvArtist);
        tbPosition = findViewById(R.id.tvPosition);

        //main part of the screen
        //playing buttons
        playPauseButton = findViewById(R.id.playPauseButton);
        // The toggle has already flipped its own check state when this runs. Playing pauses,
        // paused resumes, and stopped starts from row 0. With an empty list the toggle is
        // unchecked again, so it does not show a play state with nothing playing.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService.getPlayerState() == PLAYER_PLAYING) {
                    playerService.pausePlayer();
                } else if (playerService.getPlayerState() == PLAYER_STOPPED) {
                    if (playlist.count() > 0) {
                        playlist.setCurrentIndex(0);
                        playerService.playSong();
                    } else {
                        playPauseButton.setChecked(false);
                    }
                } else playerService.resume();
            }
        });
        repeatButton = findViewById(R.id.tButtonReplay);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the config flag changes here. The button's own check state follows by
                // itself and was lined up with the config on connect.
                playerConfig.setContinuous(!playerConfig.isContinuous());
            }
        });

        previousButton = findViewById(R.id.buttonPrev);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });
        nextButton = findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });

        musicSeekBar = findViewById(R.id.musicSeekBar);
        musicSeekBar.setOnSeekBarChangeListener(this);
        musicDuration = findViewById(R.id.musicDuration);
        musicCurrentLocation = findViewById(R.id.musicCurrentLoc);

        simpleViewSwitcher = findViewById(R.id.simpleViewSwitcher); // get the reference of ViewSwitcher

        // Slide-in-left and slide-out-right animate the switcher. slideInLeft and slideOutLeft
        // also animate the thumbnail.
        Animation slideInLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation slideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        Animation slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

        simpleViewSwitcher.setInAnimation(slideInLeft);
        simpleViewSwitcher.setOutAnimation(slideOutRight);

        songsListRecyclerView = findViewById(R.id.songs_list_view);
        // Rows do not change the list's own size, so adapter updates skip relayout of the
        // RecyclerView itself.
        songsListRecyclerView.setHasFixedSize(true);
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.divider);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        dividerItemDecoration.setDrawable(divider);

        songsListRecyclerView.addItemDecoration(dividerItemDecoration);


        //set clickListener on album
        ivAlbumArt = findViewById(R.id.imgvAlbumArt);
        // Tapping either the large art or the thumbnail flips the view between list and art. The
        // thumbnail shows only while the list is on screen.
        ivAlbumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.isPictureDisplayed = !playerService.isPictureDisplayed;
                if (playerService.isPictureDisplayed) {
                    ivAlbumArtTiny.setVisibility(View.GONE);
                    ivAlbumArtTiny.startAnimation(slideOutLeft);
                } else {
                    ivAlbumArtTiny.setVisibility(View.VISIBLE);
                    ivAlbumArtTiny.startAnimation(slideInLeft);
                }
                simpleViewSwitcher.showNext();

            }
        });
        // Has the same handler as the large art, so either image leads to the same state.
        ivAlbumArtTiny = findViewById(R.id.imgvAlbumArt2);
        ivAlbumArtTiny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.isPictureDisplayed = !playerService.isPictureDisplayed;
                if (playerService.isPictureDisplayed) {
                    ivAlbumArtTiny.setVisibility(View.GONE);
                    ivAlbumArtTiny.startAnimation(slideOutLeft);
                } else {
                    ivAlbumArtTiny.setVisibility(View.VISIBLE);
                    ivAlbumArtTiny.startAnimation(slideInLeft);
                }
                simpleViewSwitcher.showNext();
            }
        });
    }

    /**
     * Stopped clears the bar and shows default art. Playing checks the toggle and scrolls to the
     * current row. Paused unchecks it. Other state values change nothing.
     */
    private void updateUI() {
        Tools.Log("updateUI", this, Log.INFO);
        if (playerService.getPlayerState() == PLAYER_STOPPED) {
            updateSongInfo(true);
        } else if (playerService.getPlayerState() == PLAYER_PLAYING) {
            playPauseButton.setChecked(true);
            updateSongInfo(false);
            songsListRecyclerView.scrollToPosition(playlist.getCurrentIndex());
        } else if (playerService.getPlayerState() == PLAYER_PAUSED) {
            playPauseButton.setChecked(false);
            updateSongInfo(false);
        }
    }


    /**
     * Unless the default is asked for, a current playlist item is needed, since its path supplies
     * the art.
     */
    private void setImageViewBitmap(boolean defaultPicture) {
        Tools.Log("setImageViewBitmap", this, Log.INFO);
        Bitmap bm = null;
        if (defaultPicture) bm = getDefaultAlbumArt(getApplicationContext());
        else bm = getAlbumArt2(playlist.getCurrent().getSong().getPath(), getApplicationContext());
        // Both image views get the same bitmap, so the switcher and the thumbnail always match.
        ivAlbumArt.setImageBitmap(bm);
        ivAlbumArtTiny.setImageBitmap(bm);
    }

    private void updateSongsListUI() {
        Tools.Log("updateSongsListUI", this, Log.INFO);
        // Redraws every row. It is used after loading, sorting, clearing and removing, where many
        // indexes may move.
        songAdapterNew.notifyDataSetChanged();
    }

    /**
     * Clears the selection on visible rows, then rebinds the current row so the adapter can redraw
     * its highlight. The position text is one-based, so index 4 of 12 items reads "5/12".
     */
    private void updateSongInfo(boolean isStopped) {
        Tools.Log("updateSongInfo", this, Log.INFO);
        unselectAllSongs();
        // In the stopped branch the current index may point past the list, as noted in removeSong.
        if (isStopped) {
            songAdapterNew.notifyItemChanged(
                    playlist.getCurrentIndex());

            playPauseButton.setChecked(false);
            tbTitle.setText("");
            tbArtist.setText("");
            tbPosition.setText("");
            setImageViewBitmap(true);
        } else {
            songAdapterNew.notifyItemChanged(
                    playlist.getCurrentIndex());
            Song song = playlist.getCurrent().getSong();
            tbTitle.setText(song.getTitle());
            tbArtist.setText(song.getArtist());
            tbPosition.setText(String.format(Locale.getDefault(), "%d/%d", playlist.getCurrentIndex() + 1, playlist.count()));
            setImageViewBitmap(false);


        }
    }

    /**
     * Touches only rows that are attached now. Recycled rows are redrawn by the adapter when they
     * bind.
     */
    private void unselectAllSongs() {
        View view;
        for (int i = 0; i < songsListRecyclerView.getChildCount(); i++) {
            view = songsListRecyclerView.getChildAt(i);
            if (view != null)
                view.setSelected(false);
        }
    }

}
