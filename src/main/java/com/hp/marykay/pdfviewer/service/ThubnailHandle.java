/*
 * Acts as the PDFView scroll handle and, next to it, builds a bottom strip of page thumbnails plus
 * a "page / total" box. setupLayout renders every page of filename with Pdfium and shrinks the PDF
 * view to free the bottom tenth. It then attaches the strip and box to the PDF view's parent and
 * puts the handle inside the PDF view. The ScrollHandle callbacks move the handle, highlight the
 * current thumbnail and slide the strip, dragging the handle scrolls the document, and
 * destroyLayout detaches what setupLayout added.
 */
package com.hp.marykay.pdfviewer.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.Util;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.marykay.R;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThubnailHandle extends RelativeLayout implements ScrollHandle {

  /**
   * Handle sides in dp; the long side lies across the scroll axis, and HANDLE_SHORT also bounds
   * how far setPosition lets the handle travel.
   */
  private static final int HANDLE_LONG = 65;

  private static final int HANDLE_SHORT = 40;

  private static final int DEFAULT_TEXT_SIZE = 16;

  /**
   * Grip offset within the handle, recomputed by calculateMiddle after each move; setPosition
   * subtracts it and onTouchEvent divides it by the handle length to get the document offset.
   */
  private float relativeHandlerMiddle = 0;

  protected TextView textView;

  protected Context context;

  private PDFView pdfView;

  private float currentPos;

  private Handler handler = new Handler();

  private boolean inverted;

  String filename = null;

  public ThubnailHandle(Context context, boolean inverted) {
    super(context);
    this.context = context;
    this.inverted = inverted;
    textView = new TextView(context);
    setVisibility(INVISIBLE);
    setTextColor(Color.BLACK);
    setTextSize(DEFAULT_TEXT_SIZE);
  }

  /**
   * Non-inverted handle that keeps the PDF path setupLayout renders thumbnails from; PdfViewer
   * creates it this way.
   */
  public ThubnailHandle(Context context, String filename) {
    this(context, false);
    this.filename = filename;
  }

  /**
   * Thumbnail views only, one per rendered page and without the gap views, so an index is a
   * zero-based page number.
   */
  ImageView frames[];

  @Override
  public void setupLayout(PDFView pdf) {
    // totalheight is read before the PDF view shrinks, so all strip and box positions use the
    // original height; 1920 px gives iheight 192 - 2 * 5 = 182.
    int totalheight = pdf.getHeight();
    // thumbnail strip takes the bottom tenth of the view
    iheight = (int) ((1 - 0.90f) * totalheight - shift * 2);
    fullwidth = 0;
    this.fl = new MyHSV(RuntimeContext.getCurrentActivity());

    this.fl.setVerticalScrollBarEnabled(false);
    this.fl.setHorizontalScrollBarEnabled(false);
    this.group = new LinearLayout(RuntimeContext.getCurrentActivity());
    Log.i("PDF", "" + pdf.getWidth());
    Log.i("PDF", "" + pdf.getHeight());
    // The PDF keeps 88% of its height and moves down 2%, ending at the 90% line where the strip
    // begins. getHeight still reports the old height until the next layout, so with 1920 px the
    // view becomes 1689 tall at y 38.
    pdf.getLayoutParams().height = (int) (pdf.getHeight() * .88f);
    pdf.setLayoutParams(pdf.getLayoutParams());
    Log.i("PDF", "" + pdf.getLayoutParams().height);

    pdf.setY((int) (pdf.getHeight() * 0.02f));
    LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    group.setLayoutParams(lparam);

    List<ImageView> ls = new ArrayList<ImageView>();
    // Scales each page to iheight tall, keeping its aspect ratio in integer math: a 612 x 792 page
    // at iheight 100 gives 61200 / 792 = 77 px wide.
    List<Bitmap> b = generateImagesFromPdf(Uri.fromFile(new File(filename)));
    for (Bitmap image : b) {
      Bitmap resized = Bitmap.createScaledBitmap(
        image,
        (iheight * image.getWidth()) / image.getHeight(),
        iheight,
        false
      );
      ImageView iv = new ImageView(RuntimeContext.getCurrentActivity());
      iv.setImageBitmap(resized);
      iv.setX(shift);
      iv.setY(0);
      group.addView(iv);
      ls.add(iv);
      iwidth = resized.getWidth();
      fullwidth += resized.getWidth();

      // A blank shift-wide bitmap forms the gap after each thumbnail; its width counts in
      // fullwidth, but it stays out of frames.
      Bitmap b2 = Bitmap.createBitmap(shift, 1, Bitmap.Config.ARGB_8888);
      iv = new ImageView(RuntimeContext.getCurrentActivity());
      iv.setImageBitmap(b2);
      iv.setX(4000);
      iv.setY(0);
      group.addView(iv);
      fullwidth += b2.getWidth();
    }

    frames = ls.toArray(new ImageView[b.size()]);
    // Page 1 starts highlighted with a 3 px black frame; the catch covers a document that rendered
    // no pages, leaving frames empty.
    try {
      frames[0].setBackgroundColor(Color.BLACK);
      frames[0].setPadding(3, 3, 3, 3);
      frames[0].setCropToPadding(true);
    } catch (Throwable r) {}
    Bitmap b2 = Bitmap.createBitmap(1000, 1, Bitmap.Config.ARGB_8888);
    ImageView iv = new ImageView(RuntimeContext.getCurrentActivity());
    iv.setImageBitmap(b2);
    iv.setX(4000);
    iv.setY(0);
    group.addView(iv);

    int handleWidth, handleHeight;
    int align;
    Drawable background;
    if (pdf.isSwipeVertical()) {
      handleWidth = HANDLE_LONG;
      handleHeight = HANDLE_SHORT;
      if (inverted) {
        // left
        align = ALIGN_PARENT_LEFT;
        background = ContextCompat.getDrawable(context, R.drawable.default_scroll_handle_left);
      } else {
        // right
        align = ALIGN_PARENT_RIGHT;
        background = ContextCompat.getDrawable(context, R.drawable.default_scroll_handle_right);
      }
    } else {
      handleWidth = HANDLE_SHORT;
      handleHeight = HANDLE_LONG;
      if (inverted) {
        // top
        align = ALIGN_PARENT_TOP;
        background = ContextCompat.getDrawable(context, R.drawable.default_scroll_handle_top);
      } else {
        // bottom
        align = ALIGN_PARENT_BOTTOM;
        background = ContextCompat.getDrawable(context, R.drawable.default_scroll_handle_bottom);
      }
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      setBackgroundDrawable(background);
    } else {
      setBackground(background);
    }

    RelativeLayout.LayoutParams lp = new LayoutParams(
      Util.getDP(context, handleWidth),
      Util.getDP(context, handleHeight)
    );
    lp.setMargins(0, 0, 0, 0);

    RelativeLayout.LayoutParams tvlp = new LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    );
    tvlp.addRule(CENTER_IN_PARENT, -1);
    addView(textView, tvlp);
    // The strip sits shift px below the 90% line of the original height and hangs off the PDF
    // view's parent, below the shrunken document.
    this.fl.setY(totalheight * 0.90f + shift);
    lp.addRule(align);
    this.fl.addView(group);
    ((ViewGroup) pdf.getParent()).addView(this.fl);
    // pdfView is set only here, so the other callbacks expect setupLayout to have run.
    pdf.addView(this, lp);
    this.pdfView = pdf;
    centertext = new LinearLayout(RuntimeContext.getCurrentActivity());
    centertext.setLayoutParams(new LinearLayout.LayoutParams(200, 80));
    // The 200 x 80 box is centered by subtracting half its width and raised by half its height, so
    // it straddles the strip's top edge.
    centertext.setX((pdf.getWidth() / 2f) - 100);
    centertext.setY(totalheight * 0.90f - 40);
    centertext.setAlpha(0.8f);
    centertext.setBackgroundColor(Color.BLACK);
    ctext = new TextView(RuntimeContext.getCurrentActivity());
    RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.MATCH_PARENT
    );
    ctext.setLayoutParams(l);
    ctext.setGravity(Gravity.CENTER);
    ctext.setTextColor(Color.WHITE);
    centertext.addView(ctext);
    ((ViewGroup) pdf.getParent()).addView(centertext);
  }

  LinearLayout centertext;

  /**
   * iwidth is the last thumbnail's width, which setCurrent uses for every thumbnail; fullwidth
   * totals thumbnails and gaps but not the trailing 1000 px view; shift is the gap and strip
   * padding in px.
   */
  int iwidth = 0;
  int fullwidth = 0;
  int shift = 5;

  /**
   * Strip container that neither intercepts nor consumes touches, so it never scrolls itself; the
   * strip moves only when setCurrent shifts the inner group.
   */
  public class MyHSV extends HorizontalScrollView {

    public MyHSV(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
    }

    public MyHSV(Context context) {
      super(context);
      init(context);
    }

    public MyHSV(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context);
    }

    void init(Context ctx) {
      this.setHorizontalFadingEdgeEnabled(false);
      this.setVerticalFadingEdgeEnabled(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
      return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      return false;
    }
  }

  int iheight = 200;
  FrameLayout fl = null;
  LinearLayout group = null;
  TextView ctext = null;

  /**
   * Moves the black frame to frames[current]; an out-of-range index is swallowed by the catch,
   * which leaves no thumbnail framed.
   */
  private void setCurrent(int current) {
    for (ImageView im : frames) {
      try {
        im.setBackgroundColor(Color.TRANSPARENT);
        im.setPadding(0, 0, 0, 0);
        im.setCropToPadding(false);
      } catch (Throwable r) {}
    }
    try {
      frames[current].setBackgroundColor(Color.BLACK);
      frames[current].setPadding(3, 3, 3, 3);
      frames[current].setCropToPadding(true);
    } catch (Throwable r) {}
    // Left edge of the current thumbnail in the group. With view width 1000, iwidth 95, shift 5
    // and current 12, middle is 1200, so the group moves to 1000 - 1200 - 95 - 5 = -300 and the
    // thumbnail lands at 900 to 995. A strip that would end short of the right edge is pinned to
    // end exactly there.
    int middle = (shift + iwidth) * current;
    if (middle > pdfView.getWidth()) {
      // viewing right part
      int shift = pdfView.getWidth() - middle - iwidth - this.shift;
      if (shift + fullwidth < pdfView.getWidth()) {
        // fix for empty views on the right
        shift = pdfView.getWidth() - fullwidth;
      }
      group.setX(shift);
    } else if (fullwidth < pdfView.getWidth()) {
      group.setX((pdfView.getWidth() - fullwidth) / 2);
    } else {
      group.setX(0);
    }
  }

  /**
   * Call only on UI thread
   */
  @Override
  public void destroyLayout() {
    pdfView.removeView(this);
    removeView(textView);
    // The parent checks let this run when the strip or box is already detached.
    if (fl != null && fl.getParent() != null) {
      ((ViewGroup) fl.getParent()).removeView(fl);
    }
    if (centertext != null && centertext.getParent() != null) {
      ((ViewGroup) centertext.getParent()).removeView(centertext);
    }
  }

  @Override
  public void setScroll(float position) {
    // position is a fraction of the document, scaled to the view length on the scroll axis; a
    // pending delayed hide is cancelled while the handle counts as shown.
    if (!shown()) {
      show();
    } else {
      handler.removeCallbacks(hidePageScrollerRunnable);
    }
    setPosition(
      (pdfView.isSwipeVertical() ? pdfView.getHeight() : pdfView.getWidth()) *
      position
    );
    movePreview(position);
  }

  private void setPosition(float pos) {
    if (Float.isInfinite(pos) || Float.isNaN(pos)) {
      return;
    }
    float pdfViewSize = pdfView.isSwipeVertical()
      ? pdfView.getHeight()
      : pdfView.getWidth();
    // Subtracts the grip offset, then clamps between 0 and the view length minus HANDLE_SHORT in
    // px: a 1000 px view at dp scale 3 allows 0 to 880.
    pos -= relativeHandlerMiddle;
    if (pos < 0) {
      pos = 0;
    } else if (pos > pdfViewSize - Util.getDP(context, HANDLE_SHORT)) {
      pos = pdfViewSize - Util.getDP(context, HANDLE_SHORT);
    }

    if (pdfView.isSwipeVertical()) {
      setY(pos);
    } else {
      setX(pos);
    }
    calculateMiddle();
    invalidate();
  }

  private void calculateMiddle() {
    float pos, viewSize, pdfViewSize;
    if (pdfView.isSwipeVertical()) {
      pos = getY();
      viewSize = getHeight();
      pdfViewSize = pdfView.getHeight();
    } else {
      pos = getX();
      viewSize = getWidth();
      pdfViewSize = pdfView.getWidth();
    }
    // Rescales position plus old offset from view length to handle length: x 400, offset 0, a 1000
    // px view and a 120 px handle give 400 / 1000 * 120 = 48.
    relativeHandlerMiddle = ((pos + relativeHandlerMiddle) / pdfViewSize) * viewSize;
  }

  private void movePreview(float pos) {
  }

  private Runnable hidePageScrollerRunnable = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };

  @Override
  public void hideDelayed() {
    // setScroll and a new press remove this runnable, so continued scrolling or touching postpones
    // the hide.
    handler.postDelayed(hidePageScrollerRunnable, 1000);
  }

  @Override
  public void setPageNum(int pageNum) {
    // pageNum is 1-based: page 3 of 12 highlights frames[2] and shows "3 / 12", the total being
    // the number of rendered thumbnails.
    String text = String.valueOf(pageNum);
    if (!textView.getText().equals(text)) {
      textView.setText(text);
    }
    setCurrent(pageNum - 1);
    ctext.setText(pageNum + " / " + frames.length);
  }

  @Override
  public boolean shown() {
    return getVisibility() == VISIBLE;
  }

  @Override
  public void show() {
    group.setVisibility(VISIBLE);
    centertext.setVisibility(VISIBLE);
  }

  @Override
  public void hide() {
    setVisibility(INVISIBLE);
    centertext.setVisibility(INVISIBLE);
  }

  public void setTextColor(int color) {
    textView.setTextColor(color);
  }

  public void setTextSize(int size) {
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
  }

  private boolean isPDFViewReady() {
    // Drags act only on a loaded document with pages that does not fit the view, since otherwise
    // there is nothing to scroll.
    return pdfView != null && pdfView.getPageCount() > 0 && !pdfView.documentFitsView();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    if (!isPDFViewReady()) {
      return super.onTouchEvent(event);
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        pdfView.stopFling(); // stop fling if happening
        handler.removeCallbacks(hidePageScrollerRunnable);
        if (pdfView.isSwipeVertical()) {
          currentPos = event.getRawY() - getY();
        } else {
          currentPos = event.getRawX() - getX();
        }
      // No break above: a press also runs the move step, using the grip offset just recorded.
      case MotionEvent.ACTION_MOVE:
        if (pdfView.isSwipeVertical()) {
          setPosition(event.getRawY() - currentPos + relativeHandlerMiddle);
          pdfView.setPositionOffset(relativeHandlerMiddle / getHeight(), false);
        } else {
          setPosition(event.getRawX() - currentPos + relativeHandlerMiddle);
          pdfView.setPositionOffset(relativeHandlerMiddle / getWidth(), false);
        }
        movePreview((event.getRawX() - currentPos + relativeHandlerMiddle) / pdfView.getWidth());
        return true;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_UP:
        hideDelayed();
        pdfView.performPageSnap();
        return true;
    }

    return super.onTouchEvent(event);
  }

  /**
   * Renders each page at its size in PDF points into an ARGB_8888 bitmap and keeps them all, so
   * one 612 x 792 page takes 1,938,816 bytes. Any exception stops rendering and returns the pages
   * done so far, possibly none.
   */
  List<Bitmap> generateImagesFromPdf(Uri pdfUri) {
    List<Bitmap> ret = new ArrayList<Bitmap>();

    int pageNumber = 0;
    PdfiumCore pdfiumCore = new PdfiumCore(RuntimeContext.getCurrentActivity());
    try {
      ParcelFileDescriptor fd = RuntimeContext
        .getCurrentActivity()
        .getContentResolver()
        .openFileDescriptor(pdfUri, "r");
      PdfDocument pdfDocument = pdfiumCore.newDocument(fd);

      pageNumber = pdfiumCore.getPageCount(pdfDocument);
      for (int i = 0; i < pageNumber; i++) {
        pdfiumCore.openPage(pdfDocument, i);
        int width = pdfiumCore.getPageWidthPoint(pdfDocument, i);
        int height = pdfiumCore.getPageHeightPoint(pdfDocument, i);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pdfiumCore.renderPageBitmap(
          pdfDocument,
          bmp,
          i,
          0,
          0,
          width,
          height
        );
        ret.add(bmp);
      }
      pdfiumCore.closeDocument(pdfDocument); // important!
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Paints an opaque rounded rectangle of radius pixels, then draws the bitmap with SRC_IN so only
   * its pixels inside that shape remain; the corners come out transparent.
   */
  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
    Bitmap output = Bitmap.createBitmap(
      bitmap.getWidth(),
      bitmap.getHeight(),
      Bitmap.Config.ARGB_8888
    );
    Canvas canvas = new Canvas(output);

    final int color = 0xff000000;
    final Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    final RectF rectF = new RectF(rect);
    final float roundPx = pixels;

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(color);
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);

    return output;
  }
}
