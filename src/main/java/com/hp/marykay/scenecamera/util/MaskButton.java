/*
 * A vertical, clickable panel button that shows a thumbnail above its name, using a placeholder
 * drawable when the thumbnail is missing. It carries a type and an opaque flag for whoever handles
 * its click. on() and off() switch both the selected state and the background highlight.
 */
package com.hp.marykay.scenecamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.marykay.R;

/**
 * A button of the scene or effect panel: a thumbnail above a name. The flag is what selecting it
 * applies: a Filters.Type for an effect, the mask file path for a scene.
 */
public class MaskButton extends LinearLayout {

	public enum Type {
		EFFECT, SCENE
	}

	private final Type type;
	private final Object flag;
	private final String name;

	public MaskButton(Context context, Type type, Object flag, String name, Bitmap thumbnail, int size) {
		super(context);
		this.type = type;
		this.flag = flag;
		this.name = name;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setClickable(true);
		// Padding is a sixteenth of the thumbnail side on each edge, e.g. 8 pixels for a 128-pixel
		// thumbnail.
		setPadding(size / 16, size / 16, size / 16, size / 16);

		ImageView thumb = new ImageView(context);
		thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (thumbnail != null) {
			thumb.setImageBitmap(thumbnail);
		} else {
			thumb.setImageResource(R.drawable.scncmr_thumb);
		}
		addView(thumb, new LayoutParams(size, size));

		TextView label = new TextView(context);
		label.setText(name);
		label.setTextColor(getResources().getColor(R.color.scncmr_text));
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Every button starts unselected with a cleared background until on() is called.
		off();
	}

	public Type getType() {
		return type;
	}

	public Object getFlag() {
		return flag;
	}

	public String getName() {
		return name;
	}

	/**
	 * Shows the button as the selected one.
	 */
	public void on() {
		setSelected(true);
		setBackgroundColor(getResources().getColor(R.color.scncmr_selected));
	}

	public void off() {
		setSelected(false);
		// Colour 0 clears the highlight set by on().
		setBackgroundColor(0);
	}
}
