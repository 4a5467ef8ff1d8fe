/*
 * Loads the device's phone contacts, grouped by display name, and exposes them to Lua with change
 * notification. load asks for contacts permission. On success it registers mObserver on the
 * contacts URI, rebuilds the list through getPhoneContacts and calls the Lua callback with this
 * service and the success flag. getAll returns the same list object that every reload clears and
 * refills. When the contacts provider reports a change, mObserver calls each valid change watcher
 * with no arguments and drops invalid ones.
 */
package com.hp.eos.android.service;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class LUA_ContactsServiceImpl extends AbstractLuaTableCompatible implements IService ,LuaTableCompatibleState {
    /**
     * The index constants below must match the column order of this projection.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
        Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };

    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

    private static final int PHONES_NUMBER_INDEX = 1;
    
    LuaState state;
    private boolean isSuccess = false;
    /**
     * A HashSet, so adding the same function twice keeps one entry.
     */
    private Set<LuaFunction> watchers = new HashSet<LuaFunction>();
    
    /**
     * One entry per distinct display name, holding every non-empty number found under that name.
     */
    public class Contcat extends AbstractLuaTableCompatible
    {
    	ArrayList<String> phones = new ArrayList<String>();
    	public ArrayList<String> getPhones() {
			return phones;
		}

		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}

		public String getFullName() {
			return fullName;
		}

		public void setFullName(String fullName) {
			this.fullName = fullName;
		}

		public String fullName;
    }
    
    @Override
    public void setCurrentState(LuaState state) {
    	this.state = state;
    }
    
    /**
     * Callers of getAll keep this exact instance, so a later reload changes what they already
     * hold.
     */
    ArrayList list = new ArrayList();
    public ArrayList getAll(){
    	return this.list;
    }
    
    public void load(final Object luafunc) {
    	// Null or non-function arguments are ignored, with no callback and no permission request.
    	if(null != luafunc && luafunc instanceof LuaFunction)
    	{
    		new PermissionHelper().checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
				
				@Override
				public void getPermissionSuccess(int requestCode) {
					// Runs on each successful load. The true flag also covers changes under
					// descendant URIs.
					CAPManager.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
					getPhoneContacts();
					((LuaFunction)luafunc).executeWithoutReturnValue(LUA_ContactsServiceImpl.this,LUA_ContactsServiceImpl.this.isSuccess);
				}

				@Override
				public void getPermissionFail(int requestCode) {
					
				}
			}, PermissionHelper.CONTACTS);
    	}
    }
    
    /**
     * Rows ("Ann","111"), ("Bob","222") and ("Ann","333") give Ann with [111, 333] and Bob with
     * [222], with rows that have an empty number skipped. If the query returns null, the list is
     * left empty and isSuccess is not changed.
     */
    private ArrayList getPhoneContacts() {
		ContentResolver resolver = CAPManager.getContext().getContentResolver();
		list.clear();
		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);
		TreeMap<String,Contcat> tree = new TreeMap<String,Contcat>();
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				// 得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber)) continue;
				
				// 得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				// Mapping a null name to "" gives the TreeMap a non-null key. Such contacts merge
				// into one entry that sorts before every named one.
				if (contactName == null) contactName = "";
				Contcat contcat = null;
				if(tree.get(contactName) != null)
				{
					contcat = tree.get(contactName);
					contcat.phones.add(phoneNumber);
					tree.put(contactName, contcat);
				}else
				{
					contcat = new Contcat();
					ArrayList<String> phones = new ArrayList<String>();
					phones.add(phoneNumber);
					contcat.setFullName(contactName);
					contcat.getPhones().add(phoneNumber);
					tree.put(contactName, contcat);
				}
			}
			
			// Set only when a cursor came back, and never reset to false here.
			this.isSuccess = true;
			phoneCursor.close();
		}
		// TreeMap values come out in name order, so the Lua list is sorted by display name.
		list.addAll(tree.values());
		return list;
	}

@SuppressWarnings("rawtypes")
public void addChangeWatcher(Object watcher){
	// Non-function values are silently dropped.
	if(!(watcher instanceof LuaFunction)){
		return ;
	}
	
	watchers.add((LuaFunction)watcher);
}

@Override
public boolean singleton() {
	return true;
}

public ContentObserver mObserver = new ContentObserver(new Handler()) { 

	@Override
	public void onChange(boolean selfChange) {	
		// Iterates a copy so invalid watchers can be removed from the set during the loop.
		for (Iterator iterator = new HashSet(watchers).iterator(); iterator.hasNext();) {
			LuaFunction watcher = (LuaFunction) iterator.next();
			if (watcher.isValid()) {
				// Watchers get no contact data. They are only told that something changed.
				watcher.executeWithoutReturnValue();
			}else{
				watchers.remove(watcher);
			}
		}
	}
	
};
}
