/*
 * Drives the scene camera screen's views, camera and picture state. Callers set the context and
 * root, then call calcViewSize and initUIForCamera, which finds the views, fills the panels and
 * opens the camera; setMasks may come before or after. The shared PicProcessor keeps the source,
 * mask and effect, and its listener puts rendered bitmaps into the preview and mask views. The
 * camera is open only in camera mode: a taken or chosen picture closes it and goBack reopens it,
 * while pictureShown, surfaceReady and camera together decide whether the preview runs.
 */
package com.hp.marykay.scenecamera.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.LUA_PhotoServiceImpl;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.adapters.AlbumAdapter;
import com.hp.marykay.scenecamera.adapters.PhotoAdapter;
import com.hp.marykay.scenecamera.handler.MaskButtonHandler;
import com.hp.marykay.scenecamera.handler.SceneCameraEventHandler;
import com.hp.marykay.scenecamera.lstns.AlwaysIgnoreTouchListener;
import com.hp.marykay.scenecamera.lstns.ButtonClickListener;
import com.hp.marykay.scenecamera.lstns.ZoomButtonClickListener;
import com.hp.marykay.scenecamera.model.Mask;
import com.hp.marykay.scenecamera.util.BitmapUtil;
import com.hp.marykay.scenecamera.util.Filters;
import com.hp.marykay.scenecamera.util.MaskButton;
import com.hp.marykay.scenecamera.util.PicProcessor;
import com.hp.marykay.scenecamera.util.SizeUtil;
import com.hp.marykay.scenecamera.view.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The scene camera's screen inside the widget's view: the camera preview with the scene mask over
 * it, the scene and effect panels, the album and photo lists, and the picture being edited. A
 * picture comes from the camera (fixed) or from the album (movable and zoomable); it is saved with
 * its mask and effect through the page's saveAlbum function.
 */
public class CameraFragment {

	private static final String TAG = "scenecamera";

	/**
	 * Only stored here, for other classes to fetch through getPageSandbox.
	 */
	private PageSandbox pageSandbox;
	private boolean dec29IssueFix1;
	private Context context;
	private View root;
	/**
	 * Called with the saved file's absolute path; while it is null the share button stays hidden.
	 */
	private LuaFunction onShare;
	/**
	 * Starts empty so the scene panel can be filled before setMasks; setMasks replaces the list
	 * object itself.
	 */
	private List<Mask> masks = new LinkedList<Mask>();
	/**
	 * Set in calcViewSize. Both panel fills need it, so calcViewSize must run before
	 * initUIForCamera.
	 */
	private SizeUtil sizeUtil;

	/**
	 * Null when no camera is open: none exists, opening failed, or a picture is being shown.
	 */
	private Camera camera;
	/**
	 * Camera index; falls back to 0 when it reaches the device's camera count.
	 */
	private int currentCameraId = 0;
	/**
	 * Refilled for each opened camera; getRotateDegree reads its facing and orientation.
	 */
	private final Camera.CameraInfo currentCameraInfo = new Camera.CameraInfo();
	/**
	 * The preview needs both the surface and an open camera; whichever becomes ready second starts
	 * it.
	 */
	private boolean surfaceReady;
	private boolean editable;
	/**
	 * While true the preview surface is hidden and startPreview does nothing.
	 */
	private boolean pictureShown;
	/**
	 * The last saved picture; sharing does nothing until it is set.
	 */
	private File savedFile;
	/**
	 * False until initUIForCamera has found the views; until then setMasks only stores the list.
	 */
	private boolean uiReady;

	private SurfaceView surfaceView;
	private ZoomImageView imagePreview;
	private ImageView maskView;
	private ImageButton takePicBtn;
	private ImageButton switchCameraBtn;
	private View gotoGalleryBtn;
	private View effectBtn;
	private View sceneBtn;
	private View savePicBtn;
	private View succTitleBtn;
	private View shareBtn;
	private View scenePanel;
	private View effectPanel;
	private LinearLayout sceneList;
	private LinearLayout effectList;
	private View zoomBar;
	private ImageView zoomStick;
	private ImageView zoomBall;
	private View zoomInBtn;
	private View zoomOutBtn;
	private ListView albumList;
	private ListView photoList;

