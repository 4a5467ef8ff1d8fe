/*
 * Sends several images with a text description directly to another app's explicitly named share
 * component, using ACTION_SEND_MULTIPLE. It builds one URI for each image path: a FileProvider URI
 * on API 24 and above, and a file URI below that.
 */
package com.hp.marykay.sns;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.service.IService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidWechatServiceImpl implements IService {

    Context context;


    public AndroidWechatServiceImpl(Context context) {
        this.context = context;
    }


    @UIThread
    public void shareToWX(String description, List images) {
        Intent intent = new Intent();
        // Because the component is explicit, no chooser appears; if that app is not installed,
        // startActivity throws ActivityNotFoundException.
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        // NEW_TASK lets startActivity work when the stored context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra("Kdescription", description);
        ArrayList<Uri> uriList = new ArrayList<Uri>();

        // The list is raw, and each element must be a String path; anything else fails the cast
        // with ClassCastException.
        for (Object image : images) {
            final Uri imageUri;
            if (Build.VERSION.SDK_INT >= 24) {
                // The authority is the package name plus ".fileprovider", so a provider with
                // exactly that authority must be declared.
                imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File((String) image));
            } else {
                imageUri = Uri.fromFile(new File((String) image));
            }
            uriList.add(imageUri);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        context.startActivity(intent);
    }


    @Override
    public boolean singleton() {
        return true;
    }
}
