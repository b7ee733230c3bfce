/*
 * Receives broadcasts and, for headset plug events, pauses the PlayerService given to its
 * constructor when the headset is removed while the player is not stopped.
 */
package com.prilevik.mfplayer.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prilevik.mfplayer.PlayerService;
import com.prilevik.mfplayer.misc.Constant;
import com.prilevik.mfplayer.misc.Tools;

import java.util.Objects;

public class HeadsetBroadcast extends BroadcastReceiver {
    PlayerService _playerService;


    public HeadsetBroadcast(PlayerService _ps){
        _playerService = _ps;
    }

    public HeadsetBroadcast(){

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Tools.Log("onReceive", this, Log.INFO);

        if(Objects.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)){
            // A state of 0 means unplugged; a missing extra also defaults to 0 and so counts as an
            // unplug.
            int state = intent.getIntExtra("state", 0);

            // pause playback when the headset is unplugged
            if(_playerService.getPlayerState() != Constant.PLAYER_STOPPED && state == 0){
                _playerService.pausePlayer();
            }
        }
    }
}
