/*
 * Swaps an ImageButton's image to the pressed resource on ACTION_DOWN and back to normal on
 * ACTION_UP. Returning false leaves the event unconsumed, so the button's click handling still
 * runs.
 */
package com.hp.marykay.scenecamera.lstns;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ButtonTouchListener implements View.OnTouchListener {

	private int normal;
	private int pressed;
	
	public ButtonTouchListener(int normal, int pressed){
		this.normal = normal;
		this.pressed = pressed;
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		ImageButton btn = (ImageButton) v;
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			btn.setImageResource(pressed);
		}else if (event.getAction() == MotionEvent.ACTION_UP) {
			btn.setImageResource(normal);
		}
		
		return false;
		
	}

}
