/*
 * Wraps an Android EditText as a scriptable text widget that is driven by a TextAreaModel.
 * onCreateView builds the view from the model. Later script calls such as setText, setPlaceholder
 * and setPlaceholderColor write to the model and call reload. onReload then compares model fields
 * with stableModel and applies only what changed. A text watcher copies typed text back into
 * model.text, fires the onchange callback and trims input past maxLength. Focus and Enter key
 * listeners run the onfocus, onblur and done callbacks through OSUtils.executeDirect, and the
 * saved keyListener lets editing be switched off and back on.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextAreaModel;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("deprecation")
public class TextAreaWidget extends
        AbstractUIWidget<TextAreaModel> implements
        TextAreaWidgetDelegate {

    /**
     * Created in onCreateView and set to null in onDestroy.
     */
    private EditText editText;

    /**
     * Holds the EditText's own key listener, so onReload can restore editing after it was removed
     * by setting the listener to null.
     */
    private KeyListener keyListener;

    public TextAreaWidget(TextAreaModel model,
            PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        editText = new EditText(context);
        // 字体透明度
        int alpha = (int) (model.getAlpha() * 255);
        editText.getPaint().setAlpha(alpha);

        // A null model text leaves the field empty instead of showing the "null" that
        // String.valueOf would produce.
        if (model.getText() != null) {
            editText.setText(String.valueOf(model.getText()));
        }

        // 去掉EditText默认背景
        editText.setBackgroundDrawable(null);

        // 内边距
        reloadPadding();

        // placeholder 提示文字
        editText.setHint(model.getPlaceholder());

        editText.setIncludeFontPadding(false);

        // 字体大小按px设置，并缩放为0.9091倍
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFontSize(model.getFontSize()) * 0.90909094F);

        editText.setGravity(Gravity.LEFT);

        // Captured before it may be cleared below, so a widget created read-only can later be made
        // editable in onReload.
        keyListener = editText.getKeyListener();
        if (!model.getEditable()) {
            // 这个属性用来设置EditText不可编辑
            editText.setKeyListener(null);
        } else {
            // The done callback is only wired when the field is editable.
            applyDoneClick(model.getOnDoneClick());
        }

        String fontName = model.getFontName();

        // Falls back to the page-wide font when the model names none; if both are empty the
        // default typeface stays.
        if (StringUtils.isEmpty(fontName)) {
            fontName = pageSandbox.getFontName();
        }

        if (!StringUtils.isEmpty(fontName)) {
            editText.getPaint().setTypeface(
                    Typeface.create(getFontNameType(fontName),
                            Typeface.NORMAL));
        }

        // 键盘类型
        if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeNumber) {

            // 纯数字
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeDecimal) {

            // 小数
            editText.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeEmailAddress) {

            // EmailAddress,邮箱地址
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    | InputType.TYPE_CLASS_TEXT);

        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypePhone) {

            // 电话号码
            editText.setInputType(InputType.TYPE_CLASS_PHONE);

        } else if (model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeUrl) {

            // Url
            editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_VARIATION_URI
                    | InputType.TYPE_CLASS_TEXT);

        }

        // 文本颜色
        int colorInt = ColorUtils.getColorFromObject(model.getColor(), Color.BLACK);
        editText.setTextColor(colorInt);

        // 滑动条
        editText.setVerticalScrollBarEnabled(false);

        // Keeps model.text in step with what the user types and enforces maxLength.
        editText.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // Both strings are read before model.text is overwritten, so modelText still holds
                // the previous value and the check below fires onchange only on a real difference.
                // String.valueOf turns a null model text into "null".
                String nativeViewText = editText.getText().toString();
                String modelText = String.valueOf(model.getText());
                // A SpannableStringBuilder is stored as a String snapshot; any other Editable is
                // stored as the live object.
                if (editText.getText() instanceof SpannableStringBuilder) {
                    model.text = editText.getText().toString();
                } else {
                    model.text = editText.getText();
                }

                // 文本改变时，执行onchange回调
                if (model.onchange != null && !nativeViewText.equals(modelText)) {
                    OSUtils.executeDirect(model.onchange, pageSandbox, TextAreaWidget.this);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 检查maxLength的值是否有意义
                if (model.getMaxLength() > 0) {
                    selectionStart = editText.getSelectionStart();
                    selectionEnd = editText.getSelectionEnd();
                    // Text longer than maxLength is cut to its first maxLength characters; for
                    // example maxLength 10 and a paste giving 14 characters deletes indexes 10 to
                    // 13.
                    if (s.length() > model.getMaxLength()) {
                        s.delete(model.getMaxLength(), s.length());
                        // setText runs this watcher again, which now finds the length within the
                        // limit. setText also resets the selection, so the cursor is moved to the
                        // end afterwards.
                        editText.setText(s);
                        CharSequence text = editText.getText();
                        if (text instanceof Spannable) {
                            Spannable spanText = (Spannable) text;
                            Selection
                                    .setSelection(spanText, text.length());
                        }
                    }
                }
            }
        });

        /**
         * 焦点改变监听器
         */
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	// The cursor is shown only while the field has focus. The callbacks are read from
            	// the model at each change, so _LUA_setOnfocus and _LUA_setOnblur take effect
            	// without a reload.
            	if (hasFocus) {
                    editText.setCursorVisible(true);
                    Object onfocus = model.getOnfocus();
                    if (onfocus != null) {
                        OSUtils.executeDirect(onfocus, pageSandbox,
                        		TextAreaWidget.this);
                    }

                } else {
                    editText.setCursorVisible(false);
                    Object onblur = model.getOnblur();
                    if (onblur != null) {
                        OSUtils.executeDirect(onblur, pageSandbox,
                        		TextAreaWidget.this);
                    }
                }
            }
        });

        // The hint color is set only when one is given; otherwise the EditText's default hint
        // color remains.
        if (model.getPlaceholderColor() != null) {
            editText.setHintTextColor(ColorUtils.getColorFromObject(model.getPlaceholderColor(), 1.0F, Color.GRAY));
        }
    }

    /**
     * Stores the callback in the model so later reloads re-apply it, and attaches it to the view
     * now.
     */
    @UIThread
    public void _LUA_setOnDoneClick(Object function){
    	model.setOnDoneClick(function);
    	applyDoneClick(function);
    }
    
    public void applyDoneClick(final Object onDoneClick) {
        // Does nothing when the callback is null or the view is not created yet; onCreateView and
        // onReload attach it later from the model.
        if (onDoneClick != null && innerView() != null) {
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Fires only on the release of Enter, so each press runs the callback once.
                    // Returning false lets the EditText still handle the key, for example to
                    // insert a newline.
                    if (KeyEvent.KEYCODE_ENTER == keyCode
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        OSUtils.executeDirect(onDoneClick, pageSandbox, TextAreaWidget.this);
                    }
                    return false;
                }
            });
        }
    }
    
    /**
     * Only stored in the model; the focus listener reads it on the next focus loss.
     */
    public void _LUA_setOnblur(Object obj)
    {
    	model.setOnblur(obj);
    }
    
    public void _LUA_setOnfocus(Object obj)
    {
    	model.setOnfocus(obj);
    }

    @Override
    public View innerView() {
        return editText;
    }

    /**
     * Padding is resolved against the container size in reference units, then converted to pixels.
     * Top and bottom use the container height and left and right use its width, so each side is
     * measured on its own axis.
     */
    private void reloadPadding() {
        ScreenScale scale = pageSandbox.getAppSandbox().scale;

        // Until a layout rect is known no padding is applied; onReload calls this again when
        // padding fields change.
        if (currentRect != null) {
            final ESize containerSize = scale.getRefSize(currentRect.getSize());

            // 按容器尺寸换算内边距，再转化为实际px
            final int paddingTop = scale.getActualLength(model.paddingTop.getValue(containerSize.height, 0));

            final int paddingRight = scale
                    .getActualLength(model.paddingRight
                            .getValue(containerSize.width, 0));

            final int paddingBottom = scale
                    .getActualLength(model.paddingBottom
                            .getValue(containerSize.height, 0));

            final int paddingLeft = scale.getActualLength(model.paddingLeft
                    .getValue(containerSize.width, 0));

            editText.setPadding(paddingLeft, paddingTop, paddingRight,
                    paddingBottom);
        }

    }

    @Override
    public void setData(Object data) {
        // Only String data is applied and other types are ignored. Setting the view's text goes
        // through the text watcher, which updates model.text.
        if (data instanceof String) {
            editText.setText(data.toString());
        }
    }

    @Override
    public Object getText() {
        return model.getText();
    }

    @Override
    protected void onReload() {
        if (!model.getEditable()) {
            // The listener is saved only when non-null, so repeated reloads while read-only don't
            // overwrite the saved one with null.
            if (editText.getKeyListener() != null) {
                keyListener = editText.getKeyListener();
            }
            // 这个属性用来设置EditText不可编辑
            editText.setKeyListener(null);
        } else {
            if (editText.getKeyListener() == null && keyListener != null) {
                editText.setKeyListener(keyListener);
            }
            applyDoneClick(model.getOnDoneClick());
        }

        // This is a reference comparison. The view is rewritten only when the content really
        // differs, which avoids resetting the cursor and re-firing the watcher. A null text clears
        // the field.
        if (stableModel.text != model.text) {
            if(model.text!=null){
            	if(!model.text.toString().equals(editText.getText().toString())){
            		editText.setText(model.text.toString());
                }
            }else{
            	editText.setText("");
            }
            stableModel.text = model.text;
        }

        if (stableModel.placeholder != model.placeholder) {
            stableModel.placeholder = model.placeholder;
            editText.setHint(model.getPlaceholder());
        }

        if (stableModel.placeholderColor != model.placeholderColor) {
            stableModel.placeholderColor = model.placeholderColor;
            if(model.getPlaceholderColor() != null){
                editText.setHintTextColor(ColorUtils.getColorFromObject(model.getPlaceholderColor(), 1.0F, Color.GRAY));
            }
        }

        // All four sides are checked first so that padding is reapplied once.
        boolean changePadding = false;
        if (stableModel.paddingTop != model.paddingTop) {
            changePadding = true;
        }
        if (stableModel.paddingBottom != model.paddingBottom) {
            changePadding = true;
        }
        if (stableModel.paddingLeft != model.paddingLeft) {
            changePadding = true;
        }
        if (stableModel.paddingRight != model.paddingRight) {
            changePadding = true;
        }

        if (stableModel.fontName != model.fontName) {
            stableModel.fontName = model.fontName;
            // A null font name resets to the default typeface; unlike onCreateView, there is no
            // fallback to the page font here.
            if (model.getFontName() != null) {
                Typeface tf = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
                editText.setTypeface(tf);
            } else {
                editText.setTypeface(null);
            }
        }
        if (changePadding) {
            reloadPadding();
        }
    }

    /**
     * Codes "1" to "5" map to built-in typefaces, for example "3" gives MONOSPACE. Any other name
     * is looked up in LUA_DeviceInfoService.TYPE_FACES and falls back to Typeface.DEFAULT when
     * absent.
     */
    private static Typeface getFontNameType(String fontName) {
        if("1".equals(fontName)){
            return Typeface.DEFAULT;
        } else if("2".equals(fontName)) {
            return Typeface.DEFAULT_BOLD;
        }else if("3".equals(fontName)) {
            return Typeface.MONOSPACE;
        }else if("4".equals(fontName)) {
            return Typeface.SANS_SERIF;
        }else if("5".equals(fontName)) {
            return Typeface.SERIF;
        } else {
            Typeface ret = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
            if (ret != null) {
                return ret;
            }
        }

        return Typeface.DEFAULT;
    }

    @Override
    public void setText(Object text) {
        // Goes through the model and reload, so onReload's text comparison updates the view.
        model.setText(text);
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        editText = null;
    }

    @Override
    public void setFocus() {
        // The soft keyboard is requested only if the view actually took focus.
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().
            		getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void clearFocus() {
        editText.clearFocus();
        editText.clearFocus();
        // Hides the keyboard using the current activity's window token and sets that window to
        // keep soft input hidden. Losing focus also runs onblur through the focus listener.
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(CAPManager.getCurrentActivity().getWindow().getDecorView().getWindowToken(), 0);
        CAPManager.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void setPlaceholder(String placeholder) {
        model.setPlaceholder(placeholder);
        reload();
    }

    @Override
    public String getPlaceholder() {
        return model.getPlaceholder();
    }

    @Override
    public void setPlaceholderColor(Object placeholderColor) {
        model.setPlaceholderColor(placeholderColor);
        reload();
    }

    @Override
    public void release() {

    }

    @Override
    public void onRemove() {
        // Focus is dropped on removal so the keyboard hides and onblur runs.
        super.onRemove();
        clearFocus();
    }
}
