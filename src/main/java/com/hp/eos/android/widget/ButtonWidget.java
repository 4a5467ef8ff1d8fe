/*
 * Builds and drives a script-configurable button: onCreateView makes a RippleButton and applies
 * label, font, bold, alignment, color and underline from the ButtonModel. It wires clicks and
 * touch down/up to model handlers that are either script strings or LuaFunctions. Background
 * layers are rebuilt in reloadBackground, optionally with a pressed layer taken from an
 * asynchronously loaded touch image. Setters write the model and call reload, and onReload
 * compares model against stableModel so that only changed text properties are pushed to the view.
 */
package com.hp.eos.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.RippleButton;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ButtonWidget extends AbstractUIWidget<ButtonModel> implements ButtonWidgetDelegate {
	private RippleButton button;
	/**
	 * Pressed-state image scaled to the widget's current size; stays null until the touchImage
	 * load succeeds, in which case reloadBackground falls back to a translucent overlay.
	 */
	private Drawable touchDrawable;

	public ButtonWidget(ButtonModel model, PageSandbox sandbox) {
		super(model, sandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		button = new RippleButton(context);
		button.setTag("button");
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setBackgroundColor(0);
		button.setPadding(0, 0, 0, 0);
		if (model.getLabel() != null) {
			button.setText(String.valueOf(model.getLabel()));
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					onButtonClick(v);
				} catch (Exception e) {
					Log.e(TAG, "onCreateView");
					e.printStackTrace();
				}
			}
		});

		button.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below leaves the event unconsumed, so the click listener and the
				// button's own press handling still run after these hooks.
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						onButtonTouchDown();
						break;
					case MotionEvent.ACTION_UP:
						onButtonTouchUp();
						break;
					// A cancelled gesture is treated like a release so mouseup handlers still
					// fire, for example when the finger slides out of a scrolling parent.
					case MotionEvent.ACTION_CANCEL:
						onButtonTouchUp();
						break;
					default:
						break;
				}

				return false;
			}
		});

		// The computed size is scaled by the constant before use in pixels; a calcFontSize result
		// of 22 becomes about 20 px.
		float fontSize = calcFontSize(model.getFontSize()) * 0.90909094f;
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		String fontName = model.getFontName();
		// A model font name takes precedence; the page sandbox font name is only the fallback when
		// the model has none.
		if (StringUtils.isEmpty(fontName)) {
			if(!StringUtils.isEmpty(pageSandbox.getFontName())){
				fontName = pageSandbox.getFontName();
			}
		}
		if(!StringUtils.isEmpty(fontName)) {
			button.getPaint().setTypeface(Typeface.create(getFontNameType(fontName), Typeface.NORMAL));
		}
		
		TextPaint paint = button.getPaint();
		if (model.isBold()) {
			paint.setFakeBoldText(true);
		}
		
		// Unrecognised align values keep the CENTER gravity set at the top of this method.
		if (model.getAlign() != null) {
			if (model.getAlign().equals("left")) {
				button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else if (model.getAlign().equals("center")) {
				button.setGravity(Gravity.CENTER);
			} else if (model.getAlign().equals("right")) {
				button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
		}

		if (model.getColor() != null) {
			button.setTextColor(ColorUtils.getColorFromObject(model.getColor(), 0));
		} else {
			button.setTextColor(Color.BLACK);
		}
		if (model.isUnderline()) {
			paint.setUnderlineText(true);
		}
		this.addlistener();
	}
	@Override
	public void reload() {
		super.reload();
		this.addlistener();
	}
	
	/**
	 * Changes the enabled state only when the model says touchDisabled was set; otherwise the
	 * button's current enabled state is left as is.
	 */
	public void addlistener() {
		if (button != null) {
			// 处理 touchDisabled 属性。
			if (model.hasTouchDisabled) {
				if (model.touchDisabled == true) {
					button.setEnabled(false);
				} else {
					button.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Values "1" to "5" select built-in typefaces; any other name is looked up in
	 * LUA_DeviceInfoService.TYPE_FACES, and an unknown name gives Typeface.DEFAULT.
	 */
	private static Typeface getFontNameType(String fontName) {
		if("1".equals(fontName)) {
			return Typeface.DEFAULT;
		}else if("2".equals(fontName)) {
			return Typeface.DEFAULT_BOLD;
		}else if("3".equals(fontName)) {
			return Typeface.MONOSPACE;
		}else if("4".equals(fontName)) {
			return Typeface.SANS_SERIF;
		}else if("5".equals(fontName)) {
			return Typeface.SERIF;
		}else {
			Typeface typeFace = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
			if(typeFace != null) {
				return typeFace;
			}else {
				return Typeface.DEFAULT;
			}
		}
	}

	@Override
	protected void applyBackground(View v) {
		super.applyBackground(v);

		// Only a String touchImage is loaded; the result arrives in the listener, which then
		// rebuilds the background itself.
		if(model.touchImage instanceof String){
			if(pageSandbox == null || pageSandbox.getAppSandbox() == null){
				System.err.println("ERROR: Sandbox is null");
			}
			else {
				pageSandbox.getAppSandbox().loadImage((String) model.touchImage, new DrawableLoadListener() {
					@Override
					public void onSucceed(RealtimeDrawable drawable) {
						// Scaling needs the laid-out size, so without a currentRect the image is
						// dropped and the default pressed overlay is used instead.
						if(currentRect!=null) {
							Drawable scaledDrawable = BitmapUtils.scaleImage(drawable, model.backgroundScale,
									(int) currentRect.width, (int) currentRect.height, scale);
							touchDrawable = scaledDrawable;
						}
						else
							touchDrawable = null;
						reloadBackground(innerView());
					}

					// A failed load leaves touchDrawable at whatever it held before.
					@Override
					public void onFailed() {

					}
				});
			}
		}
	}

	@Override
	protected void reloadBackground(View v) {
		// Layers are stacked bottom to top as color, gradient, image, border; a single layer is
		// used directly rather than wrapped in a LayerDrawable.
		List<Drawable> drawableList = new ArrayList<Drawable>(3);
		if (colorDrawable != null) {
			drawableList.add(colorDrawable);
		}
		if (gradientDrawable != null) {
			drawableList.add(gradientDrawable);
		}
		if (imageDrawable != null) {
			drawableList.add(imageDrawable);
		}
		if (borderDrawable != null) {
			drawableList.add(borderDrawable);
		}
		Drawable drawable = null;
		if (drawableList.size() == 1) {
			drawable = drawableList.get(0);
		} else {
			drawable = new LayerDrawable(drawableList.toArray(new Drawable[drawableList.size()]));
		}
		// NaN marks backgroundAlpha as unset, so alpha is only touched when a value was given.
		if (!Float.isNaN(model.backgroundAlpha)) {
			drawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
		}
		// The pressed background is the normal layer list plus one extra layer on top: a
		// 0x25000000 overlay, or the loaded touch image.
		if(this.model.showsTouch){
			if(touchDrawable==null){
				ColorDrawable dr = new ColorDrawable(0x25000000);
				if (!Float.isNaN(model.backgroundAlpha)) {
					dr.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
				}
				drawableList.add(dr);
			}else {
				if (!Float.isNaN(model.backgroundAlpha)) {

					touchDrawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
				}
				drawableList.add(touchDrawable);
			}

			LayerDrawable layerDrawable  = new LayerDrawable(drawableList.toArray(new Drawable[drawableList.size()]));

			// With showsTouchWhenHighlighted the button draws its own highlight, so only the
			// normal background is handed over.
			if(this.model.showsTouchWhenHighlighted){
				button.setShowsTouchWhenHighlighted(this.model.showsTouchWhenHighlighted);
				button.setBackgroundDrawable(drawable);
			}else {
				// The loaded touch image is passed on its own, while the default overlay is passed
				// stacked over the normal layers.
				if(touchDrawable!=null)
					button.setBackgroundDrawable(drawable, drawable, touchDrawable);
				else
					button.setBackgroundDrawable(drawable, drawable, layerDrawable);

			}

		}else {
			button.setBackgroundDrawable(drawable);
		}

	}
	
	/**
	 * Time in milliseconds of the last accepted click, used to drop repeated taps.
	 */
	long time = 0;
	
	/**
	 * Ignores clicks closer than getButtonDoubleClickTime to the last accepted one; with a 500 ms
	 * window, clicks at 1000 and 1300 run the handler once and time stays at 1000. The view
	 * context must be an Activity for the focus lookup.
	 */
	private void onButtonClick(View v) {
		if (System.currentTimeMillis() - time < pageSandbox.getButtonDoubleClickTime()) {
			return;
		}
		time = System.currentTimeMillis();
		View view = ((Activity)v.getContext()).getCurrentFocus();
	    // Hides the soft keyboard of whichever view holds focus before the handler runs.
	    if (view != null) {  
	        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        IBinder windowToken = view.getWindowToken();
	        if(null != windowToken){
	        	imm.hideSoftInputFromWindow(windowToken ,InputMethodManager.HIDE_NOT_ALWAYS);
	        }
	    }
		// A String handler is run as script via OSUtils.executeDirect; a LuaFunction is called
		// with this widget as its argument; anything else does nothing.
		if (model.getOnclick() instanceof String) {
			OSUtils.executeDirect((String) model.getOnclick(), pageSandbox);
		} else if (model.getOnclick() instanceof LuaFunction) {
			((LuaFunction) model.getOnclick()).executeWithoutReturnValue(this);
		}
	}

	public void onButtonTouchDown() {
		if (model.getOnmousedown() instanceof String) {
			OSUtils.executeDirect((String) model.getOnmousedown(), pageSandbox);

		} else if (model.getOnmousedown() instanceof LuaFunction) {
			((LuaFunction) model.getOnmousedown()).executeWithoutReturnValue(this);
		}

	}

	public void onButtonTouchUp() {
		if (model.getOnmouseup() instanceof String) {
			OSUtils.executeDirect((String) model.getOnmouseup(), pageSandbox);

		} else if (model.getOnmouseup() instanceof LuaFunction) {
			((LuaFunction) model.getOnmouseup()).executeWithoutReturnValue(this);
		}

	}

	@Override
	public View innerView() {
		return button;
	}

	@Override
	public void setOnclick(Object onclick) {
		// The previous click handler is released via OSUtils.unref before being replaced.
		OSUtils.unref(model.onclick);
		model.setOnclick(onclick);
	}

	@Override
	public Object getOnclick() {
		return model.getOnclick();
	}

	@Override
	public Object getLabel() {
		return model.getLabel();
	}

	public Object getOnmousedown() {
		return model.getOnmousedown();
	}

	public void setOnmousedown(Object onmousedown) {
		model.setOnmousedown(onmousedown);
	}

	public Object getOnmouseup() {
		return model.getOnmouseup();
	}

	public void setOnmouseup(Object onmouseup) {
		model.setOnmouseup(onmouseup);
	}

	@Override
	public void release() {

	}
	
	@Override
	protected void onReload() {
		// The NaN test is needed because NaN != NaN is true; when both sizes are NaN the block is
		// skipped, but going from NaN to 14 applies the new size.
		if (((!Float.isNaN(stableModel.fontSize)) || (!Float.isNaN(model.fontSize)))
				&& (stableModel.fontSize != model.fontSize)) {
			stableModel.fontSize = model.fontSize;
			float fontSize = calcFontSize(model.getFontSize()) * 0.90909094f;
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
		// Comparison is by reference, so an equal but distinct string is applied again; a null
		// font name leaves the current typeface, and unlike onCreateView there is no fallback to
		// the sandbox font.
		if (stableModel.fontName != model.fontName) {
			stableModel.fontName = model.fontName;
			if (model.getFontName() != null) {
				Typeface typeFace = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
				button.setTypeface(typeFace);
			}
		}
		if (stableModel.label != model.label) {
			stableModel.label = model.label;
			if (model.getLabel() != null) {
				button.setText(String.valueOf(model.getLabel()));
			} else {
				button.setText("");
			}
		}
		if (stableModel.color != model.color) {
			stableModel.color = model.color;
			if (model.getColor() != null) {
				button.setTextColor(ColorUtils.getColorFromObject(model.getColor(), 0));
			} else {
				button.setTextColor(Color.BLACK);
			}
		}
		if (stableModel.bold != model.bold) {
			stableModel.bold = model.bold;
			TextPaint paint = button.getPaint();
			if (model.isBold()) {
				paint.setFakeBoldText(true);
			} else {
				paint.setFakeBoldText(false);
			}
		}
		if (stableModel.align != model.align) {
			stableModel.align = model.align;
			if (model.getAlign() != null) {
				if (model.getAlign().equals("left")) {
					button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				} else if (model.getAlign().equals("center")) {
					button.setGravity(Gravity.CENTER);
				} else if (model.getAlign().equals("right")) {
					button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
			}
		}
		if (stableModel.underline != model.underline) {
			stableModel.underline = model.underline;
			TextPaint paint = button.getPaint();
			if (model.underline) {
				paint.setUnderlineText(true);
			} else {
				paint.setUnderlineText(false);
			}
		}
	}

	@Override
	public void setFontSize(float fontSize) {
		model.setFontSize(fontSize);
		reload();
	}

	/**
	 * A Float is used directly and any other value is parsed from its text, so Integer 14 becomes
	 * 14.0 and "abc" becomes NaN; a null argument is ignored without reloading.
	 */
	public void _LUA_setFontSize(Object fontSize){
		if (fontSize != null) {
			float size = Float.NaN;
			if (fontSize instanceof Float) {
				size = ((Number)fontSize).floatValue();
			} else {
				size = NumberUtils.toFloat(fontSize.toString(), Float.NaN);
			}
			model.setFontSize(size);
			reload();
		}
	}

	@Override
	public float getFontSize() {
		return model.getFontSize();
	}

	public String getFontName() {
		return model.getFontName();
	}

	public void setFontName(String fontName) {
		model.setFontName(fontName);
		reload();
	}
	
	@Override
	public void setLabel(Object label) {
		// ObjectUtils.equals is null-safe, so setting the same or a null-to-null label skips the
		// reload.
		if (!ObjectUtils.equals(model.getLabel(), label)) {
			model.setLabel(label);
			reload();
		}
	}

	@Override
	public void setColor(Object color) {
		if (!ObjectUtils.equals(model.getColor(), color)) {
			model.setColor(color);
			reload();
		}
	}

	@Override
	public Object getColor() {
		return model.getColor();
	}

	@Override
	public boolean getBold() {
		return model.isBold();
	}

	@Override
	public void setBold(boolean bold) {
		model.setBold(bold);
		reload();
	}

	@Override
	public boolean getUnderline() {
		return model.isUnderline();
	}

	@Override
	public void setUnderline(boolean underline) {
		model.setUnderline(underline);
		reload();
	}

	@Override
	public String getAlign() {
		return model.getAlign();
	}

	@Override
	public void setAlign(String align) {
		model.setAlign(align);
		reload();
	}
}