	private MaskButtonHandler sceneHandler;
	private MaskButtonHandler effectHandler;
	/**
	 * Runs on the main looper, and any message it gets hides the zoom bar whatever its what; it is
	 * handed to the zoom listener.
	 */
	private final Handler zoomHideHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (zoomBar != null) {
				zoomBar.setVisibility(View.GONE);
			}
		}
	};

	public void setPageSandbox(PageSandbox pageSandbox) {
		this.pageSandbox = pageSandbox;
	}

	public PageSandbox getPageSandbox() {
		return pageSandbox;
	}

	public void setDec29IssueFix1(boolean dec29IssueFix1) {
		this.dec29IssueFix1 = dec29IssueFix1;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setRoot(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}

	public void setOnShare(LuaFunction onShare) {
		this.onShare = onShare;
	}

	/**
	 * Sizes the camera area to a square of the screen width and the panels to the design sizes.
	 */
	public void calcViewSize() {
		// Needs context and root already set.
		sizeUtil = SizeUtil.getInstance(context);
		int width = context.getResources().getDisplayMetrics().widthPixels;
		View cameraArea = root.findViewById(R.id.scncmr_camera_area);
		// The camera area is a square as wide as the screen in pixels, e.g. 1080 by 1080.
		cameraArea.getLayoutParams().width = width;
		cameraArea.getLayoutParams().height = width;
		// Design sizes go through SizeUtil scaling.
		root.findViewById(R.id.scncmr_panels).getLayoutParams().height = sizeUtil.getScaledSize(170);
		root.findViewById(R.id.takePicBtn).getLayoutParams().width = sizeUtil.getScaledSize(120);
		root.findViewById(R.id.takePicBtn).getLayoutParams().height = sizeUtil.getScaledSize(120);
	}

	/**
	 * Finds the views, fills the panels, wires the buttons and opens the camera.
	 */
	public void initUIForCamera(ViewGroup container) {
		// Views are looked up in container, while calcViewSize works on root.
		surfaceView = (SurfaceView) container.findViewById(R.id.scncmr_preview);
		imagePreview = (ZoomImageView) container.findViewById(R.id.scncmr_image);
		maskView = (ImageView) container.findViewById(R.id.scncmr_mask);
		takePicBtn = (ImageButton) container.findViewById(R.id.takePicBtn);
		switchCameraBtn = (ImageButton) container.findViewById(R.id.switchCameraBtn);
		gotoGalleryBtn = container.findViewById(R.id.gotoGalleryBtn);
		effectBtn = container.findViewById(R.id.effectBtn);
		sceneBtn = container.findViewById(R.id.sceneBtn);
		savePicBtn = container.findViewById(R.id.savePicBtn);
		succTitleBtn = container.findViewById(R.id.succTitleBtn);
		shareBtn = container.findViewById(R.id.scncmr_share);
		scenePanel = container.findViewById(R.id.scncmr_scene_panel);
		effectPanel = container.findViewById(R.id.scncmr_effect_panel);
		sceneList = (LinearLayout) container.findViewById(R.id.scncmr_scene_list);
		effectList = (LinearLayout) container.findViewById(R.id.scncmr_effect_list);
		zoomBar = container.findViewById(R.id.scncmr_zoom_bar);
		zoomStick = (ImageView) container.findViewById(R.id.scncmr_zoom_stick);
		zoomBall = (ImageView) container.findViewById(R.id.scncmr_zoom_ball);
		zoomInBtn = container.findViewById(R.id.zoomInBtn);
		zoomOutBtn = container.findViewById(R.id.zoomOutBtn);
		albumList = (ListView) container.findViewById(R.id.scncmr_album_list);
		photoList = (ListView) container.findViewById(R.id.scncmr_photo_list);

		// Separate handlers keep the scene choice and the effect choice apart.
		sceneHandler = new MaskButtonHandler();
		effectHandler = new MaskButtonHandler();
		// Touches that no control takes stay in the camera screen.
		container.setOnTouchListener(AlwaysIgnoreTouchListener.get());

		// Rendered pictures and masks from the shared PicProcessor are shown in the preview and
		// mask views.
		PicProcessor.get().setOnChangeListener(new PicProcessor.OnChangeListener() {
			@Override
			public void onBitmapChanged(Bitmap bitmap) {
				imagePreview.setImageBitmap(bitmap);
			}

			@Override
			public void onMaskChanged(Bitmap mask) {
				maskView.setImageBitmap(mask);
			}
		});

		SceneCameraEventHandler eventHandler = new SceneCameraEventHandler();
		eventHandler.sendMessage(eventHandler.obtainMessage(SceneCameraEventHandler.WHAT_TAKEPIC, this));
		ButtonClickListener listener = new ButtonClickListener(this);
		savePicBtn.setOnClickListener(listener);
		succTitleBtn.setOnClickListener(listener);
		// Does nothing until a picture has been saved and onShare is set.
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onShare != null && savedFile != null) {
					onShare.executeWithoutReturnValue(savedFile.getAbsolutePath());
				}
			}
		});

		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// If the camera opened before the surface existed, the preview starts here.
				surfaceReady = true;
				startPreview();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The preview stops, but the camera stays open until releaseCamera.
				surfaceReady = false;
				if (camera != null) {
					camera.stopPreview();
				}
			}
		});

		// Set before the fills, which rely on the views found above.
		uiReady = true;
		// Effects first, then scenes; each fill selects its first button.
		fillEffectPanel();
		fillScenePanel();
		switchToScenePanel();
		// Starts in camera mode, with the preview shown and the picture hidden, before the camera
		// opens.
		showPicture(false);
		initCameraArea(root);
	}

	public void setMasks(List<Mask> masks) {
		this.masks = masks;
		if (uiReady) {
			fillScenePanel();
		}
	}

	private void fillScenePanel() {
		// Old buttons are removed first, so repeated setMasks calls don't stack them.
		sceneList.removeAllViews();
		int size = sizeUtil.getScaledSize(100);
		MaskButton first = null;
		for (Mask mask : masks) {
			// A mask without a thumbnail gets a button with no image; an unreadable file also
			// decodes to null.
			Bitmap thumb = mask.getThumbnail() == null ? null : BitmapFactory.decodeFile(mask.getThumbnail());
			MaskButton btn = new MaskButton(context, MaskButton.Type.SCENE, mask.getPath(), mask.getName(), thumb, size);
			bindMaskButton(btn, sceneHandler);
			sceneList.addView(btn);
			if (first == null) {
				first = btn;
			}
		}
		if (first != null) {
			// handleMessage is called directly, so the first scene is chosen before this method
			// returns, unlike a click, which is queued.
			sceneHandler.handleMessage(sceneHandler.obtainMessage(0, first));
		} else {
			// With no masks, the processor draws no mask.
			PicProcessor.get().setMaskFilePath(null);
			PicProcessor.get().setMaskName(null);
		}
	}

	private void fillEffectPanel() {
		effectList.removeAllViews();
		int size = sizeUtil.getScaledSize(100);
		MaskButton first = null;
		for (Filters.Type type : Filters.Type.values()) {
			MaskButton btn = new MaskButton(context, MaskButton.Type.EFFECT, type, context.getString(type.getNameRes()), null, size);
			bindMaskButton(btn, effectHandler);
			effectList.addView(btn);
			if (first == null) {
				first = btn;
			}
		}
		// Type.values() always has ORIGINAL first, so first is never null here and the original
		// colours start selected.
		effectHandler.handleMessage(effectHandler.obtainMessage(0, first));
	}

	private void bindMaskButton(final MaskButton btn, final MaskButtonHandler handler) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are queued on the handler rather than handled inline.
				handler.sendMessage(handler.obtainMessage(0, btn));
			}
		});
	}

	/**
	 * Opens the current camera and shows its preview with the zoom controls. A device without a
	 * camera, or whose camera can't be opened, keeps the album as the only source of pictures.
	 */
	public void initCameraArea(View root) {
		int count = Camera.getNumberOfCameras();
		// The switch button only shows when there are two or more cameras.
		switchCameraBtn.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		if (count == 0) {
			takePicBtn.setEnabled(false);
			return;
		}
		// e.g. an id of 1 kept from before, on a device that now reports one camera, falls back to
		// camera 0.
		if (currentCameraId >= count) {
			currentCameraId = 0;
		}
		// Camera.open throws RuntimeException when the camera is in use or can't be opened;
		// picture taking is then disabled and camera stays null.
		try {
			camera = Camera.open(currentCameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot open camera " + currentCameraId, e);
			camera = null;
			takePicBtn.setEnabled(false);
			return;
		}
		takePicBtn.setEnabled(true);
		// The info must be read before the orientation is set, since getRotateDegree uses it.
		Camera.getCameraInfo(currentCameraId, currentCameraInfo);
		camera.setDisplayOrientation(getRotateDegree());
		// Otherwise surfaceCreated starts the preview later.
		if (surfaceReady) {
			startPreview();
		}
		// A new zoom listener for each open, because it holds this camera object.
		ZoomButtonClickListener zoom = new ZoomButtonClickListener(camera, zoomStick, zoomBall, zoomBar, zoomHideHandler);
		zoomInBtn.setOnClickListener(zoom);
		zoomOutBtn.setOnClickListener(zoom);
	}

	private void startPreview() {
		// With no camera, or with a picture on screen and the surface hidden, no preview is
		// started.
		if (camera == null || pictureShown) {
			return;
		}
		try {
			// setPreviewDisplay throws IOException when the surface can't be used; the preview
			// then stays off and the camera stays open.
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "cannot start preview", e);
		}
	}

	public void releaseCamera() {
		if (camera != null) {
			// The preview stops before release, and camera becomes null so repeated calls do
			// nothing and startPreview skips.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public Camera.CameraInfo getCurrentCameraInfo() {
		return currentCameraInfo;
	}

	public int getCurrentCameraId() {
		return currentCameraId;
	}

	public void setCurrentCameraId(int currentCameraId) {
		this.currentCameraId = currentCameraId;
	}

	/**
	 * Clockwise degrees that turn the camera's image upright on the screen; for the front camera
	 * the image is mirrored first, so it turns the other way.
	 */
	public int getRotateDegree() {
		int degrees = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Screen rotation in degrees; ROTATION_0 leaves 0.
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera: e.g. orientation 270 at rotation 0 gives (360 - 270) % 360 = 90; at
			// rotation 90, (270 + 90) % 360 = 0, and the outer % 360 turns the resulting 360 into
			// 0.
			return (360 - (currentCameraInfo.orientation + degrees) % 360) % 360;
		}
		// Back camera: e.g. orientation 90 at rotation 0 gives 90; at rotation 270, (90 - 270 +
		// 360) % 360 = 180.
		return (currentCameraInfo.orientation - degrees + 360) % 360;
	}

	public ImageButton getTakePicBtn() {
		return takePicBtn;
	}

	public ImageButton getSwitchCameraBtn() {
		return switchCameraBtn;
	}

	public View getGotoGalleryBtn() {
		return gotoGalleryBtn;
	}

	public View getEffectBtn() {
		return effectBtn;
	}

	public View getSceneBtn() {
		return sceneBtn;
	}

	public ZoomImageView getImagePreview() {
		return imagePreview;
	}

	/**
	 * True while the picture comes from the album and can be moved and zoomed.
	 */
	public boolean isEditable() {
		return editable;
	}

	public void switchToScenePanel() {
		// The panel buttons' selected state follows the visible panel.
		scenePanel.setVisibility(View.VISIBLE);
		effectPanel.setVisibility(View.GONE);
		sceneBtn.setSelected(true);
		effectBtn.setSelected(false);
	}

	public void switchToEffectPanel() {
		scenePanel.setVisibility(View.GONE);
		effectPanel.setVisibility(View.VISIBLE);
		sceneBtn.setSelected(false);
		effectBtn.setSelected(true);
	}

	/**
	 * Shows a new picture, from the camera (editable false) or the album (true), with the current
	 * effect.
	 */
	public void onPictureTaked(Bitmap bitmap, boolean editable) {
		// The camera is closed while a picture is shown; goBack opens it again.
		releaseCamera();
		if (pictureShown) {
			// A fresh view state fits the new picture again.
			imagePreview.releaseImageBitmap();
		}
		this.editable = editable;
		imagePreview.setIsEditable(editable);
		// The processor renders the new source with the current mask and effect, and its listener
		// shows the result in imagePreview.
		PicProcessor.get().setSource(bitmap);
		// The picture view is made visible before render fills it.
		showPicture(true);
		PicProcessor.get().render();
	}

	/**
	 * A picture chosen in the album: decoded to at most the output size and shown editable.
	 */
	public void onPictureChanged(File file) {
		// The lists close before decoding starts.
		albumList.setVisibility(View.GONE);
		photoList.setVisibility(View.GONE);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds, no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// -1 leaves the shortest-side limit out, so only the pixel count, OUTPUT_SIZE squared,
		// bounds the sample size.
		options.inSampleSize = BitmapUtil.computeSampleSize(options, -1,
				PicProcessor.OUTPUT_SIZE * PicProcessor.OUTPUT_SIZE);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// An unreadable file is logged and the screen stays as it was, apart from the closed
		// lists.
		if (bitmap == null) {
			Log.e(TAG, "cannot read picture " + file);
			return;
		}
		onPictureTaked(bitmap, true);
	}

	/**
	 * After the page has the saved picture: offers the saved title and sharing, and shows the
	 * thumbnail on the album button.
	 */
	public void onPictureSaved(LuaImage thumb, File file) {
		savedFile = file;
		// The save button gives way to the success title.
		savePicBtn.setVisibility(View.GONE);
		succTitleBtn.setVisibility(View.VISIBLE);
		shareBtn.setVisibility(onShare != null ? View.VISIBLE : View.GONE);
		Bitmap image = thumb == null ? null : thumb.getImage();
		// A null thumb, or one without an image, keeps the album button's old background.
		if (image != null) {
			gotoGalleryBtn.setBackgroundDrawable(new BitmapDrawable(context.getResources(), image));
		}
	}

	private void showPicture(boolean show) {
		pictureShown = show;
		// Camera mode shows the preview, the take button and the zoom buttons; picture mode shows
		// the picture and the save button.
		surfaceView.setVisibility(show ? View.GONE : View.VISIBLE);
		imagePreview.setVisibility(show ? View.VISIBLE : View.GONE);
		takePicBtn.setVisibility(show ? View.GONE : View.VISIBLE);
		savePicBtn.setVisibility(show ? View.VISIBLE : View.GONE);
		zoomInBtn.setVisibility(show ? View.GONE : View.VISIBLE);
		zoomOutBtn.setVisibility(show ? View.GONE : View.VISIBLE);
		// The zoom bar, success title and share button are always hidden, so every mode change
		// drops the state left by an earlier save.
		zoomBar.setVisibility(View.GONE);
		succTitleBtn.setVisibility(View.GONE);
		shareBtn.setVisibility(View.GONE);
	}

	/**
	 * Steps back: closes the photo list, then the album, then leaves the picture for the camera.
	 * With toCamera every step is taken at once. Returns false when there was nothing to close.
	 */
	public boolean goBack(boolean toCamera) {
		// e.g. photo list open and toCamera false: only the photo list closes and true is
		// returned; with toCamera true the album and the picture are closed as well.
		if (photoList.getVisibility() == View.VISIBLE) {
			photoList.setVisibility(View.GONE);
			if (!toCamera) {
				return true;
			}
		}
		if (albumList.getVisibility() == View.VISIBLE) {
			albumList.setVisibility(View.GONE);
			if (!toCamera) {
				return true;
			}
		}
		if (pictureShown) {
			// Leaving picture mode: the bitmap and source are dropped, camera mode returns and the
			// camera is reopened.
			imagePreview.releaseImageBitmap();
			PicProcessor.get().setSource(null);
			editable = false;
			// showPicture(false) comes before initCameraArea, so pictureShown is already false
			// when the preview starts.
			showPicture(false);
			initCameraArea(root);
			return true;
		}
		// With toCamera the result is true even when nothing was open.
		return toCamera;
	}

	/**
	 * Lists the device's pictures grouped by folder.
	 */
	public void showAlbum() {
		// Images are queried and grouped on the calling thread before the list shows.
		LUA_PhotoServiceImpl photoService = new LUA_PhotoServiceImpl();
		List<HashMap<String, Object>> albums = photoService.new LoadThread(null)
				.getCamera(photoService.getAllImagesByContentProvider(null));
		albumList.setAdapter(new AlbumAdapter(context, this, albums));
		albumList.setVisibility(View.VISIBLE);
	}

	public void showPhoto(List<LuaImage> photos) {
		PhotoAdapter adapter = new PhotoAdapter(context, this, photos);
		photoList.setAdapter(adapter);
		// The adapter also follows the list's scrolling.
		photoList.setOnScrollListener(adapter);
		photoList.setVisibility(View.VISIBLE);
	}
}
