/*
 * Models an editable text field and adds input settings to LabelModel's label attributes: password
 * masking, keyboard type, a length limit, a placeholder, and callbacks for focus, blur and done.
 * mergeFromModelData reads each setting from ModelData only when its key is present and maps the
 * keyboard string onto KeyboardType. The accessors then expose the result.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class TextFieldModel extends LabelModel {
	private static final long serialVersionUID = 1L;

	/**
	 * The keyboard variants for input. mergeFromModelData maps the strings number, emailaddress,
	 * phone, url and decimal onto every value except the default.
	 */
	public enum KeyboardType {
		KeyboardTypeDefault, KeyboardTypeNumber, KeyboardTypeEmailAddress, KeyboardTypeDecimal, KeyboardTypePhone, KeyboardTypeUrl
	};

	private String returnType;
	private Object onDoneClick;
	public boolean password = false;
	public String fontName;
	public KeyboardType keyboard = KeyboardType.KeyboardTypeDefault;
	private Object onfocus;
	private Object onblur;
	/**
	 * Stays zero until a maxLength key is merged.
	 */
	public int maxLength;
	public String placeholder;
	public Object placeholderColor;
	public boolean editable = true;
	public Object hideClearButton;

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public Object getOnDoneClick() {
		return onDoneClick;
	}

	public void setOnDoneClick(Object onDoneClick) {
		this.onDoneClick = onDoneClick;
	}

	public boolean isPassword() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	/**
	 * Overrides LabelModel's font accessors so they read and write this class's own fontName
	 * field.
	 */
	@Override
	public String getFontName() {
		return fontName;
	}

	@Override
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public KeyboardType getKeyboard() {
		return keyboard;
	}

	public void setKeyboard(KeyboardType keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public void mergeFromModelData(ModelData src) {
		super.mergeFromModelData(src);
		if (src.has("password")) {
			this.password = src.getBoolean("password");
		}
		if (src.has("onDoneClick")) {
			this.onDoneClick = src.getObject("onDoneClick");
		}
		if (src.has("returnType")) {
			this.returnType = src.getString("returnType");
		}
		if (src.has("fontName")) {
			this.fontName = src.getString("fontName");
		}
		if (src.has("keyboard")) {
			String kbs = src.getString("keyboard");
			// A null or unrecognized keyboard string such as "text" matches no branch. It leaves
			// keyboard as it was, which is KeyboardTypeDefault unless something set it earlier.
			if (kbs != null) {
				if (kbs.equals("number")) {
					this.keyboard = KeyboardType.KeyboardTypeNumber;
				} else if (kbs.equals("emailaddress")) {
					this.keyboard = KeyboardType.KeyboardTypeEmailAddress;
				} else if (kbs.equals("phone")) {
					this.keyboard = KeyboardType.KeyboardTypePhone;
				} else if (kbs.equals("url")) {
					this.keyboard = KeyboardType.KeyboardTypeUrl;
				} else if (kbs.equals("decimal")) {
					this.keyboard = KeyboardType.KeyboardTypeDecimal;
				}
			}
		}
		if (src.has("onfocus")) {
			this.onfocus = src.getObject("onfocus");
		}
		if (src.has("onblur")) {
			this.onblur = src.getObject("onblur");
		}
		if (src.has("maxLength")) {
			this.maxLength = src.getInteger("maxLength");
		}
		if (src.has("placeholder")) {
			this.placeholder = src.getString("placeholder");
		}
		if (src.has("placeholderColor")) {
			// Read as a String even though the field is typed Object.
			this.placeholderColor = src.getString("placeholderColor");
		}
		if (src.has("editable")) {
			// Passes true as the fallback, matching the field's initial value.
			this.editable = src.getBoolean("editable",true);
		}
		if (src.has("hideClearButton")) {
			this.hideClearButton = src.getObject("hideClearButton");
		}
	}

	public Object getOnfocus() {
		return onfocus;
	}

	public void setOnfocus(Object onfocus) {
		this.onfocus = onfocus;
	}

	public Object getOnblur() {
		return onblur;
	}

	public void setOnblur(Object onblur) {
		this.onblur = onblur;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public boolean getEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public Object getHideClearButton() {
		return hideClearButton;
	}

	public void setHideClearButton(Object hideClearButton) {
		this.hideClearButton = hideClearButton;
	}

	public Object getPlaceholderColor() {
		return placeholderColor;
	}

	public void setPlaceholderColor(Object placeholderColor) {
		this.placeholderColor = placeholderColor;
	}

}
