/*
 * Plays one video full screen, with a top toolbar, a bottom control bar and an optional
 * star-rating panel, all built in code inside one RelativeLayout. onCreate reads a serialized
 * video description from the intent extra or a static fallback and parses it into VideoInfo. It
 * then sets the video path to a local file or a URL, and checks a SQLite "scores" table to decide
 * whether rating is still allowed. Once the player is prepared, a background thread refreshes the
 * seek bar and position label about once a second, coordinating with the UI handlers through wait
 * and notifyAll on the shared lock object. A chosen rating is written back to the same table and
 * passed to a script call on the static pageSandbox, which finish resets to null.
 */
package com.hp.marykay.channel.widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.StateButton;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.marykay.R;
import com.hp.marykay.channel.model.VideoInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class VideoPlayerActivity extends Activity {
    private static final String TAG = VideoPlayerActivity.class.getName();
    private VideoView videoView;
    private RelativeLayout container;
    private CancellableBusyDialog cancellableBusyDialog;
    private ToolBarView toolbar;
    private RatingBarView scoreview;
    /**
     * Zero-length array used only as a monitor. The status thread waits on it, and the play
     * button, seek bar, back button and onResume synchronize on it; their notifyAll calls cut the
     * thread's waits short.
     */
    private byte[] lock = new byte[0];
    private CtrlView ctrlView;
    /**
     * Playback position in milliseconds saved by onPause, so onResume can seek back when the
     * player reports 0.
     */
    int currentPos;
    /**
     * Set only when onPause really paused a playing video, so onResume restarts playback only in
     * that case.
     */
    boolean isPause;
    /**
     * The single progress-polling thread. Each onPrepared interrupts the previous one before
     * replacing it, and onDestroy interrupts the last one.
     */
    Thread statusthread;
    /**
     * Stays null when no video data is found, because onCreate returns before parsing.
     */
    private VideoInfo videoInfo;

    /**
     * Static and assigned outside this class. updateRate calls a script function on it, and finish
     * sets it back to null.
     */
    public static PageSandbox pageSandbox;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {

            // In landscape the toolbar is one seventh of the window height, in portrait one
            // seventh of the width; e.g. a width of 1080 gives 1080 / 7.0 = 154.28, truncated to
            // 154 px.
            toolbar.getLayoutParams().height = (int) (CAPManager.getLastGlobalSandbox().deviceService.getPhoneWindowSize().height / 7.0f);
            // The rating panel takes 60% of the window width in both orientations, e.g. 1080 * 0.6
            // = 648 px.
            scoreview.getLayoutParams().width = (int) (CAPManager.getLastGlobalSandbox().deviceService.getPhoneWindowSize().width * 0.6);
        } else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
            toolbar.getLayoutParams().height = (int) (CAPManager.getLastGlobalSandbox().deviceService.getPhoneWindowSize().width / 7.0f);
            scoreview.getLayoutParams().width = (int) (CAPManager.getLastGlobalSandbox().deviceService.getPhoneWindowSize().width * 0.6);
        }
        // The layout params above were changed in place, so a layout pass is needed for the new
        // sizes to take effect.
        videoView.requestLayout();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        container = new RelativeLayout(this);
        container.setFadingEdgeLength(0);
        container.setPadding(0, 0, 0, 0);
        setContentView(container);
        // The busy overlay stays up until onPrepared cancels it or onError dismisses it.
        cancellableBusyDialog = new CancellableBusyDialog(this, "视频加载中...", (ViewGroup) getWindow().getDecorView());
        cancellableBusyDialog.show();

        toolbar = new ToolBarView(this);
        // Same orientation rule as onConfigurationChanged: height / 7 in landscape, width / 7 in
        // portrait.
        RelativeLayout.LayoutParams param_toolbar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ((Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? CAPManager.getLastGlobalSandbox().deviceService.getPhoneWindowSize().height : CAPManager.getLastGlobalSandbox().deviceService.getPhoneWindowSize().width) / 7.0f));
        // The fixed id 1001 is what the BELOW rules of the video area and the rating panel refer
        // to.
        toolbar.setId(1001);
        container.addView(toolbar, param_toolbar);

        videoView = new VideoView(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        //视频区域
        param.addRule(RelativeLayout.BELOW, 1001);
        // This wrapper fills the space under the toolbar, and the VideoView is centred inside it.
        RelativeLayout videoPlayer = new RelativeLayout(this);
        container.addView(videoPlayer, param);

        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoPlayer.addView(videoView, param);
        // On completion the activity finishes, and the control bar is reset to zero progress with
        // the play icon.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VideoPlayerActivity.this.finish();
                ctrlView.progressBar.setMax(0);
                ctrlView.progressBar.setProgress(0);
                ctrlView.ctrl.setBackgroundResource(android.R.drawable.ic_media_play);
            }
        });
        // Only the busy overlay is removed here; returning false leaves the error itself to
        // VideoView's own handling.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                cancellableBusyDialog.dismiss();
                return false;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Preparing ends the loading state: playback starts and both bars are shown.
                cancellableBusyDialog.cancel();
                mp.start();
                toolbar.setVisibility(View.VISIBLE);
                ctrlView.setVisibility(View.VISIBLE);
                // The seek bar uses milliseconds, the same unit as getCurrentPosition, so progress
                // maps one-to-one to position.
                ctrlView.progressBar.setMax(mp.getDuration());
                Date date = new Date(videoView.getDuration());
                // Formats the duration in milliseconds as minutes and seconds; e.g. 125,000 ms
                // shows as 02:05 under a whole-hour time zone offset.
                SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                String time = format.format(date);
                ctrlView.time.setText(time);
                if (statusthread != null) {
                    statusthread.interrupt();
                }
                // A new thread is built on every prepare, so an earlier one is interrupted first
                // to keep only one poller.
                statusthread =   new Thread(){
                    @Override
                    public void run() {
                        videoView.start();
                        // Loops until an exception or an interrupt breaks it; the thread is
                        // interrupted on a new prepare and in onDestroy.
                        while (true) {
                            // Each pass holds the lock. wait releases it, which lets the button
                            // handlers and onResume enter their synchronized blocks meanwhile.
                            synchronized (lock) {
                                try {
                                    if (videoView.isPlaying()) {

                                        // The max is refreshed from the MediaPlayer every pass.
                                        // Progress is in ms, so 30,000 ms into a 120,000 ms video
                                        // puts the thumb at one quarter.
                                        ctrlView.progressBar.setMax(mp.getDuration());
                                        ctrlView.progressBar.setProgress(videoView.getCurrentPosition());
                                        // Only the label update is posted to the UI thread; the
                                        // seek bar values are set directly from this thread.
                                        ctrlView.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                Date date = new Date(videoView.getCurrentPosition());
                                                SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                                                String time = format.format(date);
                                                ctrlView.current.setText(time);
                                            }
                                        });
                                        try {
                                            // The timed wait gives roughly one update per second.
                                            // A notifyAll from a handler ends it early, and an
                                            // interrupt ends the thread.
                                            lock.wait(1000);
                                        } catch (InterruptedException e) {
                                            break;
                                        }

                                    } else {

                                        try {

                                            // Parks with no timeout while the video is not
                                            // playing; only the notifyAll calls in onResume and
                                            // the play button wake it, and an interrupt ends
                                            // the thread.
                                            lock.wait();

                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                } catch (Exception e) {  //异常退出
                                    // Any other exception inside the loop wakes other waiters and
                                    // ends the thread. No poller runs again until the next
                                    // onPrepared.
                                    lock.notifyAll();
                                    break;
                                }
                            }
                        }

                    }
                };
                statusthread.start();
            }
        });

        // Tapping the video area toggles the toolbar and the control bar together.
        container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ctrlView is created near the end of onCreate and stays null when no video data
                // was found, so touches are ignored in that case.
                if (ctrlView == null) {
                    return false;
                }
                if (toolbar.getVisibility() == View.VISIBLE) {
                    // The score button's click handler, in its "取消" state, hides the panel and
                    // restores the "评分" label, so both close consistently.
                    if (scoreview.getVisibility() == View.VISIBLE) {
                        //先取消评分
                        toolbar.score.performClick();
                    }
                    toolbar.setVisibility(View.GONE);
                    ctrlView.setVisibility(View.GONE);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                    ctrlView.setVisibility(View.VISIBLE);
                }
                // Because the container does not consume the touch, it receives only the
                // ACTION_DOWN of each gesture, so one tap toggles once.
                return false;
            }
        });
        videoView.requestFocus();

        scoreview = new RatingBarView(this);
        RelativeLayout.LayoutParams param_rb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligned under the toolbar and hidden until the score button shows it.
        param_rb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param_rb.addRule(RelativeLayout.BELOW, 1001);
        container.addView(scoreview, param_rb);
        scoreview.setVisibility(View.GONE);

        @SuppressWarnings(value = "unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) getIntent().getSerializableExtra("param");
        String data;
        if (map == null) {
            // With no "param" extra in the intent, falls back to the static
            // NativeActivityServiceImpl.params; when that is a map its "param" entry is taken,
            // otherwise its toString(). A null params gives null data and the no-video alert.
            if (NativeActivityServiceImpl.params != null && NativeActivityServiceImpl.params instanceof HashMap) {
                data = (String) ((HashMap) NativeActivityServiceImpl.params).get("param");
            } else {
                data = NativeActivityServiceImpl.params == null ? null : NativeActivityServiceImpl.params.toString();
            }
        } else {
            data = map.get("param").toString();
        }

        // Null and empty strings both count as empty here. The early return leaves ctrlView null
        // and sets no video path.
        if (StringUtils.isEmpty(data)) {
            CAPManager.getLastGlobalSandbox().dialogService.alertAsync("", "对不起，没有可以播放的视频", "ok");
            toolbar.getTitle().setText("无视频");
            return;
        }

        videoInfo = VideoInfo.parse(data);

        toolbar.getTitle().setText(videoInfo.getTitle());
        // When isDown is true the local file from getFilePath is played; otherwise the player
        // streams from getUrl.
        videoView.setVideoPath((videoInfo.isDown() ? videoInfo.getFilePath() : videoInfo.getUrl()));

        // The database is consulted only for non-simple videos not already marked graded; one
        // matching row for this video id and the "$sn" value marks it graded.
        if (!videoInfo.isSimple() && !videoInfo.isGrading()) {
            String dbPath = videoInfo.getDbPath();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            if (db == null) {
                videoInfo.setGrading(false);
            } else {
                try {
                    String whereParam = "select value from scores where vid=? and sn=?";
                    // Both values are bound as ? arguments. The "$sn" entry of the global sandbox
                    // identifies whose score is looked up.
                    cursor = db.rawQuery(whereParam, new String[]{videoInfo.getId(), GlobalSandbox.sandbox().get("$sn").toString()});
                    // Only the existence of a row matters; the stored value itself is not read
                    // here.
                    if (cursor.moveToFirst()) {
                        videoInfo.setGrading(true);
                    }
                } catch (Exception e) {
                    // A query error is logged and leaves the grading flag as it was, so the score
                    // button stays enabled.
                    Log.e(TAG, "error database :" + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }

            }
        }
        // An already graded video gets a greyed, disabled score button labelled "已评分".
        if (videoInfo.isGrading()) {
            toolbar.score.setText("已评分");
            toolbar.score.setTextColor(Color.GRAY);
            toolbar.score.setEnabled(false);
        }
        ctrlView = new CtrlView(this);
        // The control bar is one seventh of the window height. It is sized once here, and
        // onConfigurationChanged does not update it.
        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (CAPManager.getLastGlobalSandbox().deviceService.getPhoneWindowSize().height / 7.0f));
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(ctrlView, param);
        if (videoInfo.isSimple()) {
            // Alpha 0 hides the score button visually while it keeps its place in the toolbar
            // layout.
            toolbar.score.setAlpha(0f);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved only when the video is playing, so a video paused with the control
        // button is not restarted by onResume.
        if (videoView.isPlaying()) {
            currentPos = videoView.getCurrentPosition();
            videoView.pause();
            isPause = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPause) {
            // A reading of 0 means the player no longer holds the position, so it seeks back
            // instead of starting. E.g. paused at 42,000 ms and back at 0, it seeks to 42,000.
            if (0 == videoView.getCurrentPosition()) {
                videoView.seekTo(currentPos);
            } else {
                videoView.start();
            }
            isPause = false;
            // notifyAll may only be called while holding the lock's monitor; otherwise it throws
            // IllegalMonitorStateException.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interrupt ends the poller through the InterruptedException from its wait, even if
        // the flag is set before the thread next waits.
        if (statusthread != null) {
            statusthread.interrupt();
        }
    }

    public static int dipToPx(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. E.g. 8 dip
        // at density 1.5 gives 12.5, which truncates to 12; at density 2.0 it gives 16.5, which
        // becomes 16.
        return (int) (dipValue * scale + 0.5f);
    }


    /**
     * A semi-transparent panel with a prompt and a rating bar inflated from a layout. Picking a
     * rating saves it and hides the panel.
     */
    private class RatingBarView extends RelativeLayout {
        public RatingBar ratingBar;

        public RatingBarView(Context context) {
            super(context);
            setBackgroundColor(Color.argb(100, 5, 5, 5));


            RelativeLayout container = new RelativeLayout(context);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            TextView title = new TextView(context);
            title.setText("请点击星星来评分");
            title.setTextColor(Color.WHITE);
            // Id 2001 is the anchor for the BELOW rule that places the inflated rating bar under
            // the prompt.
            title.setId(2001);
            container.addView(title, param);
            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.BELOW, 2001);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            RelativeLayout view = (RelativeLayout) View.inflate(context, R.layout.channel_video_ratingbar, null);
            ratingBar = (RatingBar) view.findViewById(R.id.rb);
            container.addView(view, param);

            final int pad = dipToPx(context, 8);

            setPadding(0, pad, pad, pad);
            ratingBar.setMax(5);
            ratingBar.setProgress(0);
            // Half-star steps allow ratings such as 3.5, which updateRate stores as a float.
            ratingBar.setStepSize(0.5f);

            // The listener is attached after setProgress(0), so the initial reset does not record
            // a score.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // A change records the rating in videoInfo, then in the database and the
                    // script via updateRate, and then hides the panel.
                    videoInfo.setGrading(true);
                    videoInfo.setGradeValue(rating);
                    updateRate(videoInfo.getId(), GlobalSandbox.sandbox().get("$sn").toString(), rating);
                    setVisibility(GONE);
                }
            });
            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.addView(container, param);
        }

        /**
         * Consuming every touch keeps taps on the panel from reaching the container's show/hide
         * toggle.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    private class ToolBarView extends RelativeLayout {
        private StateButton back;
        private StateButton score;
        private TextView title;

        public ToolBarView(VideoPlayerActivity context) {
            super(context);
            // The background image is read as a class-path resource stored next to ToolBarWidget.
            setBackgroundDrawable(new BitmapDrawable(ToolBarWidget.class.getResourceAsStream("toolbar_bg.png")));


            back = new StateButton(context);
            // Ids 20001 and 20002 anchor the title between the back and score buttons.
            back.setId(20001);
            back.setText("返回");
            back.setTextColor(Color.WHITE);
            back.setTextSize(15f);

            back.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.top_icon_bg),
                    getResources().getDrawable(R.drawable.top_icon_bg), new ColorDrawable(Color.argb(100, 5, 5, 5))

            );
            // Pausing happens under the lock, and any exception from the player is swallowed, so
            // finish still runs.
            back.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    synchronized (lock) {
                        try {
                            if (videoView.isPlaying()) {
                                videoView.pause();
                            }
                        } catch (Exception e) {
                        }
                    }
                    VideoPlayerActivity.this.finish();
                }
            });
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(OSUtils.dip2pix(70), RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.CENTER_VERTICAL);
            param.setMargins(OSUtils.dip2pix(5), OSUtils.dip2pix(5), 0, 0);
            addView(back, param);

            score = new StateButton(context);
            score.setId(20002);
            score.setText("评分");
            score.setTextColor(Color.WHITE);
            score.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.top_icon_bg));
            score.setTextSize(15f);
            // The label drives the state. "评分" opens the panel and shows "取消"; "取消" closes it and
            // shows "评分"; any other label switches to the disabled, greyed "已评分" state.
            score.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (score.getText().equals("评分")) {
                        score.setText("取消");
                        score.setTextColor(Color.WHITE);
                        scoreview.setVisibility(View.VISIBLE);
                    } else if (score.getText().equals("取消")) {
                        score.setText("评分");
                        score.setTextColor(Color.WHITE);
                        scoreview.setVisibility(View.GONE);
                    } else {
                        score.setText("已评分");
                        score.setEnabled(false);
                        score.setTextColor(Color.GRAY);
                    }
                }
            });
            param = new RelativeLayout.LayoutParams(OSUtils.dip2pix(70), RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param.addRule(RelativeLayout.CENTER_VERTICAL);
            param.setMargins(0, OSUtils.dip2pix(5), OSUtils.dip2pix(5), 0);
            addView(score, param);


            title = new TextView(context);
            title.setTextColor(Color.WHITE);
            title.setSingleLine();
            title.setGravity(Gravity.CENTER);
            title.setEllipsize(TextUtils.TruncateAt.END);
            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.RIGHT_OF, 20001);
            param.addRule(RelativeLayout.LEFT_OF, 20002);
            // Together with RIGHT_OF and LEFT_OF, the title is centred between the two buttons. It
            // is a single line, cut with an ellipsis at its end.
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(title, param);
        }

        public TextView getTitle() {
            return title;
        }

        /**
         * Consuming every touch keeps taps on the toolbar from reaching the container's toggle.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }


    private class CtrlView extends RelativeLayout {
        private Button ctrl;
        private SeekBar progressBar;
        private TextView time;
        private TextView current;

        public CtrlView(Context context) {
            super(context);
            setBackgroundColor(Color.argb(100, 5, 5, 5));
            ctrl = new Button(context);
            ctrl.setId(90001);
            // Starts with the pause icon, because playback begins on its own in onPrepared.
            ctrl.setBackgroundResource(android.R.drawable.ic_media_pause);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(ctrl, param);
            ctrl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling happens under the lock so it cannot interleave with a poller pass.
                    synchronized (lock) {
                        try {
                            if (videoView.isPlaying()) {
                                videoView.pause();
                                ctrl.setBackgroundResource(android.R.drawable.ic_media_play);
                            } else {
                                // The woken poller cannot re-check isPlaying until this block
                                // releases the lock, which happens only after start has been
                                // called.
                                lock.notifyAll();
                                videoView.start();
                                ctrl.setBackgroundResource(android.R.drawable.ic_media_pause);
                            }
                        } catch (Exception e) {
                            // Even on an exception the poller is woken, so it does not stay parked
                            // in its untimed wait.
                            lock.notifyAll();
                        }
                    }
                }
            });
            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            current = new TextView(context);
            current.setId(90002);
            current.setTextColor(Color.WHITE);
            current.setText("00:00");
            param.addRule(RelativeLayout.RIGHT_OF, 90001);
            param.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(current, param);
            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            time = new TextView(context);
            time.setId(90003);
            time.setTextColor(Color.WHITE);
            time.setText("00:00");
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(time, param);


            progressBar = new SeekBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setScrollBarStyle(android.R.style.Widget_ProgressBar_Horizontal);
            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The seek bar stretches between the current-position label (90002) on the left and
            // the duration label (90003) on the right.
            param.addRule(RelativeLayout.RIGHT_OF, 90002);
            param.addRule(RelativeLayout.LEFT_OF, 90003);
            param.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(progressBar, param);
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // E.g. progress 30,000 of max 120,000 gives pos 25.0, so it seeks to 0.25 of
                    // the duration. With a max of 0, as after completion, 0/0 is NaN and the int
                    // cast yields seekTo(0).
                    double pos = seekBar.getProgress() * 100.0 / seekBar.getMax();
                    synchronized (lock) {
                        videoView.seekTo((int) ((pos / 100) * videoView.getDuration()));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            //阻止点击传递到videoplayer
            return true;
        }


    }


    @Override
    public void finish() {
        // Every path that finishes, including completion and the back button, clears the static
        // pageSandbox.
        super.finish();
        pageSandbox = null;
    }


    private void updateRate(String id, String sn, float rate) {
        String dbPath = videoInfo.getDbPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        try {
            // Deleting before inserting replaces any earlier rows for this vid and sn pair with
            // the one new row.
            db.delete("scores", "vid = ? and sn = ?", new String[]{id, sn});

            ContentValues values = new ContentValues();
            values.put("vid", id);
            values.put("sn", sn);
            values.put("value", rate);
            db.insert("scores", null, values);

        } catch (SQLException e) {
            Log.w(TAG, "Unable to update the score for video: " + id, e);
        } finally {
            if (db != null) {
                db.close();
            }
        }


        // The script call is built by concatenation; e.g. id 12 with rate 3.5 runs
        // goScore(12,3.5). It runs even when the SQL above failed.
        pageSandbox.runLuaBufferDirect("goScore(" + id + "," + rate + ")", "video player");
        // Disabling both the button and the rating bar allows one rating per visit.
        toolbar.score.setText("已评分");
        toolbar.score.setTextColor(Color.GRAY);
        toolbar.score.setEnabled(false);
        scoreview.ratingBar.setEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back-key press is consumed, so the hardware back key does not close the player
        // here. Leaving goes through the toolbar back button or video completion.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
