/*
 * Contract that script code uses to drive a text area: text and placeholder access, placeholder
 * color, and focus calls marked to run on the UI thread.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

public interface TextAreaWidgetDelegate extends Delegate {
	public void setText(Object text);

	public Object getText();

	@UIThread
	public void setFocus();

	@UIThread
	public void clearFocus();

	public void setPlaceholder(String text);

	public String getPlaceholder();

	public void setPlaceholderColor(Object text);
}
