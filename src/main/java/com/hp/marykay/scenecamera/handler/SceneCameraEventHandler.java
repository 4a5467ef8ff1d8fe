/*
 * Wires a CameraFragment's buttons when a message with what WHAT_TAKEPIC and the fragment as obj
 * arrives; other what values are ignored. The take-picture and switch-camera buttons get touch
 * listeners that swap normal and pressed drawables, and five buttons share one ButtonClickListener
 * bound to the fragment.
 */
package com.hp.marykay.scenecamera.handler;

import android.os.Handler;
import android.os.Message;

import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.lstns.ButtonClickListener;
import com.hp.marykay.scenecamera.lstns.ButtonTouchListener;

public class SceneCameraEventHandler extends Handler 
{

	public static final int WHAT_TAKEPIC = 0x0001;
	private CameraFragment fragment;
	
	
	@Override
	public void handleMessage(Message msg)
	{
		// msg.obj is cast before the switch, so every message sent here must carry a
		// CameraFragment or null.
		CameraFragment fragment = (CameraFragment) msg.obj;
		switch (msg.what)
		{
		case WHAT_TAKEPIC:
			this.initTakepic(fragment);
			break;
		default:
			break;
		}
	}
	
	private void initTakepic(CameraFragment fragment)
	{

		ButtonClickListener listener = new ButtonClickListener(fragment);
		fragment.getTakePicBtn().setOnTouchListener(
				new ButtonTouchListener(R.drawable.scncmr_camera_btn,
						R.drawable.scncmr_camera_btn_pressed));
		fragment.getSwitchCameraBtn().setOnTouchListener(
				new ButtonTouchListener(R.drawable.scncmr_flip_btn,
						R.drawable.scncmr_flip_btn_pressed));
		

		fragment.getGotoGalleryBtn().setOnClickListener(listener);
		fragment.getTakePicBtn().setOnClickListener(listener);
		fragment.getSwitchCameraBtn().setOnClickListener(listener);
		fragment.getEffectBtn().setOnClickListener(listener);
		fragment.getSceneBtn().setOnClickListener(listener);
	}

}
