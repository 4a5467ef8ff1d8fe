/*
 * Provides a dialog with the vupdate_PopupDialog style and a nested Builder that collects a title,
 * message, custom view, button texts, listeners and a cancelable flag, then builds the dialog.
 * create() inflates dialog_common, fills each part it was given and hides the rest, wires button
 * clicks back to the stored listeners, and finally applies setDialogStyle for width and side
 * padding. createCustomView uses none of the builder fields except the context; it just shows the
 * supplied view with the same window style. The dialog itself adds only a back-press hook, which
 * fires after the normal back handling.
 */
package mk.download.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import mk.download.R;

public class PopupDialog extends Dialog {

    /**
     * Optional; when null, back presses get only the default Dialog handling.
     */
    private OnBackListener onBackListener;

    public PopupDialog(Context context) {
        super(context, R.style.vupdate_PopupDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setOnBackListener(OnBackListener onBackListener) {
        this.onBackListener = onBackListener;
    }

    @Override
    public void onBackPressed() {
        // super runs first and cancels the dialog only if it is cancelable; the listener is called
        // afterwards either way, so it also hears back presses on a dialog built with
        // setCancelable(false).
        super.onBackPressed();
        if (onBackListener != null) {
            onBackListener.onBack();
        }
    }

    public interface OnBackListener {
        void onBack();
    }

    public static class Builder {
        private Context context;
        private String confirmButtonText;
        private View contentView;
        private String message;
        private String title;
        private DialogInterface.OnClickListener
                confirmButtonClickListener;
        private DialogInterface.OnClickListener
                cancelButtonClickListener;
        private String cancelButtonText;
        /**
         * Defaults to false, so a dialog from create() ignores back-press and outside-touch
         * cancelling unless setCancelable(true) is called.
         */
        private boolean isCancleAble;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setCancelable(boolean isCancleAble) {
            this.isCancleAble = isCancleAble;
            return this;
        }

        /**
         * Set the Dialog confirmButton positive button
         */
        public Builder setPositiveButton(int confirmButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.confirmButtonText = (String) context
                    .getText(confirmButtonText);
            this.confirmButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String confirmButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.confirmButtonText = confirmButtonText;
            this.confirmButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int cancelButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.cancelButtonText = (String) context
                    .getText(cancelButtonText);

            this.cancelButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String cancelButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.cancelButtonText = cancelButtonText;
            this.cancelButtonClickListener = listener;
            return this;
        }

        /**
         * Works only after create() has run, because that is where content is assigned; before
         * then content is null.
         */
        public void setContentGravity(int gravity) {
            content.setGravity(gravity);
        }

        private TextView content;

        /**
         * Create the custom dialog
         */
        public PopupDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final PopupDialog dialog = new PopupDialog(context);
            View layout = inflater.inflate(R.layout.dialog_common, null);
            dialog.addContentView(layout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            View bnt_line = layout.findViewById(R.id.dialog_btn_line);

            // A button with text is shown with that text; a button without text is hidden along
            // with the divider line, so the line shows only when both buttons have text. Example:
            // setting only a negative text gives a lone cancel button and no divider.
            if (!TextUtils.isEmpty(confirmButtonText)) {
                ((TextView) layout.findViewById(R.id.btn_confirm))
                        .setText(confirmButtonText);

                // With text but a null listener, the button shows and has no handler set here. The
                // click only forwards the dialog and BUTTON_POSITIVE; nothing here dismisses it,
                // so the listener must do that itself.
                if (confirmButtonClickListener != null) {
                    layout.findViewById(R.id.btn_confirm)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmButtonClickListener.onClick(
                                            dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.btn_confirm).setVisibility(
                        View.GONE);
                bnt_line.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(cancelButtonText)) {
                ((TextView) layout.findViewById(R.id.btn_cancel))
                        .setText(cancelButtonText);
                // Same as the confirm button: the click forwards BUTTON_NEGATIVE and leaves
                // dismissing to the listener.
                if (cancelButtonClickListener != null) {
                    layout.findViewById(R.id.btn_cancel)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelButtonClickListener
                                            .onClick(
                                                    dialog,
                                                    DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.btn_cancel).setVisibility(
                        View.GONE);
                bnt_line.setVisibility(View.GONE);
            }

            // With no button texts at all, the confirm button is made visible again, keeping
            // whatever text the layout gives it, and a tap simply dismisses the dialog, so a
            // dialog with no buttons configured still gets one that closes it.
            if (TextUtils.isEmpty(confirmButtonText)
                    && TextUtils.isEmpty(cancelButtonText)) {
                layout.findViewById(R.id.btn_confirm).setVisibility(
                        View.VISIBLE);
                layout.findViewById(R.id.btn_confirm)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
            }

            // set the content message
            content = (TextView) layout.findViewById(R.id.txt_content);
            // Only null hides the message; an empty string keeps the view visible but blank. The
            // title below follows the same rule.
            if (message != null) {
                content.setText(message);
            } else {
                ((TextView) layout.findViewById(R.id.txt_content)).setVisibility(View.GONE);
            }

            // set the title
            if (title != null) {
                ((TextView) layout.findViewById(R.id.txt_title)).setText(title);
            } else {
                ((TextView) layout.findViewById(R.id.txt_title)).setVisibility(View.GONE);
            }
            // set the contentView
            if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.layout_customer)).addView(contentView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                // Without a custom view, its container is hidden so it takes no space; a view that
                // is given is added filling that container with match-parent sizing.
                layout.findViewById(R.id.layout_customer).setVisibility(View.GONE);
            }
            dialog.setContentView(layout);
            setDialogStyle(dialog);
            dialog.setCancelable(isCancleAble);
            return dialog;
        }

        /**
         * Ignores the title, message, buttons, listeners and cancelable flag, so the dialog keeps
         * Dialog's default cancelable state and shows only the given view with the shared window
         * style.
         */
        public PopupDialog createCustomView(View view) {
            PopupDialog dialog = new PopupDialog(context);
            dialog.addContentView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            dialog.setContentView(view);
            setDialogStyle(dialog);
            return dialog;
        }

        /**
         * Pads the decor view by one ninth of the screen width on each side and makes the window
         * match the parent's width with wrapped height, so the dialog spans the middle seven
         * ninths. Example: a 1080 px wide screen gives 120 px on each side and an 840 px wide
         * dialog area.
         */
        public void setDialogStyle(Dialog dialog) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Window dialogWindow = dialog.getWindow();
            dialogWindow.getDecorView().setPadding(wm.getDefaultDisplay().getWidth() / 9, 0, wm.getDefaultDisplay().getWidth() / 9, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }

    }
}
