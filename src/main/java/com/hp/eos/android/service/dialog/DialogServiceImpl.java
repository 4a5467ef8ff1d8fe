/*
 * Drives one busy dialog and one progress dialog as a counted busy state: each startBusy raises a
 * counter, each stopBusy lowers it, and the dialogs close only when it reaches zero. An
 * AtomicBoolean records whether the busy dialog is meant to be visible. The last message and
 * vertical offset are cached, so repeat calls change only what differs. All view work is posted to
 * the UI thread through CAPManager. initDialogService must run first, since it creates both
 * dialogs and stores the size used for percentage positions.
 */
package com.hp.eos.android.service.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.android.view.StandardProgressMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class DialogServiceImpl implements DialogService {

    private static final String TAG = "DialogServiceImpl";
    public static int location;

    private BusyDialog busyDialogView;
    private ProgressDialog progressDialogView;

    /**
     * Number of startBusy calls not yet matched by stopBusy; isShowing reports true while it is
     * above zero.
     */
    public int counter;
    private ViewGroup rootView;
    private SizeManager rootViewSize;
    public final int CONFIRM_OK = 1;
    public final int CONFIRM_CANCEL = 0;

    /**
     * Last whole percentage passed on by setProgress. It starts at Integer.MIN_VALUE so the first
     * call is never skipped.
     */
    private int previousProgress = Integer.MIN_VALUE;

    /**
     * Offset and message last applied to the busy dialog, compared on repeat calls to decide what
     * to update.
     */
    private int oldYPosition = 0;
    private String oldTitle = null;
    /**
     * Set true when a busy dialog is requested, and set false only when a dismissal actually runs
     * on the UI thread.
     */
    private AtomicBoolean isBusyShowing = new AtomicBoolean(false);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    public DialogServiceImpl() {

    }

    @Override
    public void initDialogService(ViewGroup rootView, SizeManager rootViewSize) {
        this.rootView = rootView;
        // Both dialogs are created from the current activity, so this must run while an activity
        // is current.
        busyDialogView = DialogFactory.createBusyDialog(CAPManager.getCurrentActivity(), rootViewSize);
        progressDialogView = DialogFactory.createProgressDialog(CAPManager.getCurrentActivity(), rootViewSize);
        params.gravity = Gravity.CENTER;
        this.rootViewSize = rootViewSize;
    }

    @Override
    public boolean isShowing() {
        return counter > 0;
    }

    @Override
    public void startBusy(final String strPos, final String strMsg) {

        Log.d("dialogg", "ycenter ---->" + strPos);
        Log.d("dialogg", "title ---->" + strMsg);
        // Blank or whitespace-only messages become null, so they compare equal to an earlier null
        // title.
        final String title = StringUtils.trimToNull(strMsg);
        String pos1 = strPos;
        // A null position resets the cached offset and defaults to 30% of the root height.
        if (pos1 == null) {
            oldYPosition = 0;
            pos1 = "30%";
        }
        PNum pnum = PNum.pnumWithObject(pos1);
        final int yPosition;
        // A value whose PNum reports null reuses the last offset. A percentage scales the root
        // view height, e.g. 30% of 1920 pixels gives 576. Any other value is taken as dip and
        // converted to pixels.
        if (pnum.isNull()) {
            yPosition = oldYPosition;
        } else if (pnum.isPercentage()) {
            yPosition = (int) ((pnum.value * rootViewSize.getSize().height) / 100.0f);
        } else {
            yPosition = OSUtils.dip2pix(pnum.value);
        }

        // The counter rises before the visibility check, so every call needs a matching stopBusy,
        // including calls that only update a dialog already showing.
        counter++;

        // getAndSet lets exactly one caller see false and take the show path below; later callers
        // only adjust the dialog already requested.
        if (isBusyShowing.getAndSet(true)) {
            // Same offset: only a changed message is pushed.
            if (oldYPosition == yPosition) {
                if (!StringUtils.equals(oldTitle, title)) {
                    oldTitle = title;
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyDialogView.setMessage(oldTitle);
                        }
                    });
                }
            } else {
                // Offset changed: move the dialog, and replace the message as well if it also
                // changed.
                if (StringUtils.equals(oldTitle, title)) {
                    oldYPosition = yPosition;
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT, oldYPosition);
                        }
                    });
                } else {
                    oldYPosition = yPosition;
                    oldTitle = title;
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busyDialogView.setMessage(oldTitle);
                            busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT, oldYPosition);
                        }
                    });
                }
            }
        } else {
            oldYPosition = yPosition;
            oldTitle = title;
            // The runnable reads the cached fields, not the local values, so if another startBusy
            // changes them before it runs, the newest message and offset are shown.
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isBusyShowing.get()) {
                        //there is a chance that this code are called after executed the stopAllBusy()
                        return;
                    }
                    busyDialogView.setMessage(oldTitle);
                    busyDialogView.setPosition(FrameLayout.LayoutParams.WRAP_CONTENT, oldYPosition);
                    busyDialogView.show();
                }
            });
        }
    }

    @Override
    public void stopBusy() {
        // Extra stopBusy calls are clamped at zero, so a later startBusy still counts up from
        // zero.
        counter--;

        if (counter < 0) {
            counter = 0;
        }
        // A dismissal is posted only when the count is zero while the busy dialog is flagged
        // visible. The runnable rechecks the count, so a startBusy that lands in between keeps the
        // dialog open.
        if (isBusyShowing.get() && counter == 0) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (counter > 0) {
                        return;
                    }
                    busyDialogView.dismiss();
                    // The progress dialog closes along with the busy dialog, since setProgress
                    // opens it only while busy.
                    progressDialogView.dismiss();
                    isBusyShowing.set(false);
                }
            });
        }

    }

    @Override
    public void alert(final String title, final String message, final String ok) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 先得到构造器  
                AlertDialog.Builder builder = new AlertDialog.Builder(CAPManager.getCurrentActivity());
                // Back presses cannot cancel the alert, so only its button closes it.
                builder.setCancelable(false);
                builder.create();
                // 设置提示的title  
                builder.setTitle(title);
                // 提示消息  
                builder.setMessage(message);
                // 确定按钮  
                builder.setPositiveButton(ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                // 创建并显示  
                builder.show();
            }
        });
    }

    @Override
    public void alertAsync(final String title, final String message, final String ok) {
        // Builds the same non-cancelable single-button alert as alert(). Both post to the UI
        // thread and return at once without waiting for the tap.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 先得到构造器  
                AlertDialog.Builder builder = new AlertDialog.Builder(CAPManager.getCurrentActivity());
                builder.setCancelable(false);
                builder.create();
                // 设置提示的title  
                builder.setTitle(title);
                // 提示消息  
                builder.setMessage(message);
                // 确定按钮  
                builder.setPositiveButton(ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                // 创建并显示  
                builder.show();
            }
        });
    }

    @Override
    public void setProgress(float progress) {


        // Scales the fraction to a truncated whole percentage, e.g. 0.257 becomes 25.
        final int newProgress = (int) (progress * 100.0f);
        //progress is changed less than 1%,ignore
        if (newProgress == previousProgress) {
            return;
        }
        previousProgress = newProgress;

        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Reaching exactly 100 closes the progress dialog. Any other value updates it and
                // opens it only while the busy dialog is flagged visible, so progress alone never
                // shows a dialog.
                if (newProgress == 100) {
                    progressDialogView.dismiss();

                } else {
                    progressDialogView.setProgress(newProgress);

                    if (isBusyShowing.get() && !progressDialogView.isShowing()) {
                        progressDialogView.show();
                    }
                }

            }
        });

    }

    @Override
    public ProgressMonitor createProgressMonitor() {
        // The monitor shares the progress dialog instance this service uses.
        return new StandardProgressMonitor(rootView, progressDialogView);
    }

    @Override
    public void stopAllBusy() {
        // Resets the count outright, ending every nested busy request at once. The posted
        // dismissal still yields to a startBusy that raises the count before it runs.
        counter = 0;
        if (isBusyShowing.get()) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (counter > 0) {
                        return;
                    }
                    busyDialogView.dismiss();
                    progressDialogView.dismiss();
                    isBusyShowing.set(false);
                }
            });
        }
    }

}
