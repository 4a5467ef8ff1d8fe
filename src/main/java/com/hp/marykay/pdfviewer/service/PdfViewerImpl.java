/*
 * Singleton service that opens a PDF file path in the PdfViewer activity, starting it from the
 * runtime's current activity, and returns 1 or 0 to say whether it did.
 */
package com.hp.marykay.pdfviewer.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;

import java.io.File;

public class PdfViewerImpl extends AbstractLuaTableCompatible implements IService {
  private static final String TAG = PdfViewerImpl.class.getSimpleName();

  private Context context;

  public PdfViewerImpl(Context context) {
    this.context = context;
  }

  public PdfViewerImpl() {}

  @Override
  public boolean singleton() {
    return true;
  }

  /**
   * A missing file returns 0 before any activity starts, so a PdfViewer started from here receives
   * a path that existed at call time.
   */
  public int open(String path) {
    Intent intent = new Intent(RuntimeContext.getCurrentActivity(), PdfViewer.class);
    Bundle bundle = new Bundle();
     File f = new File(path);
    if(!f.exists())
    {
    
    	return  0;
    }
    bundle.putString("path", path);
    intent.putExtras(bundle);
    RuntimeContext.getCurrentActivity().startActivity(intent);
    Log.i(TAG, "open " + path);
    return 1;
  }
}
