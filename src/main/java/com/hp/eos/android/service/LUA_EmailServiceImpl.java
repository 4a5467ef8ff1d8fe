/*
 * Builds a send intent from a map passed in from Lua and opens a chooser for it on the current
 * activity. The map's "recipients", "ccrecipients" and "bccrecipients" lists become address
 * arrays, and "subject" and "body" become text extras. A non-empty "attachments" list turns the
 * intent into a multi-send that carries file URIs. Missing keys are skipped, and an argument that
 * is not a HashMap does nothing.
 */
package com.hp.eos.android.service;

import android.content.Intent;
import android.net.Uri;

import com.hp.eos.android.conf.CAPManager;

import java.util.ArrayList;
import java.util.HashMap;

public class LUA_EmailServiceImpl implements IService {
	public void send(final Object params) {
		if (params instanceof HashMap) {
			HashMap<Object, Object> luaTable = (HashMap<Object, Object>) params;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			if (luaTable.get("recipients") != null) {
				ArrayList<String> to = (ArrayList<String>) luaTable
						.get("recipients");
				// The list is copied into a String array because the address extras are read as
				// arrays; an empty list gives an empty array and still sets the extra.
				String[] tos = new String[to.size()];
				for (int i = 0; i < tos.length; i++) {
					tos[i] = to.get(i);
				}
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
			}
			if (luaTable.get("ccrecipients") != null) {
				ArrayList<String> to = (ArrayList<String>) luaTable
						.get("ccrecipients");
				String[] tos = new String[to.size()];
				for (int i = 0; i < tos.length; i++) {
					tos[i] = to.get(i);
				}
				intent.putExtra(android.content.Intent.EXTRA_CC, tos);
			}
			if (luaTable.get("bccrecipients") != null) {
				ArrayList<String> to = (ArrayList<String>) luaTable
						.get("bccrecipients");
				String[] tos = new String[to.size()];
				for (int i = 0; i < tos.length; i++) {
					tos[i] = to.get(i);
				}
				intent.putExtra(android.content.Intent.EXTRA_BCC, tos);
			}
			if (luaTable.get("subject") != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT,
						(String) luaTable.get("subject"));
			}
			if (luaTable.get("body") != null) {
				intent.putExtra(Intent.EXTRA_TEXT,
						(String) luaTable.get("body"));
			}
			if (luaTable.get("attachments") != null) {
				ArrayList<HashMap> images = (ArrayList<HashMap>) luaTable
						.get("attachments");
				if (images.size() > 0) {
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (int i = 0; i < images.size(); i++) {
						uris.add(Uri.parse("file://"
								+ images.get(i).get("data")));
					}
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					intent.setType("image/*");
					intent.setType("message/rfc822");
					// Several streams need ACTION_SEND_MULTIPLE, which reads EXTRA_STREAM as a
					// list of URIs.
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				}
			}
			Intent it = Intent.createChooser(intent, "mail send");
			CAPManager.getCurrentActivity().startActivity(it);
		}
	}

	@Override
	public boolean singleton() {
		return true;
	}
}
