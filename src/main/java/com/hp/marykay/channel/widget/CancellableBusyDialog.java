/*
 * Busy dialog whose show does nothing while it is already showing, and whose cancel closes it
 * through dismiss rather than the base cancel.
 */
package com.hp.marykay.channel.widget;

import android.content.Context;
import android.view.ViewGroup;

import com.hp.eos.android.service.dialog.BusyDialog;

public class CancellableBusyDialog extends BusyDialog{

	protected CancellableBusyDialog(Context context,String message,ViewGroup contentView) {
		super(context);
		this.setMessage(message);
	}
	@Override
	public void show() {
		if(!isShowing()){
			super.show();
		}
	}
	@Override
	public boolean isShowing() {
		return super.isShowing();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	@Override
	public void cancel() {
		super.dismiss();
	}
	
}
