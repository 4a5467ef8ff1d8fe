/*
 * Full-screen, untitled activity that shows the PDF whose path comes in the launching intent's
 * "path" extra, paged horizontally. A ThubnailHandle adds page thumbnails and a page counter built
 * from the same file.
 */
package com.hp.marykay.pdfviewer.service;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.hp.marykay.R;

import java.io.File;
import java.nio.file.Paths;

public class PdfViewer extends Activity {

static String TAG = PdfViewer.class.getSimpleName();
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  Log.i(TAG, "PdfViewer started");
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    WindowManager.LayoutParams.FLAG_FULLSCREEN);
  setContentView(R.layout.pdfview);
  PDFView pdf = findViewById(R.id.pdfView);
   Bundle extras = getIntent().getExtras();
         String filename =extras.getString("path");
    String getFile = filename;
    // Paths exists only from API 26, so older devices keep the path as given; normalizing turns
    // /a/./b/../c.pdf into /a/c.pdf.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getFile = Paths.get(getFile).normalize().toString();
    }

    pdf.fromUri(Uri.fromFile(new File(getFile)))
      .swipeHorizontal(true)
    .scrollHandle(new ThubnailHandle(this,extras.getString("path")))
      .load();
  }
}
