/*
 * Moves the camera zoom up or down by a sixth of the maximum, clamped to 0..max, and places a ball
 * along a stick to show the level. Each change also shows the container and, three seconds later,
 * sends message 0 to the given handler from a background thread.
 */
package com.hp.marykay.scenecamera.lstns;

import android.hardware.Camera;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hp.marykay.R;

public class ZoomButtonClickListener implements View.OnClickListener{
	
	private final Camera camera;
	private ImageView stick,ball;
	private View container;
	private int currentZoom = 0;
	private Handler hiddenHandler;
	private final int maxZoom;
	private final int step;
	
	public ZoomButtonClickListener(Camera camera, ImageView stick,  ImageView ball , View container, Handler hiddenHandler){
		this.camera = camera;
		this.stick = stick;
		this.ball = ball;
		this.container = container;
		
		Camera.Parameters params = camera.getParameters();
		
		maxZoom = params.getMaxZoom();
		// For example, a max of 30 gives a step of 5. If the max is below 6, the step is 0 and
		// clicks never change the level.
		step = maxZoom/6;
		this.hiddenHandler = hiddenHandler;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.zoomInBtn:
			zoomIn();
			break;
		case R.id.zoomOutBtn:
			zoomOut();
			break;
		}
	}
	
	public void zoomIn(){
		currentZoom += step;
		if(currentZoom>=maxZoom){
			currentZoom = maxZoom;
		};
		apply(currentZoom);
	}
	public void zoomOut(){
		currentZoom -= step;
		if(currentZoom<=0){
			currentZoom = 0;
		};
		apply(currentZoom);
	}
	
	private void apply(int level){
		container.setVisibility(View.VISIBLE);
		
		Camera.Parameters params = camera.getParameters();
		// Uses smooth zoom when the camera supports it, otherwise sets the zoom parameter
		// directly.
		if(params.isSmoothZoomSupported()){
			camera.startSmoothZoom(level);
		}else{
			params.setZoom(level);
			camera.setParameters(params);
		}
		
		int stickHeight = stick.getHeight();
		int ballHeight = ball.getHeight();
		int hdi = stickHeight-ballHeight;
		// The margin is level/max × (stick height − ball height). For level 15 of 30, a 300 px
		// stick and a 40 px ball, that gives 130.
		int marginBottom = (int) (level*1.0f/maxZoom*hdi);

		android.widget.FrameLayout.LayoutParams ballparams = (FrameLayout.LayoutParams) ball.getLayoutParams();
		ballparams.bottomMargin = marginBottom;
		ball.setLayoutParams(ballparams);
		
		// notify the handler after 3 seconds so the zoom bar can be hidden

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					hiddenHandler.sendEmptyMessage(0);
				}
				
			}
		}).start();
	}

}
