/*
 * Shows a LabelModel's text in an EOSTextView. onCreateView builds the view and applies every
 * property through the apply helpers. The setters write the model and call reload. onReload copies
 * each changed field into stableModel before reapplying just that part, so stableModel always
 * holds the values last put on the view. applyFrame recomputes padding on every frame change,
 * because padding is resolved against the frame's size.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.LabelModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.view.EOSTextView;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Read-only text driven by a LabelModel. Like the other text widgets, onReload compares model with
 * stableModel and applies only the values that changed.
 */
public class LabelWidget extends AbstractUIWidget<LabelModel> {

	private EOSTextView textView;

	public LabelWidget(LabelModel model, PageSandbox sandbox) {
		super(model, sandbox);
	}

	@Override
	public View innerView() {
		return textView;
	}

	@Override
	protected void onCreateView(Context context) {
		textView = new EOSTextView(context);
		// Dropping the font padding makes the text box match the font's ascent and descent. Colour
		// 0 leaves the background fully transparent.
		textView.setIncludeFontPadding(false);
		textView.setBackgroundColor(0);

		String fontName = model.getFontName();
		// The page font is used when the model names none.
		if (StringUtils.isEmpty(fontName)) {
			fontName = pageSandbox.getFontName();
		}
		// With no font name at all, the TextView keeps its default typeface.
		if (!StringUtils.isEmpty(fontName)) {
			textView.setTypeface(Typeface.create(getFontNameType(fontName), Typeface.NORMAL));
		}

		applyText();
		applyFontSize();
		applyColor();
		applyLines();
		// Fake bold emboldens glyphs when drawing, so it works with any typeface, including
		// registered custom faces.
		textView.getPaint().setFakeBoldText(model.isBold());
		textView.setGravity(calcGravity(model.getAlign(), model.getVerticalAlign()));
	}

