/*
 * Lets page scripts pick a phone contact from the system picker, add a contact with a mobile
 * number, and check whether a number is already stored. show starts the picker through the page's
 * PageContainerActivity with this widget as the result callback, and onResult reads the name and
 * number from the chosen row and passes them to the model's success function. create and isnew
 * work directly on the content resolver and return booleans. The view is an empty vertical
 * LinearLayout.
 */
package com.hp.marykay.contact;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;

public class ContactWidget extends AbstractUIWidget<ContactModel> implements ContactWidgetDelegate,
        PageController.PageActivityIntentCallback {

    /**
     * Ties the picker started in show to the check in onResult; results arriving under any other
     * request code are ignored.
     */
    private static final int CONTACT_PICKER_REQUEST = 11111;
    private LinearLayout innerView;

    public ContactWidget(final ContactModel model,
            final PageSandbox pageSandbox) {
        super(model, pageSandbox);
        // Both listener bodies are empty, so the widget does not wait for or react to the contacts
        // permission answer.
        PermissionHelper permission = new PermissionHelper();                           // check permission
        permission.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int requestCode) {

            }
            @Override
            public void getPermissionFail(int requestCode) {

            }
        }, PermissionHelper.CONTACTS.intValue());
    }


    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);
        innerView = new LinearLayout(context);
        innerView.setOrientation(LinearLayout.VERTICAL);
    }


    @Override
    public View innerView() {
        return innerView;
    }




    @Override
    public void show() {
        // The cast requires the page's activity to be a PageContainerActivity; the three-argument
        // startActivityForResult routes the result back to this widget's onResult.
        PageContainerActivity pageContainerActivity = (PageContainerActivity) getPageSandbox()
                .getPage().getActivity();
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        // setType replaces the data URI given above, so the picker is chosen by the phone MIME
        // type alone and the returned URI points at a phone data row.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        pageContainerActivity.startActivityForResult(intent,
                CONTACT_PICKER_REQUEST, this);
    }

    @Override
    public boolean create(String name, String phone) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            // Insert the name and number in the people table
            values.put(Contacts.People.NAME, name);
            Uri newContactUri = RuntimeContext.getContext()
                    .getContentResolver()
                    .insert(Contacts.People.CONTENT_URI, values);
            // If the insert was successful then add the phone number
            if (newContactUri != null) {
                Uri newPhoneUri = Uri.withAppendedPath(newContactUri,
                        Contacts.People.Phones.CONTENT_DIRECTORY);
                // Cleared so the name value is not sent again with the phone row.
                values.clear();
                // set the value to the Type_MOBILE so this will have the "mobile" tag
                values.put(Contacts.People.Phones.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                values.put(Contacts.People.Phones.NUMBER, phone);
                RuntimeContext.getContext().getContentResolver()
                        .insert(newPhoneUri, values);
            }
            result = true;
        } catch (Exception ex) {
            Log.e(TAG, "save contact failed -- " + ex.toString());
        }
        return result;
    }

    @Override
    public boolean isnew(String phone) {
        boolean result = false;
        // The number is encoded so characters such as spaces or a plus sign stay inside one path
        // segment of the lookup URI.
        Uri url = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone));
        Cursor cursor = RuntimeContext.getContext().getContentResolver().query(url, new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER
                }, null, null, null);
        // A null cursor leaves result false, so isnew reports true; for a number already stored
        // moveToFirst is true and isnew returns false.
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }
        return !result;
    }


    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code ends here without a callback; the model's
        // fail function is not called on these paths.
        if (requestCode == CONTACT_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactUri = data.getData();
                if (contactUri == null) {
                    Log.e(TAG, "uri is null");
                    return;
                }
                // Queries all columns of the picked row; the cursor is managed by the root
                // activity and is not closed here.
                Cursor cursor = RuntimeContext.getRootActivity().managedQuery(contactUri, null, null, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int displayNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        String name = cursor.getString(displayNameIndex);
                        int phoneNumberIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
                        String number = cursor.getString(phoneNumberIndex);

                        // The success function runs only when the row exists and a function was
                        // set, and receives the name and then the number.
                        LuaFunction successFunction = model.getSuccessFunction();
                        if (successFunction != null) {
                            successFunction.executeWithoutReturnValue(name, number);
                        }
                    }
                }
            }

        }
    }
}
