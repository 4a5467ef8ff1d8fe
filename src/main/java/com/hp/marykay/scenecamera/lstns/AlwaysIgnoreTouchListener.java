/*
 * Supplies one lazily created, shared touch listener that returns true for every event, consuming
 * it before the view's own handling.
 */
package com.hp.marykay.scenecamera.lstns;

import android.view.MotionEvent;
import android.view.View;

public class AlwaysIgnoreTouchListener implements View.OnTouchListener{
	
	private static AlwaysIgnoreTouchListener instance;
	
	public static AlwaysIgnoreTouchListener get(){
		if(instance == null){
			instance = new AlwaysIgnoreTouchListener();
		}
		return instance;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

}
