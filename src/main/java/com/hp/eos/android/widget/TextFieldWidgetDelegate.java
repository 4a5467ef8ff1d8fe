/*
 * Contract through which scripts drive a text field. It pairs getters and setters for alignment,
 * color, text, password, keyboard, max length, placeholder and font size. setFocus and clearFocus
 * are marked @UIThread.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextFieldModel;

public interface TextFieldWidgetDelegate extends Delegate {

    public abstract void setAlign(String align);

    public abstract String getAlign();

    public abstract void setColor(Object color);

    public abstract Object getColor();

    public abstract Object getText();

    public abstract void setText(Object text);

    @UIThread
    public abstract void setFocus();

    @UIThread
    public abstract void clearFocus();

    public abstract void setPassword(boolean isPassword);

    public abstract boolean getPassword();

    /**
     * TextFieldWidget takes names such as "number" or "url", and maps any other name to the
     * default keyboard.
     */
    public abstract void setKeyboard(Object keyboard);

    public abstract TextFieldModel.KeyboardType getKeyboard();

    public abstract void setMaxLength(Object maxLength);

    public abstract int getMaxLength();

    public abstract String getPlaceholder();

    public abstract void setPlaceholder(String placeholder);

    public abstract float getFontSize();

    public abstract void setFontSize(float fontSize);

    public abstract String getVerticalAlign();

    public abstract void setVerticalAlign(String verticalAlign);

    public abstract void setPlaceholderColor(Object placeholderColor);

}
