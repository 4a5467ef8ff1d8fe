/*
 * Shows a video on a TextureView inside a frame, optionally with an inflated control bar, and
 * exposes play, pause, seek and property accessors to Lua scripts. The player is built on a
 * background thread only once the texture surface is available, so a play() issued earlier sets
 * needAutoLoad and the source is loaded as soon as the player exists. loadVideo prepares
 * asynchronously, and the listener's onVideoPrepared starts playback, fits the texture to the
 * video's aspect ratio and fires the Lua callbacks stored on the model. The flags isPause,
 * isStoped and isPlayed are shared by the commands and the listener, and they decide whether
 * play() resumes or reloads. A static map shared by all instances keeps the screen awake while any
 * widget is playing.
 */
package com.hp.eos.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.hp.eos.android.R;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.VideoModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.video.DefaultMediaPlayer;
import com.hp.eos.android.video.IViewTracker;
import com.hp.eos.android.video.VideoPlayerListener;
import com.hp.eos.android.view.CustomLinearLayout;
import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class VideoWidget extends AbstractUIWidget<VideoModel> implements VideoWidgetDelegate, TextureView.SurfaceTextureListener {
  /**
   * Shared by all instances, with one entry per widget (keyed by hashCode) that wants the screen
   * kept on; changeKeepScreen clears the window flag only when the map is empty.
   */
  private static HashMap<Integer, Integer> couters = new HashMap<Integer, Integer>();
  Activity activity;
  /**
   * Set when pause() pauses a playing player, or when playback completes without repeat; while
   * true, play() resumes with start() instead of reloading.
   */
  public boolean isPause;
  /**
   * Set by pause() and cleared by play(); while set, onVideoPrepared skips auto-start, so a pause
   * issued during asynchronous preparation still holds.
   */
  boolean isStoped;
  /**
   * True from onVideoPrepared until the next playVideo or an error; seeking and the time and
   * duration getters query the player only while it is true.
   */
  public boolean isPlayed;
  /**
   * Records a play request made before the player exists; the thread created in
   * onSurfaceTextureAvailable consumes and clears it.
   */
  public boolean needAutoLoad;
  /**
   * Orientation at view creation; onBackend uses it to restore the requested orientation for style
   * "3".
   */
  int orientation;
  Context mContext;
  FrameLayout mContent;
  TextureView mTextureView;
  CustomLinearLayout mControll;
  FrameLayout.LayoutParams surfaceParam;
  DefaultMediaPlayer player;
  int videoWidth;
  int videoHeight;
  float playableDuration;
  /**
   * Last buffering percentage reported by the player; _LUA_getPlayableDuration scales the duration
   * by it.
   */
  float playablePercent;

  public VideoWidget(VideoModel model, PageSandbox sandbox) { super(model, sandbox); }

  @Override protected void onCreateView(Context context) {
    super.onCreateView(context);
    mContext = context;
    // A CusFrameLayout rather than a plain FrameLayout, so taps reveal the control bar and layout
    // changes re-fit the texture.
    mContent = new CusFrameLayout(context);

    orientation = context.getResources().getConfiguration().orientation;

    mTextureView = new TextureView(context);
    mTextureView.setSurfaceTextureListener(this);
    // The texture starts filling the container; reSizeTextureSize later overwrites width and
    // height in this same params object.
    surfaceParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    surfaceParam.gravity = Gravity.CENTER;
    mContent.addView(mTextureView, surfaceParam);

    // The cast requires an Activity context; onFront, onBackend and hideNav depend on it.
    activity = (Activity) context;
    // Style "3" adds the control bar and lets the sensor rotate the activity, and style "2" adds
    // the same bar without touching orientation. Any other style leaves mControll null, so later
    // code checks it before use.
    if ("3".equals(model.controlStyleName)) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      mControll = (CustomLinearLayout) LayoutInflater.from(context).inflate(R.layout.videocontroll, null);
      FrameLayout.LayoutParams controlLp =
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      controlLp.gravity = Gravity.BOTTOM;
      mContent.addView(mControll, controlLp);
    } else if ("2".equals(model.controlStyleName)) {
      mControll = (CustomLinearLayout) LayoutInflater.from(context).inflate(R.layout.videocontroll, null);
      FrameLayout.LayoutParams controlLp =
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      controlLp.gravity = Gravity.BOTTOM;
      mContent.addView(mControll, controlLp);
    } else if ("1".equals(model.controlStyleName)) {
    }

    // Consuming every touch keeps it from reaching views behind the widget;
    // CusFrameLayout.dispatchTouchEvent still sees ACTION_UP first, so a tap still shows the
    // controls.
    mContent.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) { return true; }
    });
  }

  /**
   * Pausing and resetting an existing player puts it back in the idle state setDataSource needs;
   * without a player, the load is deferred to the surface callback.
   */
  private void playVideo() {
    if (player != null) {
      if (player.isPlaying()) {
        player.pause();
      }
      player.reset();
    }
    // Cleared before the reload, so the seek and time accessors ignore the player until
    // onVideoPrepared sets it again.
    isPlayed = false;

    if (this.player != null) {
      loadVideo();
    } else {
      needAutoLoad = true;
    }
  }

  public void loadVideo() {
    if ("0".equals(model.sourceTypeName)) {
      File file = getPageSandbox().getAppSandbox().resolveFile(model.src);
      try {
        player.setDataSource("file://" + file.getAbsolutePath());
        player.prepareAsync();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      try {
        if (model.src.startsWith("data://")) {
          player.setDataSource("file://" + pageSandbox.getAppSandbox().resolveFile(model.src).getAbsolutePath());
        } else {
          player.setDataSource(model.src);
        }
        player.prepareAsync();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Posted to the UI thread because loadVideo can run on the background thread started in
    // onSurfaceTextureAvailable.
    if ("3".equals(model.controlStyleName) || "2".equals(model.controlStyleName)) {
      CAPManager.runOnUiThread(new Runnable() {
        @Override public void run() {
          mControll.setMediaPlayer(player, VideoWidget.this);
          mControll.start();
        }
      });
    }
  }

  /**
   * Reapplies sensor rotation for style "3" when the page comes to the front; onBackend undoes it.
   */
  @Override public void onFront() {
    super.onFront();
    if ("3".equals(model.controlStyleName)) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    } else if ("2".equals(model.controlStyleName)) {
    } else if ("1".equals(model.controlStyleName)) {
    }
  }

  @Override public void onBackend() {
    if ("3".equals(model.controlStyleName)) {
      // 2 equals Configuration.ORIENTATION_LANDSCAPE, so the activity is locked back to the
      // orientation it had when the view was created.
      if (orientation == 2) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    } else if ("2".equals(model.controlStyleName)) {
    } else if ("1".equals(model.controlStyleName)) {
    }
    super.onBackend();
  }

  /**
   * The player is released on the UI thread, and any exception is ignored; player becomes null
   * only when the runnable runs, so calls made before then still see the old instance.
   */
  @Override public void release() {
    super.release();
    if (player != null) {
      CAPManager.runOnUiThread(new Runnable() {
        @Override public void run() {
          try {
            player.release();
            player = null;
          } catch (Exception e) {
          }
        }
      });
    }
  }

  /**
   * Releases the player synchronously, then unrefs and nulls the four Lua callbacks; because the
   * listener checks instanceof LuaFunction, which null fails, later player events reach no script.
   */
  @Override public void onDestroy() {
    if (player != null) {
      try {
        player.release();
        player = null;
      } catch (Exception e) {
      }
      if (mControll != null) {
        mControll.stop();
      }
    }

    OSUtils.unref(model.onplaybackfinish);
    OSUtils.unref(model.onloadstate);
    OSUtils.unref(model.onpreparedtoplay);
    OSUtils.unref(model.onplaybackstate);
    model.onplaybackfinish = null;
    model.onloadstate = null;
    model.onpreparedtoplay = null;
    model.onplaybackstate = null;
    // Removes this widget's keep-screen entry before activity is nulled; onFront and onBackend
    // need the activity, so they must not run after this.
    changeKeepScreen(0);
    activity = null;
    super.onDestroy();
  }

  @Override public View innerView() { return mContent; }

  /**
   * Only stores the value; the new source is loaded by the next play() that goes through
   * playVideo.
   */
  public void _LUA_setSrc(String src) { model.src = src; }

  public String _LUA_getSrc() { return model.src; }

  /**
   * Resumes only when paused; otherwise it runs a full reset and reload, so play() during playback
   * restarts the source and then seeks to the model's stored time if it is non-zero.
   */
  @Override @UIThread public void play() {
    isStoped = false;
    if (player != null && isPause) {
      player.start();
      isPause = false;
    } else {
      playVideo();
    }
  }

  @Override @UIThread public void pause() {
    // Set even when nothing is playing, so a preparation already in flight will not auto-start.
    isStoped = true;
    if (player != null && player.isPlaying()) {
      player.pause();
      isPause = true;
    }
  }

  /**
   * Stops the player but keeps it bound to its surface, so the next play() resets it and reloads
   * the source.
   */
  @Override public void stop() {
    if (player != null) {
      // Any exception from stop() is swallowed and leaves isPause unchanged.
      try {
        player.stop();
        isPause = false;
      } catch (Exception e) {
      }
    }
  }

  @Override public void endSeeking() {}

  /**
   * Ignored until prepared. Adds 15 * 1000 ms and resumes: at 42,000 ms it seeks to 57,000 ms.
   */
  @Override public void seekingForward() {
    if (isPlayed) {
      int nowPosition = this.player.getCurrentPosition();
      nowPosition = nowPosition + 15 * 1000;
      try {
        this.player.seekTo(nowPosition);
      } catch (IOException e) {
        e.printStackTrace();
      }
      this.player.start();
      if (model.onplaybackstate instanceof LuaFunction) {
        ((LuaFunction) model.onplaybackstate).executeWithoutReturnValue(this, "PlaybackStateSeekingForward");
      }
    }
  }

  /**
   * Subtracts 15,000 ms and resumes: at 42,000 ms it seeks to 27,000 ms, then restarts the control
   * bar's progress on the UI thread.
   */
  @Override public void seekingBackward() {
    if (isPlayed) {
      int nowPosition = this.player.getCurrentPosition();
      nowPosition = nowPosition - 15 * 1000;
      try {
        this.player.seekTo(nowPosition);
      } catch (IOException e) {
        e.printStackTrace();
      }
      this.player.start();
      CAPManager.runOnUiThread(new Runnable() {
        @Override public void run() {
          mControll.start();
        }
      });
      if (model.onplaybackstate instanceof LuaFunction) {
        ((LuaFunction) model.onplaybackstate).executeWithoutReturnValue(this, "PlaybackStateSeekingBackward");
      }
    }
  }

  public String _LUA_getSourceType() { return model.sourceTypeName; }

  /**
   * Parsing is left to the model; the result governs the branch loadVideo takes on the next load.
   */
  public void _LUA_setSourceType(String sourceType) {
    this.model.parseSourceType(sourceType);
    return;
  }

  /**
   * Milliseconds become seconds, e.g. 12,500 ms gives 12.5. Only positive readings are cached in
   * the model, so before preparation or after an error the last known or script-set time is
   * returned.
   */
  public float _LUA_getCurrentPlaybackTime() {
    if (isPlayed && this.player != null) {
      try {
        float currentTime = this.player.getCurrentPosition() / 1000f;
        if (currentTime > 0)
          model.setCurrentPlaybackTime(currentTime);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return model.getCurrentPlaybackTime();
    } else {
      return model.getCurrentPlaybackTime();
    }
  }

  /**
   * Stored even before preparation, and onVideoPrepared seeks to it later; 3.25 s becomes a seek
   * to 3250 ms.
   */
  public void _LUA_setCurrentPlaybackTime(float currentSeconds) {
    model.setCurrentPlaybackTime(currentSeconds);
    if (isPlayed && this.player != null) {
      int seconds = (int) (currentSeconds * 1000);
      try {
        this.player.seekTo(seconds);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Last positive duration seen, in seconds; returned when the player reports 0 or throws.
   */
  public float duration = 0;

  /**
   * Returns 0 until onVideoPrepared has set isPlayed.
   */
  public float _LUA_getDuration() {
    if (this.player != null && isPlayed) {
      try {
        float currentDuration = this.player.getDuration() / 1000f;
        if (currentDuration > 0) {
          duration = currentDuration;
        }
        return duration;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return duration;
    } else {
      return 0;
    }
  }

  /**
   * The integer division drops milliseconds first: with 40 percent buffered and 90,900 ms, 90 * 40
   * / 100 gives 36.0 seconds.
   */
  public float _LUA_getPlayableDuration() {
    if (this.player != null && isPlayed) {
      try {
        return this.playablePercent * (this.player.getDuration() / 1000) / 100f;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return 0;
    } else {
      return 0;
    }
  }

  /**
   * Each getter returns one of the strings passed to the Lua callbacks, so scripts can compare
   * against them.
   */
  public String _LUA_getPlaybackStatePaused() { return "PlaybackStatePaused"; }

  public String _LUA_getPlaybackStateSeekingForward() { return "PlaybackStateSeekingForward"; }

  public String _LUA_getPlaybackStateSeekingBackward() { return "PlaybackStateSeekingBackward"; }

  public String _LUA_getPlaybackStateStopped() { return "PlaybackStateStopped"; }

  public String _LUA_getPlaybackStatePlaying() { return "PlaybackStatePlaying"; }

  public String _LUA_getPlaybackStateInterrupted() { return "PlaybackStateInterrupted"; }

  public String _LUA_getLoadStateUnknown() { return "LoadStateUnknown"; }

  public String _LUA_getLoadStatePlayable() { return "LoadStatePlayable"; }

  public String _LUA_getLoadStatePlaythroughOK() { return "LoadStatePlaythroughOK"; }

  public String _LUA_getLoadStateStalled() { return "LoadStateStalled"; }

  public String _LUA_getFinishReasonPlaybackEnded() { return "FinishReasonPlaybackEnded"; }

  public String _LUA_getFinishReasonPlaybackError() { return "FinishReasonPlaybackError"; }

  public String _LUA_getFinishReasonUserExited() { return "FinishReasonUserExited"; }

  /**
   * Given to DefaultMediaPlayer at construction; it turns player events into Lua callbacks,
   * control bar updates and keep-screen changes.
   */
  private VideoPlayerListener callBackVideoState = new VideoPlayerListener() {

    @Override public void onVideoSizeChanged(IViewTracker sender, int width, int height) {

    }

    @Override public void onVideoPrepared(final IViewTracker sender) {
      // Skips auto-start if pause() ran during preparation; the player stays prepared, and
      // isPlayed stays false.
      if (player != null && !isStoped) {
        // With repeat mode "1" the player loops, and onVideoCompletion skips its end-of-playback
        // cleanup.
        if ("1".equals(model.repeatModeName)) {
          player.setLooping(true);
        }
        // reSizeTextureSize returns early while videoHeight is 0, so the size must be stored
        // before the call.
        VideoWidget.this.videoWidth = player.getVideoWidth();
        VideoWidget.this.videoHeight = player.getVideoHeight();
        VideoWidget.this.reSizeTextureSize();
        player.start();
        changeKeepScreen(1);
        if (mControll != null) {
          mControll.start();
        }
        isPlayed = true;
        // The seek follows start(), which restores the model's stored time after a reload.
        if (model.getCurrentPlaybackTime() != 0) {
          try {
            player.seekTo((int) (model.getCurrentPlaybackTime() * 1000));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (model.onpreparedtoplay instanceof LuaFunction) {
          ((LuaFunction) model.onpreparedtoplay).executeWithoutReturnValue(VideoWidget.this, true);
        }
        if (model.onloadstate instanceof LuaFunction) {
          ((LuaFunction) model.onloadstate).executeWithoutReturnValue(VideoWidget.this, "LoadStatePlayable");
        }
      }
    }

    // Without repeat, sets isPause so the next play() calls start() on the same prepared player
    // instead of reloading.
    @Override public void onVideoCompletion(IViewTracker sender) {
      if (model.onplaybackfinish instanceof LuaFunction) {
        ((LuaFunction) model.onplaybackfinish).executeWithoutReturnValue(VideoWidget.this, "FinishReasonPlaybackEnded");
      }
      if (!"1".equals(model.repeatModeName)) {
        if (mControll != null) {
          mControll.stop();
        }
        changeKeepScreen(0);
        isPause = true;
      }
    }

    // Read by _LUA_getPlayableDuration.
    @Override public void onBufferingUpdate(IViewTracker sender, int percent) {
      VideoWidget.this.playablePercent = percent;
    }

    // 701: buffering started; 702 / 10002: playback can continue
    @Override public void onInfo(IViewTracker sender, int time) {
      if (time == 701) {
        if (model.onloadstate != null && model.onloadstate instanceof LuaFunction
            && ((LuaFunction) model.onloadstate).isValid()) {
          ((LuaFunction) model.onloadstate).executeWithoutReturnValue(VideoWidget.this, "LoadStateStalled");
        }
      } else if (time == 702 || time == 10002) {
        if (model.onloadstate != null && model.onloadstate instanceof LuaFunction
            && ((LuaFunction) model.onloadstate).isValid()) {
          ((LuaFunction) model.onloadstate).executeWithoutReturnValue(VideoWidget.this, "LoadStatePlaythroughOK");
        }
      }
    }

    // Reports a paused state and then the error finish reason; reset returns the player to idle,
    // so a later load can set a data source again.
    @Override public void onError(IViewTracker sender, int what, int extra) {
      isPlayed = false;
      if (model.onplaybackstate instanceof LuaFunction) {
        LuaFunction luaFunction = (LuaFunction) model.onplaybackstate;
        if (luaFunction.isValid()) {
          luaFunction.executeWithoutReturnValue(VideoWidget.this, "PlaybackStatePaused");
        }
      }
      if (model.onplaybackfinish instanceof LuaFunction) {
        ((LuaFunction) model.onplaybackfinish)
            .executeWithoutReturnValue(VideoWidget.this, "FinishReasonPlaybackError");
      }
      if (player != null) {
        player.reset();
        if (mControll != null) {
          mControll.stop();
        }
      }
    }

    // The Lua callback runs on the thread that delivers the event, and the view and window changes
    // are posted to the UI thread.
    @Override public void onVideoStarted(IViewTracker sender) {
      if (model.onplaybackstate instanceof LuaFunction) {
        ((LuaFunction) model.onplaybackstate).executeWithoutReturnValue(VideoWidget.this, "PlaybackStatePlaying");
      }
      CAPManager.runOnUiThread(new Runnable() {
        @Override public void run() {
          if (mControll != null) {
            mControll.start();
          }
          changeKeepScreen(1);
        }
      });
    }

    @Override public void onVideoPaused(IViewTracker sender) {
      if (model.onplaybackstate instanceof LuaFunction) {
        LuaFunction luaFunction = (LuaFunction) model.onplaybackstate;
        if (luaFunction.isValid()) {
          luaFunction.executeWithoutReturnValue(VideoWidget.this, "PlaybackStatePaused");
        }
      }
      // setPlayBtn gets the value of isPause at the moment the runnable runs, not when the event
      // arrived.
      CAPManager.runOnUiThread(new Runnable() {
        @Override public void run() {
          changeKeepScreen(0);
          if (mControll != null) {
            mControll.setPlayBtn(isPause);
          }
        }
      });
    }

    @Override public void onVideoStopped(IViewTracker sender) {
      if (model.onplaybackstate instanceof LuaFunction) {
        LuaFunction luaFunction = (LuaFunction) model.onplaybackstate;
        if (luaFunction.isValid()) {
          luaFunction.executeWithoutReturnValue(VideoWidget.this, "PlaybackStateStopped");
        }
      }

      CAPManager.runOnUiThread(new Runnable() {
        @Override public void run() {
          if (mControll != null) {
            mControll.stop();
          }
        }
      });
    }

    @Override public void onVideoReset(IViewTracker sender) {
      if (model.onplaybackstate instanceof LuaFunction) {
        LuaFunction luaFunction = (LuaFunction) model.onplaybackstate;
        if (luaFunction.isValid()) {
          luaFunction.executeWithoutReturnValue(VideoWidget.this, "PlaybackStateInterrupted");
        }
      }
      if (mControll != null) {
        mControll.stop();
      }
    }

    // A player release is reported to scripts as a user exit.
    @Override public void onVideoReleased(IViewTracker sender) {
      if (model.onplaybackfinish instanceof LuaFunction) {
        LuaFunction luaFunction = (LuaFunction) model.onplaybackfinish;
        if (luaFunction.isValid()) {
          luaFunction.executeWithoutReturnValue(VideoWidget.this, "FinishReasonUserExited");
        }
      }
      CAPManager.runOnUiThread(new Runnable() {
        @Override public void run() {
          changeKeepScreen(0);
          if (mControll != null) {
            mControll.stop();
          }
        }
      });
    }
  };

  /**
   * A surviving player is only rebound to the new surface. Otherwise the player is built on a new
   * thread, which consumes needAutoLoad so an earlier play() starts loading; the early return
   * means the black background is set only on first creation.
   */
  @Override public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {

    if (this.player != null) {
      this.player.setSurfaceTexture(surface);
      return;
    } else {
      new Thread() {
        public void run() {
          player = new DefaultMediaPlayer(mContent.getContext(), callBackVideoState);
          player.setSurfaceTexture(surface);
          if (needAutoLoad) {
            needAutoLoad = false;
            loadVideo();
          }
        }
      }.start();
    }
    mContent.setBackgroundColor(Color.parseColor("#000000"));
  }

  /**
   * Returning false tells TextureView not to release the SurfaceTexture itself.
   */
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return false; }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

  public class CusFrameLayout extends FrameLayout {

    public CusFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
    }

    public CusFrameLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public CusFrameLayout(Context context) {
      super(context);
    }

    @Override public boolean dispatchTouchEvent(final MotionEvent ev) {
      // Shows the controls before normal dispatch, since the container's touch listener consumes
      // every event.
      if (ev.getAction() == MotionEvent.ACTION_UP) {
        if (mControll != null) {
          mControll.show();
        }
      }
      return super.dispatchTouchEvent(ev);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // Re-fits only when the bounds actually changed.
      if (changed) {
        VideoWidget.this.reSizeTextureSize();
      }
    }
  }

  /**
   * 0 removes this instance's entry, and any other value adds it. The window flag is cleared only
   * when no entries remain: with two widgets playing, one stopping leaves size 1, and the screen
   * stays on.
   */
  public void changeKeepScreen(final Integer i) {
    if (couters == null) {
      return;
    }
    if (i == 0) {
      couters.remove(Integer.valueOf(hashCode()));
    } else {
      couters.put(Integer.valueOf(hashCode()), 1);
    }
    CAPManager.runOnUiThread(new Runnable() {
      @Override public void run() {
        // Skipped once the page sandbox is gone; the flag is then applied to whichever activity
        // CAPManager reports as current.
        if (getPageSandbox() == null)
          return;
        Window window = CAPManager.getCurrentActivity().getWindow();
        if (couters.size() == 0) {
          window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
          window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    });
  }

  public int oldwidth;
  public int oldheigth;

  /**
   * Letterboxes the texture inside the container. Container 1080×600 with 1280×720 video gives
   * width 1280*600/720 = 1066, so 1066×600. Portrait 1080×1920 with the same video gives height
   * 720*1080/1280 = 607, so 1080×607.
   */
  public void reSizeTextureSize() {
    if (this.videoHeight == 0)
      return;
    int nowheight = mContent.getHeight();
    int nowwidth = mContent.getWidth();
    // Stops until the container differs from the last fitted size in both dimensions and is not
    // square.
    if (nowheight == oldheigth || oldwidth == nowwidth || nowwidth == nowheight)
      return;
    oldheigth = nowheight;
    oldwidth = nowwidth;
    int orientation = this.mContext.getResources().getConfiguration().orientation;
    if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
      // In landscape, the width used for fitting is CAPManager.getScreenHeight() instead of the
      // container's width.
      nowwidth = CAPManager.getScreenHeight();
    }
    if (nowheight < nowwidth) {
      int nowlayout = this.videoWidth * nowheight / this.videoHeight;
      // Comparing the sums of the two sides skips setLayoutParams, and the relayout it triggers,
      // when the size is unchanged.
      if (nowheight + nowlayout != this.surfaceParam.height + this.surfaceParam.width) {
        this.surfaceParam.height = nowheight;
        this.surfaceParam.width = nowlayout;
        this.mTextureView.setLayoutParams(surfaceParam);
      }
    } else {
      int nowlayout = this.videoHeight * nowwidth / this.videoWidth;
      if ((nowlayout + nowwidth) != (this.surfaceParam.height + this.surfaceParam.width)) {
        this.surfaceParam.height = nowlayout;
        this.surfaceParam.width = nowwidth;
        this.mTextureView.setLayoutParams(surfaceParam);
      }
    }
  }

  /**
   * System UI visibility captured on the first hideNav call; -1 means not captured yet.
   */
  int oldValue = -1;
  boolean isNeedClean = false;

  /**
   * Below API 19 it passes View.GONE as the visibility flags; from 19 on it hides navigation and
   * status bars with sticky immersive mode. Both paths also add FLAG_FULLSCREEN.
   */
  public void hideNav() {
    if (oldValue == -1) {
      oldValue = ((Activity) this.mContext).getWindow().getDecorView().getSystemUiVisibility();
    }
    isNeedClean = true;

    Window window = ((Activity) this.mContext).getWindow();
    if (Build.VERSION.SDK_INT < 19) {
      window.getDecorView().setSystemUiVisibility(View.GONE);
    } else if (Build.VERSION.SDK_INT >= 19) {
      window.getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  /**
   * The setters store raw objects; callbacks fire only when the value is a LuaFunction, and
   * onDestroy unrefs them.
   */
  public void _LUA_setOnplaybackfinish(Object onplaybackfinish) {
    model.onplaybackfinish = onplaybackfinish;
  }

  public void _LUA_setOnloadstate(Object onloadstate) {
    model.onloadstate = onloadstate;
  }

  public void _LUA_setOnpreparedtoplay(Object onpreparedtoplay) {
    model.onpreparedtoplay = onpreparedtoplay;
  }

  public void _LUA_setOnplaybackstate(Object onplaybackstate) {
    model.onplaybackstate = onplaybackstate;
  }

}
