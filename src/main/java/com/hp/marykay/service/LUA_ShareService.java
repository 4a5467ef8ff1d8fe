/*
 * Lets Lua scripts share text and an optional sandbox image through an Android ACTION_SEND intent.
 * The map form checks the input, turns the image path into a content or file URI depending on API
 * level, and maps a recognized shareTo value to a target package. With no target it opens the
 * system chooser; with a target it sends the intent straight to that package. The Lua state set by
 * setCurrentState supplies the sandbox and the context used to find files and launch activities.
 */
package com.hp.marykay.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.hp.eos.android.service.IService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.hp.eos.luajava.PackedArray;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LUA_ShareService implements LuaTableCompatibleState, IService {
    LuaState luaState;

    @Override
    public void setCurrentState(LuaState luaState) {
        this.luaState = luaState;
    }

    /**
     * Returns a PackedArray of "NO" plus a message when both text and image are empty. Otherwise
     * it returns "YES" once the activity is started, which does not show whether the user finishes
     * the share.
     */
    public PackedArray share(Map arg) {
        String text = "";
        if (arg.containsKey("text")) {
            text = String.valueOf(arg.get("text"));
        }
        String image = null;
        if (arg.containsKey("image")) {
            image = String.valueOf(arg.get("image"));
        }
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(image))
            return new PackedArray("NO", "missing text or image to share.");

        //shareTo type
        String shareTo = null;
        if (arg.containsKey("shareTo")) {
            shareTo = String.valueOf(arg.get("shareTo"));
        }
        String packageName = null;
        // Only two shareTo values select a package. Any other value, or none, leaves packageName
        // null and falls back to the chooser.
        if ("line".equals(shareTo)) {
            packageName = "jp.naver.line.android";
        } else if ("whatsapp".equals(shareTo)) {
            packageName = "com.whatsapp";
        }
        Uri uri = null;
        if (!StringUtils.isEmpty(image)) {
            // From API 24 on, file URIs cannot be passed to other apps. Those versions build a
            // FileProvider URI with the authority set to the package name plus ".fileprovider",
            // and older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(OSUtils.getSandbox(this.luaState).getGlobalSandbox().getContext(), OSUtils.getSandbox(this.luaState).getGlobalSandbox().getContext().getPackageName() + ".fileprovider", OSUtils.getSandbox(this.luaState).resolveFile(image));
            } else {
                uri = Uri.fromFile(OSUtils.getSandbox(this.luaState).resolveFile(image));
            }
        }
        if (StringUtils.isEmpty(packageName)) {
            share(text, uri);
            return new PackedArray("YES");
        } else {
            share(text, uri, packageName);
            return new PackedArray("YES");
        }
    }

    public void share(String text, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The same text goes into three extras so that receivers reading different keys all get
        // it.
        intent.putExtra(Intent.EXTRA_TEXT, "" + text);//share String
        intent.putExtra("sms_body", "" + text);//share String
        intent.putExtra("Kdescription", "" + text);//share String
        String type = "text/plain";
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);//share image
            type = "image/*";
        }
        intent.setType(type);
        OSUtils.getSandbox(this.luaState).getGlobalSandbox().getContext().startActivity(Intent.createChooser(intent, ""));
    }

    public void share(String text, Uri uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "" + text);//share String
        intent.putExtra("sms_body", "" + text);//share String
        intent.putExtra("Kdescription", "" + text);//share String
        // Restricting the intent to one package skips the chooser. If no installed activity
        // matches, startActivity throws ActivityNotFoundException.
        intent.setPackage(packageName);
        String type = "text/plain";
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);//share image
            type = "image/*";
        }
        intent.setType(type);
        OSUtils.getSandbox(this.luaState).getGlobalSandbox().getContext().startActivity(intent);
    }

    @Override
    public boolean singleton() {
        return true;
    }
}
