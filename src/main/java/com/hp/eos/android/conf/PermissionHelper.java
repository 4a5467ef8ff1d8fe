/*
 * Maps integer group codes to Android permission groups, and each group to the permissions it asks
 * for. It then checks or requests those permissions for an Activity, an androidx Fragment or a
 * framework Fragment. checkPermission looks up the list and tests only its first entry. If that
 * entry is denied, it starts the system request and hands the listener to CAPManager under the
 * request code; if it is granted, it calls getPermissionSuccess at once. The static
 * hasSelfPermissions instead checks every permission it is given and treats ones absent on the
 * running SDK as held.
 */
package com.hp.eos.android.conf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionHelper {

	public static final String TAG = "P";

	/**
	 * Keys callers pass as groupType to checkPermission; permission_group turns each into a
	 * Manifest permission group name.
	 */
	public static final Integer STORAGE = 81;
	public static final Integer LOCATION= 82;
	public static final Integer CAMERA= 83;
	public static final Integer CONTACTS= 84;
	public static final Integer MICROPHONE = 85;
	public static final Integer PHONE = 86;
	public static final Integer SENSORS = 87;
	public static final Integer SMS = 88;
	public static final Integer CALENDAR = 89;

	/**
	 * Two-step lookup filled by the static block below: group code to group name, then group name
	 * to the permission array sent in the request. Both maps are public, static and mutable, so
	 * entries changed at runtime affect later calls.
	 */
	public static SimpleArrayMap<Integer, String> permission_group = new SimpleArrayMap<>();
	public static SimpleArrayMap<String, String[]> permissions = new SimpleArrayMap<>();
	/**
	 * Used only by the API 33+ storage substitution in the first checkPermission overload.
	 */
	public static final String READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";
	public static final String READ_MEDIA_AUDIO = "android.permission.READ_MEDIA_AUDIO";
	public static final String READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO";

	static{
		permission_group.put(STORAGE, Manifest.permission_group.STORAGE);
		permission_group.put(LOCATION, Manifest.permission_group.LOCATION);
		permission_group.put(CAMERA, Manifest.permission_group.CAMERA);
		permission_group.put(CONTACTS, Manifest.permission_group.CONTACTS);
		permission_group.put(MICROPHONE, Manifest.permission_group.MICROPHONE);
		permission_group.put(PHONE, Manifest.permission_group.PHONE);
		permission_group.put(SENSORS, Manifest.permission_group.SENSORS);
		permission_group.put(SMS, Manifest.permission_group.SMS);
		permission_group.put(CALENDAR, Manifest.permission_group.CALENDAR);

		// Order matters because checkPermission tests only element 0. The grant state for STORAGE
		// is decided by WRITE_EXTERNAL_STORAGE, for CONTACTS by WRITE_CONTACTS and for CALENDAR by
		// WRITE_CALENDAR, while the whole array is still requested.
		permissions.put(Manifest.permission_group.STORAGE, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE});
		permissions.put(Manifest.permission_group.LOCATION, new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION
		});
		permissions.put(Manifest.permission_group.CAMERA, new String[]{
				Manifest.permission.CAMERA
		});
		permissions.put(Manifest.permission_group.CONTACTS, new String[]{
				Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CONTACTS
		});
		permissions.put(Manifest.permission_group.MICROPHONE, new String[]{
				Manifest.permission.RECORD_AUDIO
		});

		permissions.put(Manifest.permission_group.PHONE, new String[]{
				Manifest.permission.READ_PHONE_STATE
		});

		permissions.put(Manifest.permission_group.SENSORS, new String[]{
				Manifest.permission.BODY_SENSORS
		});
		permissions.put(Manifest.permission_group.SMS, new String[]{
				Manifest.permission.READ_SMS
		});

		permissions.put(Manifest.permission_group.CALENDAR, new String[]{
				Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.READ_CALENDAR
		});

	}

	/**
	 * Both callbacks receive the request code. Success is called synchronously when the permission
	 * is already granted; otherwise the listener is stored through CAPManager and neither callback
	 * is made here.
	 */
	public interface PermissionHelperListener {
		void getPermissionSuccess(int requestCode);
		void getPermissionFail(int requestCode);
	}

	/**
	 * An unknown groupType gives a null group name, so permissions.get finds nothing and the
	 * method returns without calling either callback. The same silent return happens when ctx is
	 * none of the three supported types.
	 */
	public void checkPermission(Object ctx,PermissionHelperListener listener,int groupType){
		String[] values = permissions.get(permission_group.get(groupType));
		if(values!=null&&values.length!=0){

			// On API 33 and above the storage group's list is replaced with the three media read
			// permissions.
			if(Build.VERSION.SDK_INT >= 33  /*android.os.Build.VERSION_CODES.TIRAMISU*/ && groupType == STORAGE){
				values = new String[]{
						READ_MEDIA_IMAGES,READ_MEDIA_AUDIO,READ_MEDIA_VIDEO
				};
			}

			//随机生成本次申请的请求码
			int requestCode = (int) (Math.random() * 100 + 100);
			// The request code lies in 100 to 199: Math.random() is in [0,1), so 0.437 gives
			// 143.7, which the cast turns into 143. Each branch checks only values[0]; a denied
			// result requests the full array and registers the listener, and a granted one reports
			// success with the same code.
			if(ctx instanceof Activity){
				Activity activity = (Activity) ctx;
				int status = ActivityCompat.checkSelfPermission(activity,values[0]);
				if (status != PackageManager.PERMISSION_GRANTED) {
					//申请权限
					ActivityCompat.requestPermissions(activity, values, requestCode);
					CAPManager.addPermissListener(requestCode, listener);
					return;
				}
				listener.getPermissionSuccess(requestCode);
			}else if(ctx instanceof Fragment){ // androidx.*.app.Fragment
				Fragment fragment = (Fragment)ctx;
				int status1 = ActivityCompat.checkSelfPermission(fragment.getActivity(),values[0]);
				if (status1 != PackageManager.PERMISSION_GRANTED) {
					//申请权限
					fragment.requestPermissions(values, requestCode);
					CAPManager.addPermissListener(requestCode, listener);
					return;
				}
				listener.getPermissionSuccess(requestCode);
			}else if(ctx instanceof android.app.Fragment){ // android.app.Fragment
				android.app.Fragment fragment = (android.app.Fragment)ctx;
				Activity activity = fragment.getActivity();
				//由于android.app.Fragment无ActivityCompat类，
				//因此权限只能针对6.0(含)以上版本适用，其余版本无需动态权限，可直接返回成功
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //是否高于6.0
					// This check runs only on M and above, the level where
					// android.app.Fragment.requestPermissions exists.
					int status2 = ContextCompat.checkSelfPermission(activity, values[0] );
					if (status2 != PackageManager.PERMISSION_GRANTED) {
						fragment.requestPermissions(values, requestCode);
						CAPManager.addPermissListener(requestCode, listener);
						return;
					}
					listener.getPermissionSuccess(requestCode);
				}else {
					listener.getPermissionSuccess(requestCode);
				}
			}

		}
	}

	/**
	 * Same flow as the overload above, but the caller fixes requestCode and there is no API 33
	 * media substitution. Here STORAGE always asks for WRITE_EXTERNAL_STORAGE and
	 * READ_EXTERNAL_STORAGE.
	 */
	public void checkPermission(Object ctx,PermissionHelperListener listener,int groupType,int requestCode){
		String[] values = permissions.get(permission_group.get(groupType));
		if(values!=null&&values.length!=0){
			if(ctx instanceof Activity){
				Activity activity = (Activity) ctx;
				int status = ActivityCompat.checkSelfPermission(activity,values[0]);
				if (status != PackageManager.PERMISSION_GRANTED) {
					//申请权限
					ActivityCompat.requestPermissions(activity, values, requestCode);
					CAPManager.addPermissListener(requestCode, listener);
					return;
				}
				listener.getPermissionSuccess(requestCode);
			}else if(ctx instanceof Fragment){ // androidx.*.app.Fragment
				Fragment fragment = (Fragment)ctx;
				int status1 = ActivityCompat.checkSelfPermission(fragment.getActivity(),values[0]);
				if (status1 != PackageManager.PERMISSION_GRANTED) {
					//申请权限
					fragment.requestPermissions(values, requestCode);
					CAPManager.addPermissListener(requestCode, listener);
					return;
				}
				listener.getPermissionSuccess(requestCode);
			}else if(ctx instanceof android.app.Fragment){ // android.app.Fragment
				android.app.Fragment fragment = (android.app.Fragment)ctx;
				Activity activity = fragment.getActivity();
				//由于android.app.Fragment无ActivityCompat类，
				//因此权限只能针对6.0(含)以上版本适用，其余版本无需动态权限，可直接返回成功
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //是否高于6.0
					int status2 = ContextCompat.checkSelfPermission(activity, values[0] );
					if (status2 != PackageManager.PERMISSION_GRANTED) {
						fragment.requestPermissions(values, requestCode);
						CAPManager.addPermissListener(requestCode, listener);
						return;
					}
					listener.getPermissionSuccess(requestCode);
				}else {
					listener.getPermissionSuccess(requestCode);
				}
			}
		}
	}

	/**
	 * Maps permissions to the lowest SDK_INT at which permissionExists treats them as present;
	 * permissions not listed count as present on every level.
	 */
	private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS;

	static {
		MIN_SDK_PERMISSIONS = new SimpleArrayMap<String, Integer>(8);
		MIN_SDK_PERMISSIONS.put("com.android.voicemail.permission.ADD_VOICEMAIL", 14);
		MIN_SDK_PERMISSIONS.put("android.permission.BODY_SENSORS", 20);
		MIN_SDK_PERMISSIONS.put("android.permission.READ_CALL_LOG", 16);
		MIN_SDK_PERMISSIONS.put("android.permission.WRITE_EXTERNAL_STORAGE", 16);
		MIN_SDK_PERMISSIONS.put("android.permission.USE_SIP", 9);
		MIN_SDK_PERMISSIONS.put("android.permission.WRITE_CALL_LOG", 16);
		MIN_SDK_PERMISSIONS.put("android.permission.SYSTEM_ALERT_WINDOW", 23);
		MIN_SDK_PERMISSIONS.put("android.permission.WRITE_SETTINGS", 23);
	}

	/**
	 * Example: BODY_SENSORS maps to 20, so on SDK_INT 19 this returns false and on 20 or above it
	 * returns true. CAMERA is not listed, so the lookup gives null and the result is true.
	 */
	private static boolean permissionExists(String permission) {
		Integer minVersion = MIN_SDK_PERMISSIONS.get(permission);
		return minVersion == null || Build.VERSION.SDK_INT >= minVersion;
	}

	/**
	 * A permission passes when it does not exist on this SDK or is granted, and the first failing
	 * one returns false. With no arguments the loop never runs and the result is true.
	 */
	public static boolean hasSelfPermissions(Context context, String... perms) {
		for (String perm : perms) {
			boolean hasPerm = (!PermissionHelper.permissionExists(perm) || PermissionHelper.hasSelfPermission(context, perm));
			if (!hasPerm) return false;
		}
		return true;
	}

	/**
	 * A RuntimeException from the check is reported as not granted rather than propagated, so
	 * hasSelfPermissions always gets a boolean back.
	 */
	private static boolean hasSelfPermission(Context context, String perm) {
		try {
			return (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
		}catch (RuntimeException e){
			return false;
		}
	}


}
