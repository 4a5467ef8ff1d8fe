/*
 * Takes a MaskButton from msg.obj and makes it the selected button. An EFFECT button's flag is
 * applied as a Filters.Type and rendered; any other type's flag is a mask file path.
 */
package com.hp.marykay.scenecamera.handler;

import android.os.Handler;
import android.os.Message;

import com.hp.marykay.scenecamera.util.Filters;
import com.hp.marykay.scenecamera.util.MaskButton;
import com.hp.marykay.scenecamera.util.PicProcessor;

public class MaskButtonHandler extends Handler {
	private MaskButton choosedBtn;
	
	@Override
	public void handleMessage(Message msg) {
		final MaskButton btn = (MaskButton) msg.obj;
		this.setOnBtn(btn);
		
		if (choosedBtn.getType() == MaskButton.Type.EFFECT) 
		{
			PicProcessor.get().setFilterType((Filters.Type)(choosedBtn.getFlag())).render();
			PicProcessor.get().setFilterName(choosedBtn.getName());
		}
		else
		{
			PicProcessor.get().setMaskFilePath((String)(choosedBtn.getFlag()));
			PicProcessor.get().setMaskName(choosedBtn.getName());
		}
		
	}
	
	public void setOnBtn(MaskButton btn) {
		// Only one button stays on: the previous one is switched off first, and picking the same
		// button again turns it off, then on.
		if (this.choosedBtn != null) {
			this.choosedBtn.off();
		}
		this.choosedBtn = btn;
		btn.on();
	}
}
