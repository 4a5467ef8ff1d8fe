/*
 * Shows a single-line Android EditText with a clear button in a RelativeLayout and keeps both in
 * step with a TextFieldModel. onCreateView builds the views once from the model. Each setter
 * writes to the model and calls reload, and onReload compares model fields with stableModel using
 * != so it applies only changed values to the EditText. Typed text flows the other way: a
 * TextWatcher writes it into the model, toggles the clear button and calls onchange, and the focus
 * listener calls onfocus or onblur. applyFrame places the view, sizes the clear button from the
 * text size and recomputes padding.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.model.TextFieldModel.KeyboardType;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.StateButton;
import com.hp.eos.luajava.LuaFunction;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TextFieldWidget extends AbstractUIWidget<TextFieldModel> implements TextFieldWidgetDelegate {


    /**
     * Root view returned by innerView; it holds editText on the left and del_button aligned to the
     * right.
     */
    private RelativeLayout container;
    private EditText editText;

    /**
     * Clear icon inside del_button; applyFrame sets its width and height to the text size in
     * pixels.
     */
    private StateButton del;
    /**
     * Last text for which onchange ran. It starts null, so the first text change always fires
     * onchange.
     */
    String oldText;
    /**
     * Wrapper for the clear icon. Its id lets the editText layout rule LEFT_OF refer to it. It is
     * visible only when the text is non-empty, the field has focus and hideClearButton is not
     * true.
     */
    LinearLayout del_button;

    @Override
    public View innerView() {
        return this.container;
    }

    public TextFieldWidget(TextFieldModel model, PageSandbox sandbox) {
        super(model, sandbox);
    }

    @Override
    public void release() {}

    @UIThread
    public void _LUA_setReturnType(String returnType) {
        // Only "search" changes the IME action; any other value leaves the current action in
        // place.
        model.setReturnType(returnType);
        if ("search".equals(returnType)) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
    }


    @UIThread
    public void _LUA_setOnDoneClick(final Object onDoneClick) {
        // Stored for later reloads and also attached now, so the new handler works before the next
        // reload.
        model.setOnDoneClick(onDoneClick);
        applyDoneClick(onDoneClick);
    }

    public void _LUA_setOnblur(final Object onblur) {
        // Only stored; the focus listener reads the model on each focus change, so the new handler
        // applies at the next blur.
        model.setOnblur(onblur);



    }

    public void _LUA_setOnfocus(final Object onfocus) {
        // Only stored; it is picked up at the next focus gain.
        model.setOnfocus(onfocus);


    }


    /**
     * Shared by onCreateView, onReload and _LUA_setEditable to re-apply the search action and
     * install the done handler.
     */
    public void applyDoneClick(final Object onDoneClick) {
        if ("search".equals(model.getReturnType())) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        // A null handler installs nothing and leaves any earlier key listener in place.
        if(onDoneClick!=null && this.innerView()!=null) {
            editText.setOnKeyListener(
                    new View.OnKeyListener() {

                        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                            // Runs the handler only for key code 66 with action 1; every other key
                            // event passes through with no call.
                            if (66 == keyCode && keyEvent.getAction() == 1) {
                                OSUtils.executeDirect(onDoneClick, TextFieldWidget.this.pageSandbox, TextFieldWidget.this);
                            }
                            // Returning false lets the EditText still handle the key itself.
                            return false;
                        }
                    }
            );
        }
    }

    @Override
    protected void onReload() {
        if (!model.getEditable()) {
            // A null key listener blocks typing; the editable branch restores it through the input
            // type, as _LUA_setEditable does.
            editText.setKeyListener(null);
        } else {
            if (editText.getKeyListener() == null) {
                editText.setInputType(this.getInputType());
            }
            applyDoneClick(model.getOnDoneClick());
        }
        // Focusability follows the editable flag on every reload, not only when it changes.
        editText.setFocusable(model.getEditable());
        editText.setFocusableInTouchMode(model.getEditable());

        // Any one of the four sides differing triggers a single reloadPadding that recomputes all
        // four.
        boolean rePadding = false;
        if (stableModel.paddingTop != model.paddingTop) {
            rePadding = true;
        }

        if (stableModel.paddingBottom != model.paddingBottom) {
            rePadding = true;
        }

        if (stableModel.paddingLeft != model.paddingLeft) {
            rePadding = true;
        }

        if (stableModel.paddingRight != model.paddingRight) {
            rePadding = true;
        }

        if (rePadding) {
            reloadPadding();
        }

        // Both values feed one gravity, so a change to either re-applies the combined value.
        if (stableModel.align != model.align ||  stableModel.verticalAlign != model.verticalAlign) {
            stableModel.align = model.align;
            stableModel.verticalAlign = model.verticalAlign;
            editText.setGravity(calcGravity(model.getAlign(), model.getVerticalAlign()));
        }

        if (stableModel.color != model.color) {
            stableModel.color = model.color;
            // A null color resets the text to black.
            if (model.getColor() != null) {
                int color = ColorUtils.getColorFromObject(model.getColor(), 1.0f, Color.BLACK);
                editText.setTextColor(color);
            } else {
                editText.setTextColor(Color.BLACK);
            }
        }

        if (stableModel.placeholderColor != model.placeholderColor) {
            stableModel.placeholderColor = model.placeholderColor;
            // A null placeholder color leaves the current hint color unchanged, unlike the text
            // color branch above.
            if (model.getPlaceholderColor() != null) {
                int color = 0xFF888888;
                color = ColorUtils.getColorFromObject(model.getPlaceholderColor(), 1.0f, color);
                editText.setHintTextColor(color);
            }
        }

        // Also a reference comparison; text equal to what the field shows (as typed) is not set
        // again, which keeps the cursor where it is.
        if (stableModel.text != model.text
                && !String.valueOf(model.getText()).equals(editText.getText().toString())) {
            // A null text empties the field.
            if (model.getText() != null) {
                editText.setText(String.valueOf(model.getText()));
            }else {
                editText.setText("");
            }
            stableModel.text = model.text;
            Editable et = editText.getText();

            int len = et.length();
            // The cursor moves to the end only when the text has more than one character.
            if(len>1) {
                editText.setSelection(len);
            }
        }

        // Both values feed getInputType, so a change to either recomputes the whole input type.
        if (stableModel.password != model.password ||
                stableModel.keyboard != model.keyboard
                ) {
            stableModel.password = model.password;
            stableModel.keyboard = model.keyboard;

            editText.setInputType(this.getInputType());
        }

        if (stableModel.placeholder != model.placeholder) {
            stableModel.placeholder = model.placeholder;
            editText.setHint(model.getPlaceholder());
        }

        if (stableModel.fontName != model.fontName) {
            stableModel.fontName = model.fontName;
            // A null font name sets a null typeface here; unlike onCreateView, there is no
            // fallback to the sandbox font.
            if(model.getFontName()!=null){
                Typeface typeFace = Typeface.create(getFontNameType(model.getFontName()),Typeface.NORMAL);
                editText.setTypeface(typeFace);
            }else{
                editText.setTypeface(null);
            }
        }


        if (stableModel.fontSize != model.fontSize) {
            stableModel.fontSize = model.fontSize;

            float fontSize = calcFontSize(model.getFontSize());
            // scale the font down to 100/110 of the calculated size
            fontSize = fontSize * (100f / 110f);
            // Example: a calculated size of 22 px becomes 22 × 100 / 110 = 20 px.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }



    }

    /**
     * Maps "1" to "5" to the built-in typefaces. Any other name is looked up in
     * LUA_DeviceInfoService.TYPE_FACES, and DEFAULT is used when it is absent, so the result is
     * never null.
     */
    private static Typeface getFontNameType(String fontName){
        if("1".equals(fontName)){
            return Typeface.DEFAULT;
        }else if("2".equals(fontName)) {
            return Typeface.DEFAULT_BOLD;
        }else if("3".equals(fontName)) {
            return Typeface.MONOSPACE;
        }else if("4".equals(fontName)) {
            return Typeface.SANS_SERIF;
        }else if("5".equals(fontName)) {
            return Typeface.SERIF;
        }


        Typeface temp = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
        if (temp != null) {
            return temp;
        } else {
            return Typeface.DEFAULT;
        }
    }



    @Override
    public void setAlign(String align) {

        model.setAlign(align);
        // onReload applies the new gravity because model.align now differs from stableModel.align.
        reload();
    }

    protected int calcGravity(String align, String verticalAlign) {
        // Example: ("center", null) gives CENTER_HORIZONTAL | CENTER_VERTICAL.
        return  calcHorzentalGravity(align) | calcVerticalGravity(verticalAlign);
    }

    protected int calcHorzentalGravity(String align) {
        // A null or unrecognised value gives LEFT.
        int gravity = Gravity.LEFT;
        if (align == null) {
            return gravity;
        }

        if (align.equals("left")) {
            gravity = Gravity.LEFT;
        } else if (align.equals("center")) {
            gravity = Gravity.CENTER_HORIZONTAL;
        } else if (align.equals("right")) {
            gravity = Gravity.RIGHT;
        }
        return gravity;
    }

    protected int calcVerticalGravity(String align) {
        // A null or unrecognised value gives CENTER_VERTICAL.
        int gravity = Gravity.CENTER_VERTICAL;
        if (align == null) {
            return gravity;
        }

        if (align.equals("top")) {
            gravity = Gravity.TOP;
        } else if (align.equals("middle")) {
            gravity = Gravity.CENTER_VERTICAL;
        } else if (align.equals("bottom")) {
            gravity = Gravity.BOTTOM;
        }
        return gravity;
    }

    @Override
    public void setVerticalAlign(String verticalAlign) {
        model.setVerticalAlign(verticalAlign);
        reload();
    }

    @Override
    public void setPlaceholderColor(Object placeholderColor) {
        model.setPlaceholderColor(placeholderColor);
        reload();
    }

    @Override
    public String getAlign() {
        return model.getAlign();
    }

    /**
     * Password takes precedence over the keyboard type, so a password field with a number keyboard
     * still gets a text password type. The default keyboard gives plain text.
     */
    private int getInputType() {
        int type = InputType.TYPE_CLASS_TEXT;
        if (model.isPassword()) {
            type = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
        } else if (model.getKeyboard() == KeyboardType.KeyboardTypeNumber) {
            type = InputType.TYPE_CLASS_NUMBER;
        } else if (model.getKeyboard() == KeyboardType.KeyboardTypeDecimal) {
            type = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
        } else if (model.getKeyboard() == KeyboardType.KeyboardTypeEmailAddress) {
            type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
        } else if (model.getKeyboard() == KeyboardType.KeyboardTypePhone) {
            type = InputType.TYPE_CLASS_PHONE;
        } else if (model.getKeyboard() == KeyboardType.KeyboardTypeUrl) {
            type = InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
        }
        return type;
    }

    @Override
    protected void onCreateView(Context context) {
        // Runs once per widget; later changes arrive through onReload.
        this.container = new RelativeLayout(context);
        // del_button is built before editText because editText's layout rule refers to
        // del_button's id.
        del_button = new LinearLayout(context);
        del_button.setGravity(Gravity.CENTER);

        del = new StateButton(context);
        int pad = OSUtils.dip2pix(10);
        del_button.setPadding(pad,0,pad,0);
        del_button.addView(del);

        // Must match the id used by the LEFT_OF rule further down.
        del_button.setId(80080);

        Drawable d1 = context.getResources().getDrawable(R.drawable.button_del);
        int alpha = 100;
        // ld2 layers a translucent near-black color (alpha 100 of 255) over the icon. The icon is
        // passed as the first two drawables and ld2 as the third.
        LayerDrawable ld2 = new LayerDrawable(new Drawable[]{d1, new ColorDrawable(Color.argb(alpha, 5, 5, 5))});

        del.setBackgroundDrawable(d1, d1, ld2);

        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                // Emptying the text runs the watcher, which stores the empty text in the model and
                // hides del_button.
                editText.setText("");

            }
        };


        del_button.setVisibility(View.GONE);
        del_button.setOnClickListener(onClick);
        // Both the wrapper and the icon get the listener, so a tap on the wrapper's padding also
        // clears the text.
        del.setOnClickListener(onClick);

        this.editText = new EditText(context);
        this.editText.setFocusable(true);
        this.editText.setIncludeFontPadding(false);
        this.editText.setBackgroundDrawable(null);

        // Enforces the TextView to be single line, other wise TextView will break into multiple lines when the line is full.
        this.editText.setSingleLine();
        editText.setHint(model.getPlaceholder());

        if (!model.getEditable()) {
            editText.setKeyListener(null);
        } else {
            applyDoneClick(model.getOnDoneClick());
        }

        editText.setFocusable(model.getEditable());
        editText.setFocusableInTouchMode(model.getEditable());
        editText.setInputType(this.getInputType());

        if (model.getText() != null) {
            editText.setText(String.valueOf(model.getText()));
        }

        // An empty model font falls back to the page sandbox's font. If both are empty, the
        // EditText keeps its own typeface.
        String font = this.model.getFontName();
        if (StringUtils.isEmpty(font)) {
            font = this.pageSandbox.getFontName();
        }

        if (!StringUtils.isEmpty(font)) {
            editText.getPaint().setTypeface(Typeface.create(getFontNameType(font), Typeface.NORMAL));
        }
        float fontSize = calcFontSize(model.getFontSize());
        // Uses the same 100/110 scaling as onReload, so sizes match before and after a reload.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * (100f / 110f));

        //Listeners
        editText.addTextChangedListener(new TextWatcher() {
            // Set in beforeTextChanged; afterTextChanged compares its length with maxLength.
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {

                final String tx = editText.getText().toString();
                // A SpannableStringBuilder is stored as a String, and any other text type is
                // stored as it is.
                if(editText.getText() instanceof SpannableStringBuilder) {
                    model.setText(editText.getText().toString());
                }else{
                    model.setText(editText.getText());
                }


                if (editText.getText().toString().length() > 0) {
                    if (editText.hasFocus() && !getBoolean(model.hideClearButton)) {
                        del_button.setVisibility(View.VISIBLE);
                    }
                } else {
                    del_button.setVisibility(View.GONE);
                }

                // onchange is skipped when the text equals the last reported text, so re-setting
                // identical content does not call it again.
                if (model.onchange != null && !tx.equals(oldText)) {
                    oldText = tx;
                    OSUtils.executeDirect(model.onchange, TextFieldWidget.this.pageSandbox, TextFieldWidget.this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int maxLength = TextFieldWidget.this.model.getMaxLength();
                // A maxLength of zero or less means no limit.
                if(maxLength>0) {
                    selectionStart = editText.getSelectionStart();
                    selectionEnd = editText.getSelectionEnd();
                    // Example: with maxLength 5, seven characters and the cursor past position 0,
                    // characters 5 to 7 are deleted and the cursor is placed at the end. The check
                    // needs the cursor past position 0.
                    if (temp.length() > model.getMaxLength() && (selectionStart - 1) >= 0) {
                        s.delete(model.getMaxLength(), temp.length());
                        // setText runs this watcher again with the shortened text, which no longer
                        // exceeds the limit.
                        editText.setText(s);

                        CharSequence text = editText.getText();
                        if (text instanceof Spannable) {
                            Spannable spanText = (Spannable) text;
                            Selection.setSelection(spanText, text.length());
                        }
                    }
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View paramView, boolean paramBoolean) {
                if (paramBoolean) {
                    if (editText.getText().toString().length() > 0 && !getBoolean(model.hideClearButton)) {
                        del_button.setVisibility(View.VISIBLE);
                    } else {
                        del_button.setVisibility(View.GONE);
                    }

                    // The cursor is shown only while the field has focus and is hidden again on
                    // blur.
                    editText.setCursorVisible(true);

                    Object func = TextFieldWidget.this.model.getOnfocus();
                    if (func != null) {
                        OSUtils.executeDirect(func, TextFieldWidget.this.pageSandbox, TextFieldWidget.this);
                    }

                } else {
                    del_button.setVisibility(View.GONE);
                    editText.setCursorVisible(false);

                    Object onblur = TextFieldWidget.this.model.getOnblur();

                    if (onblur != null) {
                        OSUtils.executeDirect(onblur, TextFieldWidget.this.pageSandbox, TextFieldWidget.this);
                    }

                }
            }
        });

        // The EditText fills the width left of del_button and is centred vertically.
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p1.addRule(RelativeLayout.LEFT_OF, 80080);
        p1.addRule(RelativeLayout.CENTER_VERTICAL);


        this.container.addView(this.editText, p1);

        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p2.addRule(RelativeLayout.CENTER_VERTICAL);
        this.container.addView(del_button, p2);

        if (model.getAlign() != null) {
            // Gravity is set only when align is non-null, so a verticalAlign on its own has no
            // effect until onReload sees a change.
            this.editText.setGravity(calcGravity(model.getAlign(), model.getVerticalAlign()));
        }

        if (model.getColor() != null) {
            int color = Color.BLACK;
            color = ColorUtils.getColorFromObject(model.getColor(), 1.0f, color);
            editText.setTextColor(color);
        } else {
            editText.setTextColor(Color.BLACK);
        }

        if (model.getPlaceholderColor() != null) {
            // Grey is passed as the starting color for the placeholder.
            int color = 0xFF888888;
            color = ColorUtils.getColorFromObject(model.getPlaceholderColor(), 1.0f, color);
            editText.setHintTextColor(color);
        }

    }

    @Override
    public void setColor(Object color) {

        // reload runs only when the new color differs from the current one by equals.
        if (!ObjectUtils.equals(model.getColor(), color)) {
            model.setColor(color);
            reload();
        }
    }

    /**
     * A LuaFunction is first called with this widget and its result is used. A non-null value is
     * turned into a string and parsed, where "true" in any case gives true. Example: Boolean.TRUE
     * gives true, and 1 gives "1", which gives false.
     */
    public boolean getBoolean(Object value) {
        if (value == null) {
            return false;
        }

        if (value instanceof LuaFunction) {
            value = ((LuaFunction) value).executeWithReturnValue(this);
        }

        if (value != null) {
            return Boolean.valueOf(value + "");
        }

        return false;
    }

    @Override
    public Object getColor() {
        return model.getColor();
    }

    @Override
    protected void applyViewFrame(View view, ERect rect) {
        super.applyViewFrame(view, rect);
    }

    /**
     * The rect is stored in this.rect, but reloadPadding reads currentRect.
     */
    @Override
    public void applyFrame(View view, ERect rect) {
        EOSLayout.LayoutParams p = new EOSLayout.LayoutParams(rect.width, rect.height, rect.x, rect.y);

        int pixTextSize = (int) this.editText.getTextSize();
        ViewGroup.LayoutParams lpParams = this.del.getLayoutParams();
        // Example: a 20 px text size gives a 20 × 20 px clear icon. The layout params object is
        // changed in place.
        lpParams.width = pixTextSize;
        lpParams.height = pixTextSize;

        if (Build.VERSION.SDK_INT > 11) {
            // Any translation left on the view is cleared so the new x and y in the layout params
            // fully set its position.
            if (view.getTranslationY() != 0) {
                view.setTranslationY(0);
            }

            if (view.getTranslationX() != 0) {
                view.setTranslationX(0);
            }

        }
        view.setLayoutParams(p);
        this.rect = rect;

        this.reloadPadding();
    }

    /**
     * Returns early until currentRect exists. Top and bottom padding resolve against the reference
     * height and left and right against the reference width, then scale converts each to actual
     * pixels.
     */
    private void reloadPadding() {

        ScreenScale scale = pageSandbox.getAppSandbox().scale;

        if (this.currentRect == null) {
            return;
        }

        ESize refSize = scale.getRefSize(currentRect.getSize());
        int top = scale.getActualLength(model.paddingTop.getValue(refSize.height, 0.0f));
        int right = scale.getActualLength(model.paddingRight.getValue(refSize.width, 0.0f));
        int bottom = scale.getActualLength(model.paddingBottom.getValue(refSize.height, 0.0f));
        int left = scale.getActualLength(model.paddingLeft.getValue(refSize.width, 0.0f));
        this.editText.setPadding(left, top, right, bottom);

    }

    @Override
    public Object getText() {
        return model.getText();
    }

    @Override
    public void setText(Object text) {
        model.setText(text);
        reload();
    }

    @Override
    public void setFocus() {
        // The soft keyboard is requested only when the EditText actually took focus.
        boolean b = this.editText.requestFocus();

        if (b) {
            ((InputMethodManager) this.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.editText, 0);
        }
    }

    @Override
    public void clearFocus() {
        // The keyboard is hidden through the current activity's decor view token, and the window's
        // soft input mode is then set to always hidden.
        this.editText.clearFocus();
        ((InputMethodManager) this.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(CAPManager.getCurrentActivity().getWindow().getDecorView().getWindowToken(), 0);
        CAPManager.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The button background is released on the UI thread because onDestroy may be called from
        // another thread.
        CAPManager.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (del != null) {
                    del.setBackgroundDrawable(null);
                }
            }
        });

    }

    @Override
    public void setPassword(boolean isPassword) {
        model.setPassword(isPassword);
        reload();
    }

    @Override
    public boolean getPassword() {
        return model.isPassword();
    }

    @Override
    public void setKeyboard(Object keyboard) {

        // A null argument throws here; any unrecognised string falls back to the text keyboard in
        // parseKeyboard.
        KeyboardType type = parseKeyboard(keyboard.toString());
        model.setKeyboard(type);
        reload();
    }

    @Override
    public TextFieldModel.KeyboardType getKeyboard() {
        return model.getKeyboard();
    }

    @Override
    public void setMaxLength(Object maxLength) {
        // A null value is ignored. A non-numeric string throws NumberFormatException. No reload is
        // needed because the watcher reads maxLength from the model on each edit.
        if (maxLength != null) {
            int len;
            if (maxLength instanceof Integer) {
                len = (Integer) maxLength;
            } else {
                len = Integer.parseInt(maxLength.toString());
            }
            model.setMaxLength(len);
        }
    }

    @Override
    public int getMaxLength() {
        return model.getMaxLength();
    }

    @Override
    public String getPlaceholder() {
        return model.getPlaceholder();
    }

    @Override
    public void setPlaceholder(String placeholder) {
        // A null placeholder becomes an empty string, so the hint is cleared rather than left
        // unchanged.
        if (placeholder == null) {
            placeholder = "";
        }
        model.setPlaceholder(placeholder);
        reload();
    }

    @Override
    public float getFontSize() {
        return model.getFontSize();
    }

    @Override
    public void setFontSize(float fontSize) {
        model.setFontSize(fontSize);
        reload();
    }

    /**
     * Matching is exact and case-sensitive, so "Number" gives the default keyboard.
     */
    private KeyboardType parseKeyboard(String keyboard) {
        if (keyboard != null) {
            if (keyboard.equals("number")) {
                return KeyboardType.KeyboardTypeNumber;
            } else if (keyboard.equals("emailaddress")) {
                return KeyboardType.KeyboardTypeEmailAddress;
            } else if (keyboard.equals("phone")) {
                return KeyboardType.KeyboardTypePhone;
            } else if (keyboard.equals("url")) {
                return KeyboardType.KeyboardTypeUrl;
            } else if (keyboard.equals("decimal")) {
                return KeyboardType.KeyboardTypeDecimal;
            }
        }
        return KeyboardType.KeyboardTypeDefault;
    }

    @Override
    public String getVerticalAlign() {
        return model.getVerticalAlign();
    }

    @Override
    public void onRemove() {
        super.onRemove();

        // Dropping focus also hides the soft keyboard once the field leaves the page.
        clearFocus();
    }

    public Object _LUA_getHideClearButton() {
        return model.hideClearButton;
    }

    public void _LUA_setHideClearButton(Object hideClearButton) {
        // Only stored; it is read at the next text change or focus change.
        model.hideClearButton = hideClearButton;
    }

    /**
     * A null value is ignored. The value is parsed as a string, so only "true" in any case makes
     * the field editable. Unlike onReload, this also toggles setEnabled.
     */
    public void _LUA_setEditable(Object editable) {
        if (editable != null) {
            model.setEditable(Boolean.parseBoolean(editable.toString()));
            editText.setFocusable(model.getEditable());
            editText.setEnabled(model.getEditable());
            editText.setFocusableInTouchMode(model.getEditable());

            if (!model.getEditable()) {
                editText.setKeyListener(null);
            } else {
                applyDoneClick(model.getOnDoneClick());
            }
            // The input type is recomputed after the key listener is changed, so editable fields
            // get their keyboard back.
            editText.setInputType(this.getInputType());
        }
    }

    public boolean _LUA_getEditable() {
        return model.getEditable();
    }

}
