/*
 * Wraps one MediaPlayer, created in the constructor, and forwards both its asynchronous callbacks
 * and the control calls made here to one VideoPlayerListener, always passing this wrapper as the
 * sender. The caller follows MediaPlayer's state order: setSurfaceTexture and setDataSource, then
 * prepareAsync, then start once onVideoPrepared arrives. The Surface made from the texture is
 * owned here and is released when replaced or on release.
 */
package com.hp.eos.android.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays a video with the platform MediaPlayer onto a SurfaceTexture and reports every state change
 * to its VideoPlayerListener.
 */
public class DefaultMediaPlayer implements IViewTracker {

	private final VideoPlayerListener listener;
	private MediaPlayer player;
	private Surface surface;

	public DefaultMediaPlayer(Context context, VideoPlayerListener listener) {
		this.listener = listener;
		this.player = createPlayer();
	}

	private MediaPlayer createPlayer() {
		MediaPlayer mp = new MediaPlayer();
		// The stream type has to be set before the player is prepared.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				listener.onVideoPrepared(DefaultMediaPlayer.this);
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onVideoCompletion(DefaultMediaPlayer.this);
			}
		});
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				listener.onBufferingUpdate(DefaultMediaPlayer.this, percent);
			}
		});
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Only the what code is forwarded; extra is dropped. Returning true marks the info
				// as handled.
				listener.onInfo(DefaultMediaPlayer.this, what);
				return true;
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				listener.onError(DefaultMediaPlayer.this, what, extra);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				listener.onVideoSizeChanged(DefaultMediaPlayer.this, width, height);
			}
		});
		return mp;
	}

	public void setSurfaceTexture(SurfaceTexture texture) {
		// The previous Surface is released before wrapping the new texture, so repeated calls do
		// not leave old surfaces alive.
		if (surface != null) {
			surface.release();
		}
		surface = new Surface(texture);
		player.setSurface(surface);
	}

	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public boolean isPlaying() {
		// isPlaying throws in the error or released state, and that case is reported as not
		// playing.
		try {
			return player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public void start() {
		player.start();
		// The listener is told only after player.start returns. If start throws in a wrong state,
		// no event is sent.
		listener.onVideoStarted(this);
	}

	public void pause() {
		player.pause();
		listener.onVideoPaused(this);
	}

	public void stop() {
		player.stop();
		listener.onVideoStopped(this);
	}

	public void reset() {
		player.reset();
		listener.onVideoReset(this);
	}

	public void release() {
		// After release the MediaPlayer cannot be used again, and any later call through this
		// wrapper throws IllegalStateException.
		player.release();
		if (surface != null) {
			surface.release();
			surface = null;
		}
		listener.onVideoReleased(this);
	}

	public void setLooping(boolean looping) {
		player.setLooping(looping);
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	/**
	 * ms is the position in milliseconds; a state the player cannot seek in is reported as an
	 * IOException.
	 */
	public void seekTo(int ms) throws IOException {
		try {
			player.seekTo(ms);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The result is in milliseconds, and a state without a duration is wrapped the same way as in
	 * seekTo.
	 */
	public int getDuration() throws IOException {
		try {
			return player.getDuration();
		} catch (IllegalStateException e) {
			throw new IOException(e);
		}
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}
}
