/*
 * Runs a fingerprint prompt whose sensor work is done by FingerprintUiHelper. onCreateView builds
 * the helper around the dialog's icon and status views, onResume starts listening with the crypto
 * object, and onPause stops it, so the sensor listens only while the dialog is in front. The
 * helper reports back through the Callback methods, which either dismiss the dialog or record the
 * result. setCryptoObject and setStage take effect only if they are called before the dialog
 * resumes.
 */
package com.hp.marykay.fingerprintservice;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.marykay.R;

/**
 * Dialog that asks for a fingerprint while it is shown. result_ stays 0 until the fingerprint is
 * recognised, then holds the value FingerprintUiHelper reports (1); the dialog closes itself after
 * success, after an error, or on its cancel button.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {

    public enum Stage {
        FINGERPRINT
    }

    public int result_;

    private FingerprintManager.CryptoObject mCryptoObject;
    private Stage mStage = Stage.FINGERPRINT;
    private FingerprintUiHelper mFingerprintUiHelper;

    public FingerprintAuthenticationDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the crypto object, the stage and result_
        // survive a rotation instead of being lost with a recreated fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog assumes the fragment is shown as a dialog. onCreateView runs before onResume,
        // so the helper exists by the time listening starts.
        getDialog().setTitle(R.string.fingerprint_title);
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        Button cancelButton = (Button) v.findViewById(R.id.fingerprint_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mFingerprintUiHelper = new FingerprintUiHelper(
                getActivity().getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status), this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stage has only FINGERPRINT, so listening always starts here.
        if (mStage == Stage.FINGERPRINT) {
            mFingerprintUiHelper.startListening(mCryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on every pause frees the sensor when the dialog leaves the front, and the next
        // resume starts a new listen.
        mFingerprintUiHelper.stopListening();
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public void onAuthenticated() {
        // dismissAllowingStateLoss is used rather than dismiss because these callbacks can arrive
        // after the activity has saved its state, where dismiss would throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onError() {
        dismissAllowingStateLoss();
    }

    @Override
    public void result(int i) {
        // Only stores the value; nothing here dismisses the dialog or notifies anyone.
        result_ = i;
    }
}
