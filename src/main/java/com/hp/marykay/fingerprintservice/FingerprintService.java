/*
 * Offers string-returning fingerprint operations: a capability check, a dialog-driven
 * authentication, and a password stored in the platform account store. start() builds an
 * AES/CBC/PKCS7 cipher from a freshly generated keystore key, wraps it in a CryptoObject and shows
 * a FingerprintAuthenticationDialogFragment. The fragment is kept in a public field, and result(),
 * passReady() and getPass() read its result_ value afterwards. getPass() releases the stored
 * password only once that value is above zero, so setPass() can be called at any time but the
 * secret is read back only after a successful fingerprint round.
 */
package com.hp.marykay.fingerprintservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.marykay.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerprintService extends AbstractLuaTableCompatible implements IService {
    private static String TAG = "fingerprintService";
    private static String KEY_NAME = "fingerprint_key";
    private static String STORAGE_FILE_NAME = "fingerprint";
    private static String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Static and overwritten by every constructor, so all instances use the context of the most
     * recently constructed one.
     */
    private static Context context;

    public FingerprintService(Context cont) {
        super();
        context = cont;
    }

    public String result(){
        // Returns "0" before start() has created a fragment, otherwise the fragment's result_ as a
        // decimal string.
        return "" + (fragment == null ? 0 : fragment.result_);
    }

    public String isTouchIDAvailable() {
        // Any exception, including a missing fingerprint system service, is reported as "false";
        // "true" needs both sensor hardware and at least one enrolled finger.
        try {
            FingerprintManager firngerprintManager = context.getSystemService(FingerprintManager.class);
            Log.i(TAG, "fingerprint detected = " + firngerprintManager.isHardwareDetected());
            Log.i(TAG, "fingerprint has fingerprints = " + firngerprintManager.hasEnrolledFingerprints());
            if ((firngerprintManager.isHardwareDetected()) && (firngerprintManager.hasEnrolledFingerprints())) {
                return "true";
            } else {
                return "false";
            }
        } catch (Throwable e) {
            Log.e(TAG, e + "");
            return "false";
        }
    }



    private SecretKey generateKey(String keyName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // Every start() generates a new key under the same KEY_NAME alias, so the cipher is always
        // initialised with the newest key.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEY_STORE);

        keyGenerator.init(
                new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(false)
                        .setUserAuthenticationValidityDurationSeconds(60 * 10)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());

        return keyGenerator.generateKey();
    }

    public FingerprintAuthenticationDialogFragment fragment;
    public String start() {
        Log.e(TAG, "Fingerprint start");
        try {
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            // With no sensor hardware nothing is shown, yet the method still returns "true";
            // "false" comes only from an exception.
            if (fingerprintManager.isHardwareDetected()) {
                Cipher cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                SecretKey key = generateKey(KEY_NAME);


                cipher.init(Cipher.ENCRYPT_MODE, key);
                fragment = new FingerprintAuthenticationDialogFragment();
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                fragment.setStage(
                        FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
                fragment.show(
                        RuntimeContext.getCurrentActivity().getFragmentManager(),
                        "myFragment");
            }
            return "true";
        } catch (Throwable e) {
            Log.e(TAG, "FingerprintManager error " + e);
            return "false";
        }
    }

    public String setPass(String data) {
        // Only the first account of the package_name type is used; when none exists, one named
        // app_name is created with data as its initial password, and a failed creation returns
        // "false".
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] arr = manager.getAccountsByType(context.getString(R.string.package_name));
            if (arr.length == 0) {
                if (manager.addAccountExplicitly(new Account(context.getString(R.string.app_name), context.getString(R.string.package_name)), data, null)) {
                    arr = manager.getAccountsByType(context.getString(R.string.package_name));
                } else {
                    return "false";
                }
            }

            manager.setPassword(arr[0], data);

            return "true";
        } catch (Throwable e) {
            Log.e(TAG, e + "");
            return "false";
        }
    }

    public String getPass(String data){
        String paym = "nil";
        // result_ must be positive; with no fragment, a zero result, or no stored account (the
        // index error is caught), the literal "nil" is returned.
        if (fragment != null && fragment.result_ > 0){
            try {
                AccountManager manager = AccountManager.get(context);
                Account[] arr = manager.getAccountsByType(context.getString(R.string.package_name));
                paym = manager.getPassword(arr[0]);
            } catch (Throwable e) {
                Log.e(TAG, e + "");
            }
        }
        return paym;
    }

    public String passReady(){
        if (fragment == null){
            return "false";
        } else {
            // Any non-zero result_ counts as ready, including negative values that getPass() would
            // still reject.
            if (fragment.result_ == 0){
                return "false";
            } else return "true";
        }
    }


    /**
     * @param table - a map which may be null or empty
     * @return a Hashtable copy of the map, or null if it has no content
     */
    @SuppressWarnings("unused")
    private Hashtable<String, Object> wrap(Map<String, Object> table) {
        if (table == null || table.isEmpty()) {
            return null;
        }
        return new Hashtable<String, Object>(table);
    }

    @Override
    public boolean singleton() {
        return true;
    }

}