	@Override
	protected void onReload() {
		LabelModel stable = (LabelModel) stableModel;
		// These checks use != on fields, so object values are compared by identity: an equal but
		// distinct object still counts as changed and is reapplied.
		if (stable.text != model.text || stable.html != model.html) {
			stable.text = model.text;
			stable.html = model.html;
			applyText();
		}
		// NaN != NaN is always true, so without the second test an unset (NaN) size would be
		// reapplied on every reload.
		if (stable.fontSize != model.fontSize && !(Float.isNaN(stable.fontSize) && Float.isNaN(model.fontSize))) {
			stable.fontSize = model.fontSize;
			applyFontSize();
		}
		// A name changed to null leaves the current typeface as it is. In onCreateView, by
		// contrast, a missing name falls back to the page font.
		if (stable.fontName != model.fontName) {
			stable.fontName = model.fontName;
			if (model.getFontName() != null) {
				textView.setTypeface(Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL));
			}
		}
		if (stable.color != model.color) {
			stable.color = model.color;
			applyColor();
		}
		if (stable.bold != model.bold) {
			stable.bold = model.bold;
			textView.getPaint().setFakeBoldText(model.isBold());
			// setFakeBoldText changes the Paint directly, which the view does not notice, so
			// invalidate forces the redraw.
			textView.invalidate();
		}
		if (stable.align != model.align || stable.verticalAlign != model.verticalAlign) {
			stable.align = model.align;
			stable.verticalAlign = model.verticalAlign;
			textView.setGravity(calcGravity(model.getAlign(), model.getVerticalAlign()));
		}
		if (stable.wrap != model.wrap || stable.maxLines != model.maxLines || stable.lineSpace != model.lineSpace) {
			stable.wrap = model.wrap;
			stable.maxLines = model.maxLines;
			stable.lineSpace = model.lineSpace;
			applyLines();
		}
	}

	private void applyText() {
		Object text = model.getText();
		// A null text becomes empty, and other objects go through String.valueOf; for example, the
		// Double 3.5 becomes "3.5".
		String value = text == null ? "" : String.valueOf(text);
		if (model.getHtml()) {
			// In html mode the value is parsed as markup into styled text.
			textView.setText(Html.fromHtml(value));
		} else {
			textView.setText(value);
		}
	}

	/**
	 * Scaled like the text field's font, to 100/110 of the calculated size.
	 */
	private void applyFontSize() {
		float fontSize = calcFontSize(model.getFontSize());
		// Example: a calculated size of 22 is set as 22 * 100/110 = 20 pixels.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * (100f / 110f));
	}

	private void applyColor() {
		if (model.getColor() != null) {
			textView.setTextColor(ColorUtils.getColorFromObject(model.getColor(), 1.0f, Color.BLACK));
		} else {
			// A null colour gives black.
			textView.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Without wrap the text stays on one line and ends in an ellipsis; with it, maxLines (if above
	 * 0) limits the lines. lineSpace is extra space between lines in reference units.
	 */
	private void applyLines() {
		if (model.isWrap()) {
			textView.setSingleLine(false);
			// A maxLines of 0 or below means no line limit.
			textView.setMaxLines(model.getMaxLines() > 0 ? model.getMaxLines() : Integer.MAX_VALUE);
		} else {
			textView.setSingleLine(true);
		}
		textView.setEllipsize(TextUtils.TruncateAt.END);
		// NaN means no line spacing is set here, and any spacing applied earlier stays. Otherwise
		// the value is converted to pixels and added to each line with a multiplier of 1.
		if (!Float.isNaN(model.getLineSpace())) {
			textView.setLineSpacing(scale.getActualLength(model.getLineSpace()), 1.0f);
		}
	}

	@Override
	public void applyFrame(View view, ERect rect) {
		super.applyFrame(view, rect);
		// Padding is resolved against the frame's size, so it has to follow every frame change.
		reloadPadding();
	}

	private void reloadPadding() {
		// currentRect is null before the first frame, so the padding waits until applyFrame runs.
		if (currentRect == null) {
			return;
		}
		ESize refSize = scale.getRefSize(currentRect.getSize());
		// Top and bottom are resolved against the reference height, and left and right against the
		// reference width. scale then converts each value to pixels.
		int top = scale.getActualLength(model.paddingTop.getValue(refSize.height, 0.0f));
		int right = scale.getActualLength(model.paddingRight.getValue(refSize.width, 0.0f));
		int bottom = scale.getActualLength(model.paddingBottom.getValue(refSize.height, 0.0f));
		int left = scale.getActualLength(model.paddingLeft.getValue(refSize.width, 0.0f));
		textView.setPadding(left, top, right, bottom);
	}

	/**
	 * Horizontal: "left" (default), "center", "right". Vertical: "top", "middle" (default),
	 * "bottom".
	 */
	protected int calcGravity(String align, String verticalAlign) {
		// Example: align "right" with verticalAlign null gives RIGHT | CENTER_VERTICAL. Unknown
		// strings fall back to left and middle.
		int gravity = Gravity.LEFT;
		if ("center".equals(align)) {
			gravity = Gravity.CENTER_HORIZONTAL;
		} else if ("right".equals(align)) {
			gravity = Gravity.RIGHT;
		}
		if ("top".equals(verticalAlign)) {
			gravity |= Gravity.TOP;
		} else if ("bottom".equals(verticalAlign)) {
			gravity |= Gravity.BOTTOM;
		} else {
			gravity |= Gravity.CENTER_VERTICAL;
		}
		return gravity;
	}

	/**
	 * Codes "1" to "5" pick the built-in typefaces; any other name is looked up among the faces
	 * registered with the device info service, and an unknown name gives the default face.
	 */
	private static Typeface getFontNameType(String fontName) {
		if ("1".equals(fontName)) {
			return Typeface.DEFAULT;
		} else if ("2".equals(fontName)) {
			return Typeface.DEFAULT_BOLD;
		} else if ("3".equals(fontName)) {
			return Typeface.MONOSPACE;
		} else if ("4".equals(fontName)) {
			return Typeface.SANS_SERIF;
		} else if ("5".equals(fontName)) {
			return Typeface.SERIF;
		}
		Typeface typeFace = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
		return typeFace != null ? typeFace : Typeface.DEFAULT;
	}

	/**
	 * A bound string or number becomes the text.
	 */
	@Override
	public void setData(Object data) {
		// Any other type, null included, leaves the text unchanged.
		if (data instanceof String || data instanceof Number) {
			model.setText(data);
		}
	}

	public Object getText() {
		return model.getText();
	}

	public void setText(Object text) {
		// ObjectUtils.equals handles null. Setting "5" twice reloads only once, but the Integer 5
		// and the string "5" count as different.
		if (!ObjectUtils.equals(model.getText(), text)) {
			model.setText(text);
			reload();
		}
	}

	public float getFontSize() {
		return model.getFontSize();
	}

	public void setFontSize(float fontSize) {
		// This setter always calls reload, and onReload then reapplies only if the size actually
		// differs from stableModel.
		model.setFontSize(fontSize);
		reload();
	}

	public String getFontName() {
		return model.getFontName();
	}

	public void setFontName(String fontName) {
		model.setFontName(fontName);
		reload();
	}

	public Object getColor() {
		return model.getColor();
	}

	public void setColor(Object color) {
		if (!ObjectUtils.equals(model.getColor(), color)) {
			model.setColor(color);
			reload();
		}
	}

	public boolean getBold() {
		return model.isBold();
	}

	public void setBold(boolean bold) {
		model.setBold(bold);
		reload();
	}

	public String getAlign() {
		return model.getAlign();
	}

	public void setAlign(String align) {
		model.setAlign(align);
		reload();
	}

	@Override
	public void release() {
	}
}
