/*
 * Plays local or network audio for Lua through one MediaPlayer, recreated on each play(path) call.
 * Local paths are resolved through the app sandbox of the LuaState given by setCurrentState, so
 * that call must come before playing a local file. Preparation is asynchronous: onWaiting fires at
 * once, and onPlaying fires when preparation ends. The buffered percent in cached, compared with
 * the play position in getCurrentTime, sets mCurrentState to WAIT_STATE and fires onWaiting. Later
 * buffering progress fires onPlaying again and clears that state. onCompleted gets true on a
 * normal end and false on error.
 */
package com.hp.marykay.mycustomer.service;

import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.lame.RecMicToMp3;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.IOException;

public class LUA_AudioPlayerService  implements IService,LuaTableCompatibleState {
    private LuaState state;
    MediaPlayer mediaPlayer;
    public String path;
    public Object onPlaying;
    public Object onCompleted;
    public Object onWaiting;
    private int rate=8000;
    public boolean isError;
    private RecMicToMp3 mRecMicToMp3;
    public static int PLAY_STATE = 1;
    public static int WAIT_STATE = 2;
    /**
     * Buffered percent of the current source, 0 to 100; 100 means fully available and makes
     * buffering updates be ignored.
     */
    private float cached;
    /**
     * Length in seconds, filled lazily by getDuration and reset to 0 by each play(path).
     */
    private float duration;

    /**
     * WAIT_STATE after onWaiting fired; set to -1 once buffering progress has fired onPlaying, so
     * that callback runs only once per wait.
     */
    public int mCurrentState;
    /**
     * Callbacks are stored as plain objects and each one only runs when it is a LuaFunction, so
     * nil or any other value disables it.
     */
    public void loadFunc(Object onPlaying,Object onCompleted,Object onWaiting){
        this.onPlaying=onPlaying;
        this.onCompleted=onCompleted;
        this.onWaiting=onWaiting;
    }


    private DefaultSandbox defaultSandbox;

    public void play(String path){
        isError = false;
        this.path=path;
        // this.path keeps the caller's string, while the local path becomes the resolved absolute
        // file that is handed to setDataSource.
        if(!URLUtil.isNetworkUrl(path)){
            defaultSandbox = OSUtils.getSandbox(state);
            path = defaultSandbox.getAppSandbox().resolveFile(path).getAbsolutePath();
        }

        // The old player is released rather than reused, so its listeners cannot fire for the new
        // source.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(mediaPlayer==null) {
            mediaPlayer = new MediaPlayer();
        }
        duration = 0;
        // Network sources start with nothing buffered; local files count as fully buffered.
        cached = URLUtil.isNetworkUrl(this.path) ? 0 : 100;
        mediaPlayer
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        if(onPlaying instanceof LuaFunction) {
                            ((LuaFunction)onPlaying).executeWithoutReturnValue(true);
                        }
                    }
                });

        mediaPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if(onCompleted instanceof LuaFunction && !isError) {
                            ((LuaFunction)onCompleted).executeWithoutReturnValue(true);
                        }
                    }
                });

        // isError suppresses the success call in the completion listener, since returning false
        // here makes MediaPlayer call that listener after the error.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int i, int i1) {
                isError = true;
                if(onCompleted instanceof LuaFunction) {
                    ((LuaFunction)onCompleted).executeWithoutReturnValue(false);
                }

                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }catch (Exception e){}

                return false;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Fires onPlaying when the percent grows by at least one during a wait: cached 40
                // then an update of 41 fires it once.
                if(cached!=100){
                    float progress = (float) percent;
                    if(progress-cached>=1){
                        if(onPlaying instanceof LuaFunction&&mCurrentState ==WAIT_STATE){
                            ((LuaFunction)onPlaying).executeWithoutReturnValue(true);
                            mCurrentState =-1;
                        }
                    }
                    cached = progress;
                }
            }
        });
        try {
            Log.i("audioPlayerservice","play path--->"+path);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
            // Runs right after prepareAsync, before onPrepared, so the Lua side is in waiting
            // state until playback starts.
            if(onWaiting instanceof LuaFunction){
                ((LuaFunction)onWaiting).executeWithoutReturnValue(true);
                mCurrentState = WAIT_STATE;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void play(){
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    public boolean isPlaying(){
        if (mediaPlayer!=null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    public void pause(){
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Queries the player only while it plays, converting milliseconds to seconds (185000 ms gives
     * 185.0); before playback it returns 0.
     */
    public float getDuration(){
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            if(duration==0){
                duration = mediaPlayer.getDuration()/1000f;
                return duration;
            }
        }
        return duration;
    }

    /**
     * Compares play position as a percent with the buffered percent: at 30 s of 120 s the progress
     * is 25, so with cached at 20 onWaiting fires and the state becomes WAIT_STATE.
     */
    public float getCurrentTime(){
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            float currentTime = mediaPlayer.getCurrentPosition()/1000f;
            int progress = (int) (currentTime*100/getDuration());
            if(progress>=cached) {
                if(onWaiting instanceof LuaFunction){
                    mCurrentState = WAIT_STATE;
                    ((LuaFunction)onWaiting).executeWithoutReturnValue(true);
                }
            }
            return currentTime;
        }
        return 0;
    }

    /**
     * Takes seconds and seeks in milliseconds; a target past the end is clamped to one second
     * before it (200 s on a 185000 ms track seeks to 184000). Ignored unless playing.
     */
    public void setCurrentTime(float seconds){
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()) {
            seconds = seconds *1000f;
            if(seconds>mediaPlayer.getDuration()){
                seconds = mediaPlayer.getDuration()-1000;
            }
            mediaPlayer.seekTo((int) seconds);
        }
    }

    @Override
    public boolean singleton() {
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }catch (Exception e){}
    }

    /**
     * Supplies the LuaState that play(path) needs to find the sandbox for local files.
     */
    @Override
    public void setCurrentState(LuaState L) {
        this.state= L;
    }
}
