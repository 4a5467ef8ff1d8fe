package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CompoundButton;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.model.SwitchModel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.StateSwitch;


/**
 * On/off switch shown by a StateSwitch. imageOn and imageOff are its two faces; without them it
 * shows a green face when on and a grey one when off. A user toggle updates checked and calls
 * onchange(widget); setting checked from a script does not.
 */
public class SwitchWidget extends AbstractUIWidget<SwitchModel> {

	private static final int DEFAULT_ON_COLOR = 0xFF4CD964;
	private static final int DEFAULT_OFF_COLOR = 0xFFC8C8C8;

	private StateSwitch switchView;
	private Drawable onDrawable;
	private Drawable offDrawable;
	private boolean applyingModel;

	public SwitchWidget(SwitchModel model, PageSandbox sandbox) {
		super(model, sandbox);
	}

	@Override
	public View innerView() {
		return switchView;
	}

	@Override
	protected void onCreateView(Context context) {
		switchView = new StateSwitch(context);
		switchView.setPadding(0, 0, 0, 0);
		applyingModel = true;
		switchView.setChecked(model.getChecked());
		applyingModel = false;
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				model.setChecked(isChecked);
				stableModel.setChecked(isChecked);
				if (!applyingModel) {
					OSUtils.executeDirect(model.onchange, pageSandbox, SwitchWidget.this);
				}
			}
		});
		onDrawable = new ColorDrawable(DEFAULT_ON_COLOR);
		offDrawable = new ColorDrawable(DEFAULT_OFF_COLOR);
		applyFaces();
		loadFace(model.getImageOn(), true);
		loadFace(model.getImageOff(), false);
	}

	@Override
	protected void onReload() {
		SwitchModel stable = (SwitchModel) stableModel;
		if (stable.getChecked() != model.getChecked()) {
			stable.setChecked(model.getChecked());
			applyingModel = true;
			switchView.setChecked(model.getChecked());
			applyingModel = false;
		}
		if (stable.getImageOn() != model.getImageOn()) {
			stable.setImageOn(model.getImageOn());
			loadFace(model.getImageOn(), true);
		}
		if (stable.getImageOff() != model.getImageOff()) {
			stable.setImageOff(model.getImageOff());
			loadFace(model.getImageOff(), false);
		}
		if (model.hasTouchDisabled) {
			switchView.setEnabled(!model.touchDisabled);
		}
	}

	/**
	 * The widget's own layers (colour, gradient, image, border) with the switch face on top.
	 */
	@Override
	protected void reloadBackground(View v) {
		super.reloadBackground(v);
		StateListDrawable faces = new StateListDrawable();
		faces.addState(new int[] { android.R.attr.state_checked }, onDrawable);
		faces.addState(new int[] {}, offDrawable);
		if (v != null) {
			v.setBackgroundDrawable(new LayerDrawable(new Drawable[] { v.getBackground(), faces }));
		}
	}

	private void applyFaces() {
		reloadBackground(switchView);
	}

	/**
	 * image may be a path or URL, a LuaImage, a Bitmap or a Drawable; null keeps the default face.
	 */
	private void loadFace(Object image, final boolean on) {
		if (image == null) {
			return;
		}
		if (image instanceof Drawable) {
			setFace((Drawable) image, on);
		} else if (image instanceof Bitmap) {
			setFace(new BitmapDrawable(switchView.getResources(), (Bitmap) image), on);
		} else {
			DrawableLoadListener listener = new DrawableLoadListener() {
				@Override
				public void onSucceed(RealtimeDrawable drawable) {
					setFace(drawable, on);
				}

				@Override
				public void onFailed() {
				}
			};
			if (image instanceof LuaImage) {
				AppSandbox.loadImage((LuaImage) image, listener, pageSandbox.getGlobalSandbox());
			} else if (pageSandbox.getAppSandbox() != null) {
				pageSandbox.getAppSandbox().loadImage(String.valueOf(image), listener);
			}
		}
	}

	private void setFace(Drawable drawable, boolean on) {
		if (on) {
			onDrawable = drawable;
		} else {
			offDrawable = drawable;
		}
		applyFaces();
	}

	public boolean getChecked() {
		return model.getChecked();
	}

	public void setChecked(boolean checked) {
		model.setChecked(checked);
		reload();
	}

	/**
	 * A bound boolean sets checked.
	 */
	@Override
	public void setData(Object data) {
		if (data instanceof Boolean) {
			model.setChecked((Boolean) data);
		}
	}

	@Override
	public void release() {
	}
}
