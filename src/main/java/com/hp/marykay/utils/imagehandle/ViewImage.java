/*
 * Shows the edited image full screen under a toolbar whose two buttons close the activity; only
 * the done button sets RESULT_OK first. onCreate builds the views and sizes panelRect from the app
 * window minus 44 dip. It then loads the bitmap from EditImage2.OUTPUT_SRC on a worker thread and
 * passes an ImageView to the UI thread, which fits the image to the panel along one axis. The
 * fitted scale goes into centerMatrixArray and the scale that fills the panel into
 * fitXYMartixArray. The ImageView's touch handler reads both arrays, along with mode, moveable and
 * the start-of-gesture fields, to pan and pinch-zoom within bounds.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.marykay.R;
import com.hp.marykay.utils.BitmapUtils;

public class ViewImage extends Activity {
	private RelativeLayout toolbar;
	private RelativeLayout draw;
	private RelativeLayout container;
	private Button back;
	private Button done;
	public static PageSandbox pageSandbox;
	/**
	 * Assigned on the worker thread, read by the UI runnable and the touch handler, and recycled
	 * in onDestroy.
	 */
	private Bitmap src;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		container = new RelativeLayout(this);
		setContentView(container);
		toolbar = new RelativeLayout(this);
		toolbar.setBackgroundResource(R.drawable.toolbar_bg);
		// The drawing area is laid out BELOW this id, so the two values must match.
		toolbar.setId(1010);
		back = new Button(this);
		back.setText("继续编辑");
		back.setTextColor(0xffffffff);
		back.setBackgroundResource(R.drawable.toolbar_button);
		back.setTextSize(14);
		done = new Button(this);
		done.setText("上传");
		done.setTextColor(0xffffffff);
		done.setBackgroundResource(R.drawable.toolbar_button);
		done.setTextSize(14);
		TextView title = new TextView(this);
		title.setText("图片预览");
		title.setTextColor(0xffffffff);
		title.setTextSize(16);
		View.OnClickListener oc = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons share this listener, so back finishes with the default result.
				if (v == done) {
					setResult(RESULT_OK);
				}
				finish();
			}
		};
		back.setOnClickListener(oc);
		done.setOnClickListener(oc);

		// 位置控制
		RelativeLayout.LayoutParams toolbarLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, OSUtils.dip2pix(45));
		container.addView(toolbar, toolbarLP);

		RelativeLayout.LayoutParams btBackLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, OSUtils.dip2pix(36));
		btBackLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btBackLP.addRule(RelativeLayout.CENTER_VERTICAL);
		btBackLP.leftMargin = OSUtils.dip2pix(4);
		toolbar.addView(back, btBackLP);

		RelativeLayout.LayoutParams btDoneLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, OSUtils.dip2pix(36));
		btDoneLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btDoneLP.addRule(RelativeLayout.CENTER_VERTICAL);
		btDoneLP.rightMargin = OSUtils.dip2pix(4);
		toolbar.addView(done, btDoneLP);

		RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		toolbar.addView(title, titleLP);

		draw = new RelativeLayout(this);
		RelativeLayout.LayoutParams paintLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		paintLP.addRule(RelativeLayout.BELOW, 1010);
		container.addView(draw, paintLP);


		panelRect.top = 0;
		// The panel is the window size less 44 dip for the toolbar, and all pan and zoom limits
		// are measured against it.
		panelRect.bottom = CAPManager.getLastGlobalSandbox().deviceService
				.getAppWindowSize().height - OSUtils.dip2pix(44);
		panelRect.left = 0;
		panelRect.right = CAPManager.getLastGlobalSandbox().deviceService
				.getAppWindowSize().width;

		Thread th = new Thread() {
			public void run() {
				// When OUTPUT_SRC is null nothing is loaded, no ImageView is added and the drawing
				// area stays empty.
				if (EditImage2.OUTPUT_SRC != null) {
					src = BitmapUtils.loadImage(EditImage2.OUTPUT_SRC);
					final ImageView imageView = new ImageView(ViewImage.this) {
						public boolean onTouchEvent(MotionEvent event) {
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
							// Lifting the second finger sets NONE rather than DRAG, so panning
							// resumes only after a new ACTION_DOWN.
							case MotionEvent.ACTION_POINTER_UP:
								mode = MODE.NONE;
								break;
							case MotionEvent.ACTION_POINTER_DOWN:
								// Every MOVE rebuilds from this snapshot plus the total change
								// since the gesture began, so small steps never pile up.
								firstTouchMatrix.set(getImageMatrix()); // 获得当前图片的Matrix
								scaleStartTouchDistance = distance(event);
								scaleStartTouchMiddlePoint = mid(event);
								mode = MODE.ZOOM;
								break;
							case MotionEvent.ACTION_DOWN:
								firstTouchMatrix.set(getImageMatrix());
								dragStartTouchPoint.set(event.getX(),
										event.getY());
								mode = MODE.DRAG;
								break;
							case MotionEvent.ACTION_UP:
								mode = MODE.NONE;
								break;
							case MotionEvent.ACTION_MOVE:
								// 拖动时候的移动
								if (mode == MODE.DRAG && moveable) {
									Matrix c = new Matrix();
									c.set(firstTouchMatrix);

									float[] ft = new float[9];
									c.getValues(ft);
									// The left offset xx must stay between maxX and 0 so no edge
									// leaves the panel. With panel width 1080 and image width 2000
									// at scale 1, maxX is -920, and a drag giving xx = 50 becomes
									// tx = -sx_1, which puts the left edge at 0.
									float sx_1 = ft[Matrix.MTRANS_X], sy_1 = ft[Matrix.MTRANS_Y], m = ft[Matrix.MSCALE_X];
									float maxX = -Math.abs(panelRect.width()
											- src.getWidth() * m);
									float maxY = -Math.abs(panelRect.height()
											- src.getHeight() * m);
									float xx = event.getX()
											- dragStartTouchPoint.x + sx_1;
									float yy = event.getY()
											- dragStartTouchPoint.y + sy_1;
									float tx = event.getX()
											- dragStartTouchPoint.x;
									float ty = event.getY()
											- dragStartTouchPoint.y;
									if (xx > 0)
										tx = -sx_1;
									else if (xx < maxX) {
										tx = maxX - sx_1;
									}
									if (yy > 0)
										ty = -sy_1;
									else if (yy < maxY) {
										ty = maxY - sy_1;
									}

									c.postTranslate(tx, ty);
									setImageMatrix(c);
								} else if (mode == MODE.ZOOM) {
									Matrix c = new Matrix();
									c.set(firstTouchMatrix);
									float[] ft = new float[9];
									c.getValues(ft);
									float m = ft[Matrix.MSCALE_X];

									// This is the ratio of the current finger spread to the
									// starting spread; 1.5 means the fingers are 50% farther
									// apart.
									float deltaScale = distance(event)
											/ scaleStartTouchDistance;

									// 放大时候中心点劲量与屏幕中心点接近
									if (centerMatrixArray[0] < 1) {

										// Zoom runs only while the fitted scale is below 1. Until
										// moveable is set, the pivot is the panel centre so the
										// image stays centred; after that it is the starting
										// finger midpoint.
										float smdpx = moveable ? scaleStartTouchMiddlePoint.x
												: panelRect.centerX();
										float smdpy = moveable ? scaleStartTouchMiddlePoint.y
												: panelRect.centerY();

										// 判断放大还是缩小
										deltaScale = (m * deltaScale) <= centerMatrixArray[0] ? centerMatrixArray[0]
												/ m
												: (m * deltaScale) >= 1 ? 1 / m
														: deltaScale;
										// The ternary keeps m*deltaScale within the fitted scale
										// and 1. With fitted 0.5, current 0.8 and spread ratio 2,
										// the product is 1.6, so deltaScale becomes 1/0.8 = 1.25
										// and the final scale is 1. The trial matrix d tests the
										// result before c is changed.
										Matrix d = new Matrix();
										d.set(c);
										d.postScale(deltaScale, deltaScale,
												smdpx, smdpy);
										float[] fts = new float[9];
										d.getValues(fts);
										float spx = fts[Matrix.MTRANS_X], spy = fts[Matrix.MTRANS_Y];
										float maxX = -Math.abs(panelRect
												.width()
												- src.getWidth() * fts[0]);
										float maxY = -Math.abs(panelRect
												.height()
												- src.getHeight() * fts[0]);

										if (moveable) {
											// A moveable zoom is applied only if the trial offsets
											// lie strictly inside maxX..0 and maxY..0 and the new
											// scale is not below the fill scale.
											if (spx > maxX && spx < 0
													&& spy > maxY && spy < 0) {
												if (m * deltaScale >= fitXYMartixArray[0]) {
													c.postScale(deltaScale,
															deltaScale, smdpx,
															smdpy);
													setImageMatrix(c);
												}

											}
										} else {
											c.postScale(deltaScale, deltaScale,
													smdpx, smdpy);
											setImageMatrix(c);
											// Once the scale passes the fill scale, the image
											// covers the panel and dragging is allowed. Nothing in
											// the shown code clears this flag again.
											if (fitXYMartixArray != null
													&& m * deltaScale > fitXYMartixArray[0]) {
												moveable = true;
											}
										}
									}
								}
								break;
							default:
								break;
							}
							return true;
						}

						// Reads pointer 1, so it is called only on POINTER_DOWN and during ZOOM,
						// when two fingers are down.
						private float distance(MotionEvent event) {
							float x = event.getX(0) - event.getX(1);
							float y = event.getY(0) - event.getY(1);
							return (float) Math.sqrt(x * x + y * y);
						}

						private PointF mid(MotionEvent event) {
							float x = event.getX(0) + event.getX(1);
							float y = event.getY(0) + event.getY(1);
							PointF point = new PointF();
							point.set(x / 2, y / 2);
							return point;
						}
					};
					Runnable rn = new Runnable() {

						@Override
						public void run() {

							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							draw.addView(imageView, lp);
							draw.setBackgroundColor(0xff000000);
							imageView.setScaleType(ImageView.ScaleType.MATRIX);
							imageView.setImageBitmap(src);

							// fit is true when the image is relatively taller than the panel, so
							// height limits the scale. For a 1080x1700 panel and a 1000x2000
							// image, m = 1700/2000 = 0.85, and the image is centred across by
							// (1080-850)/2 = 115.
							boolean fit = panelRect.height() / panelRect.width() < (src
									.getHeight() + 0f) / src.getWidth(); // 是否适合高度

							float m = fit ? panelRect.height()
									/ src.getHeight() : panelRect.width()
									/ src.getWidth();

							Matrix c = new Matrix();
							Matrix d = new Matrix();

							// 计算平移值
							c.postScale(m, m);
							d.set(c);

							if (fit) {
								c.postTranslate(
										Math.abs((panelRect.width()
												- (src.getWidth() * m)) / 2),
										0);
							} else {
								c.postTranslate(
										0,
										(panelRect.height() - (src.getHeight() * m)) / 2);
							}

							imageView.setImageMatrix(c);

							// The centred, fitted scale stored here is the smallest zoom allowed.
							c.getValues(centerMatrixArray);

							// d scales further until the other axis fills the panel. In the
							// example, 1080/(1000*0.85) is about 1.27 more, for a total of 1.08,
							// which is the threshold that unlocks moveable.
							if (fit) {
								// 平铺的时候应按照原来的缩放值(m)
								m = panelRect.width()
										/ (src.getWidth() * m);
								d.postScale(m, m);
								d.getValues(fitXYMartixArray);
								d.postTranslate(
										0,
										(panelRect.height() - (fitXYMartixArray[0] * src
												.getHeight())) / 2);
							} else {
								m = panelRect.height()
										/ (src.getHeight() * m);
								d.postScale(m, m);
								d.getValues(fitXYMartixArray);
								d.postTranslate(
										(panelRect.width() - (fitXYMartixArray[0] * src
												.getWidth())) / 2, 0);
							}
							imageView.setImageMatrix(c);
							// Re-reading after the translate also copies the centring offsets, but
							// only index 0, the scale, is read later.
							d.getValues(fitXYMartixArray);
							// If filling the panel would need a scale of 1 or more, the array is
							// set to null, and zooming then never enters moveable mode.
							if (fitXYMartixArray[0] >= 1) {
								fitXYMartixArray = null;
							}
						}
					};
					runOnUiThread(rn);
				}
			};
		};
		th.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// src is still null if OUTPUT_SRC was null, and recycling frees the bitmap's pixel memory.
		if (src != null && !src.isRecycled()) {
			src.recycle();
		}
	}

	public enum MODE {
		NONE, DRAG, ZOOM
	}

	private PointF dragStartTouchPoint = new PointF();
	private float scaleStartTouchDistance = 0;// 缩放时手指放下触屏上下触点距离
	private PointF scaleStartTouchMiddlePoint = new PointF();// 缩放时手指放下的触屏上两点中间点
	private Matrix firstTouchMatrix = new Matrix();// 用于缩放前图形保存
	private MODE mode = MODE.NONE;
	// 图片移动界限处理
	private RectF panelRect = new RectF();
	/**
	 * Index 0 is the minimum zoom scale, and zooming happens only while it is below 1.
	 */
	private float[] centerMatrixArray = new float[9];
	/**
	 * Index 0 is the scale at which the image fills the panel.
	 */
	private float[] fitXYMartixArray = new float[9];
	/**
	 * Starts false, so dragging is ignored and the first pinches zoom about the panel centre.
	 */
	private boolean moveable = false;

}
