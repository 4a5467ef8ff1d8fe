/*
 * Video control bar that wires back, play/pause and forward buttons and a percent seek bar to a
 * VideoWidget and a DefaultMediaPlayer. setMediaPlayer must run after the child views exist,
 * because it looks them up by id and registers listeners that dereference the widget and the
 * player. show() makes the bar visible on the UI thread and hides it 5 s later. A Handler loop on
 * message 1001 copies the playback position into the seek bar every 500 ms; start() begins that
 * loop and stop() ends it.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.hp.eos.android.R;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.video.DefaultMediaPlayer;
import com.hp.eos.android.widget.VideoWidget;
import com.hp.eos.animtion.ValueAnimator;

import java.io.IOException;
import java.util.Timer;

public class CustomLinearLayout extends LinearLayout {
    DefaultMediaPlayer mPlayer;
    /**
     * Set by show() and cleared by hide(); while it is true, show() returns early, so no second
     * delayed hide is posted.
     */
    boolean isShow = false;
    ValueAnimator animator;
    SeekBar mSeekBar;
    VideoWidget widget;
    ImageView video_backward, video_play, video_forward;
    Timer seekTimer;
    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setMediaPlayer(DefaultMediaPlayer player,VideoWidget widget) {
        this.mPlayer = player;
        this.widget=widget;
        initController();
    }

    /**
     * If any of the four ids is missing from the inflated layout, its field stays null and the
     * listener call throws. The method ends by showing the bar.
     */
    public void initController() {
        mSeekBar = (SeekBar) findViewById(R.id.progress);
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        video_backward = (ImageView) findViewById(R.id.video_backward);
        video_play = (ImageView) findViewById(R.id.video_play);
        video_forward = (ImageView) findViewById(R.id.video_forward);
        video_backward.setOnClickListener(clickListener);
        video_play.setOnClickListener(clickListener);
        video_forward.setOnClickListener(clickListener);
        show();
    }


    /**
     * true shows the play icon (what a tap will do next), false shows the pause icon.
     */
    public void setPlayBtn(boolean isPause) {
        if (isPause) {
            video_play.setImageResource(R.drawable.vc_play_normal);
        } else {
            video_play.setImageResource(R.drawable.vc_pause_normal);
        }
    }
    public void show() {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips while an animation runs or the bar is already up. Nothing here cancels the
                // posted hide, so the bar disappears 5 s after it appears.
                if ((animator != null && animator.isRunning())||isShow){
                    return;
                }
                isShow = true;
                setVisibility(View.VISIBLE);
                // auto-hide the controller after 5 seconds
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                },5000);
            }
        });
    }

    public void hide() {
        try {
            // Clearing the flag lets the next show() post a fresh auto-hide.
            isShow = false;
            setVisibility(View.GONE);
        }catch (Exception e){

        }
    }
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id =v.getId();
            if (id == R.id.video_backward) {
                widget.seekingBackward();
            } else if (id==R.id.video_forward) {
                widget.seekingForward();
            } else if (id==R.id.video_play) {
                if (widget.isPause) {
                    widget.play();
                } else {
                    widget.pause();
                }
                // Reads isPause after the toggle, so the icon matches the widget's new state.
                setPlayBtn(widget.isPause);
            }
        }
    };
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (widget.isPlayed) {
                try {
                    // Progress is a percentage of the duration: progress 25 with duration 200000
                    // seeks to 25 * 200000 / 100 = 50000.
                    int value = seekBar.getProgress() * mPlayer.getDuration()
                            / 100;
                    mPlayer.seekTo(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mPlayer.start();

                // Restarts the refresh loop when seekTimer is null, so the bar tracks playback
                // again after a drag.
                if (seekTimer == null) {
                    start();
                }
            }
        }
    };
    // refreshes the seek bar every 500 ms while the video is playing
    Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Leaves the bar unchanged when there is no player or playback is not running, but
            // still reschedules below.
            if(mPlayer!=null){
                if (mPlayer.isPlaying()) {
                    int position = 0;
                    int duration = 0;

                    try {
                        duration = mPlayer.getDuration();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (duration > 0) {
                        // Example: position 30000 of duration 120000 gives 30000 * 100 / 120000 =
                        // 25. The duration > 0 check above avoids dividing by zero.
                        position = (mPlayer.getCurrentPosition() * 100) / (duration);
                        mSeekBar.setProgress(position);
                    }
                }
            }
            // Reposts itself every time, so the loop keeps running until stop() or start() removes
            // message 1001.
            handler.sendEmptyMessageDelayed(1001,500);
        }
    };

    public void start(){
        // Removing first leaves at most one pending 1001 message, so repeated start() calls never
        // stack extra refresh chains.
        handler.removeMessages(1001);
        handler.sendEmptyMessageDelayed(1001,500);
        setPlayBtn(false);
    }
    public void stop(){
        handler.removeMessages(1001);
        setPlayBtn(true);
    }

}
