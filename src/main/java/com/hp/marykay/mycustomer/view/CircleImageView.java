/*
 * Draws a bitmap through a shared transform matrix and lays over it a tinted mask whose path is
 * the whole screen rectangle plus a circle, so the circle stays uncovered; at mask alpha 0 it
 * instead paints just the circle, filled through a bitmap shader. Each setImage call and size
 * change runs setup, which sizes the circle from the screen metrics, fits the bitmap to the view
 * width and rebuilds the mask. Each touch move builds a candidate matrix that replaces the drawn
 * one only if matrixCheck passes, and the crop methods render the current pose and copy out the
 * square around the circle.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.hp.eos.android.delegate.UIThread;
import com.hp.marykay.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Image view that shows a bitmap under a mask with a circular hole.
 * The bitmap can be dragged and pinch-scaled, and the part inside the circle can be cropped out.
 */
public class CircleImageView extends ImageView {

    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;
    private static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;
    private static final int COLORDRAWABLE_DIMENSION = 1;

    /**
     * Created only when pathShaderAlpha is 0; onDraw then sets its local matrix to matrix on each
     * frame.
     */
    BitmapShader bitmapShader;
    private Paint mPaintShader = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap form of the current drawable, replaced by every setImage call and read by drawing,
     * setup and both crops.
     */
    public Bitmap mBitmap;
    /**
     * Display size in pixels, read in init; the circle, mask and crop height are measured from
     * these, not from the view's own height.
     */
    public int widthScreen, heightScreen;
    private final RectF mDrawableRect = new RectF();
    private int mBorderColor = DEFAULT_BORDER_COLOR;
    float x_down,y_down;
    
    /**
     * Alpha of the mask outside the circle; 0 switches drawing to the circle-only shader mode.
     */
    int pathShaderAlpha = 200;
    int pathShaderColor = Color.parseColor("#000000");
    
    public float mDrawableRadius;
    private boolean mReady;
    private boolean mSetupPending;
    /**
     * Static, so a value written by the two-argument constructor becomes the starting padding and
     * border width of every instance built later.
     */
    private static int DEFAULT_BORDER_WIDTH;
	private float mBorderWidth = DEFAULT_BORDER_WIDTH;
	public float mMaskPadding = DEFAULT_BORDER_WIDTH;
	/**
	 * Vertical shift of the circle centre from mid-screen; setup overwrites it on each run.
	 */
	private int offsetY;
	private int offsetX;
	private Path mPathShader;
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	
	/**
	 * matrix is the pose that is drawn; savedMatrix holds it at gesture start, and matrix1 is the
	 * candidate each move builds and matrixCheck tests.
	 */
	Matrix matrix = new Matrix();  
    Matrix savedMatrix = new Matrix();
    Matrix matrix1 = new Matrix(); 

    int mode = NONE; 


    /**
     * Nine x,y pairs on the bitmap, filled by setup, and their images under matrix1 after each
     * matrixCheck.
     */
    private float dstPs[];
    private float srcPs[];
    Bitmap controlBmp;


    int controlBmpWidth;
    int controlBmpHeight;
    int maxX;
    int maxY;
    private Paint paint;
    
    /**
     * Renders mBitmap through matrix onto a view-width by screen-height bitmap, placed as onDraw
     * places it, then copies the square around the circle into a 2r by 2r bitmap, corners
     * included. For width 1080, heightScreen 1920, radius 510 and offsets 0 and -420, the source
     * square runs from 30,30 to 1050,1050. The JPEG goes to the app's external files directory
     * under a millisecond-stamped name; any exception returns null.
     */
    public String CreatNewPhoto() {
    	
		Bitmap srcBitmap = Bitmap.createBitmap(getWidth(),heightScreen,Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(srcBitmap);
		
		canvas.drawBitmap(mBitmap, matrix, null);
		canvas.save();
		canvas.restore();
		
        Bitmap dstBitmap = Bitmap.createBitmap((int)mDrawableRadius*2, (int)mDrawableRadius*2,
                Bitmap.Config.RGB_565);
        Canvas canvas1 = new Canvas(dstBitmap);
        Rect rect1 = new Rect();
        
        rect1.left = (int) (getWidth() / 2 - mDrawableRadius  + offsetX);
        rect1.top = (int) (heightScreen / 2 - mDrawableRadius+ offsetY);
        
        
        rect1.bottom = (int) rect1.top + (int) mDrawableRadius*2;
        rect1.right = (int) rect1.left + (int) mDrawableRadius*2;
        Rect rect2 = new Rect();

        rect2.left =0;
        rect2.top =0;
        rect2.bottom = (int)mDrawableRadius*2;
        rect2.right = (int)mDrawableRadius*2;

        canvas1.drawBitmap(srcBitmap, rect1, rect2, null);
        canvas1.save();
        canvas1.restore();
    	
    	File saveImage = new File(getContext().getExternalFilesDir(null).getAbsolutePath()+"/"+System.currentTimeMillis()+"cache.jpg");
    	try {
    		FileOutputStream fileOutputStream = new FileOutputStream(saveImage);
    		
    		dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
    		fileOutputStream.flush();
    		fileOutputStream.close();
    		dstBitmap.recycle();
    		srcBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    	
		return saveImage.getPath();
    	
    }
      
    /**
     * Same crop as CreatNewPhoto, returned in memory and not saved, so the caller owns the result.
     * Its right and bottom edges come from current, stored by the last setup, while left and top
     * use the offsets now in effect.
     */
    public Bitmap CreatNewPhoto_Bitmap() {
      	
		Bitmap srcBitmap = Bitmap.createBitmap(getWidth(),heightScreen,Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(srcBitmap);
		
		canvas.drawBitmap(mBitmap, matrix, null);
		canvas.save();
		canvas.restore();
		
      Bitmap dstBitmap = Bitmap.createBitmap((int)mDrawableRadius*2, (int)mDrawableRadius*2,
              Bitmap.Config.RGB_565);
      Canvas canvas1 = new Canvas(dstBitmap);
      Rect rect1 = new Rect();
      
      rect1.left = (int) (getWidth() / 2 - mDrawableRadius  + offsetX);
      rect1.top = (int) (heightScreen / 2 - mDrawableRadius+ offsetY);
      
      
      rect1.bottom = (int) current.bottom;
      rect1.right = (int) current.right;
      Rect rect2 = new Rect();

      rect2.left =0;
      rect2.top =0;
      rect2.bottom = (int)mDrawableRadius*2;
      rect2.right = (int)mDrawableRadius*2;

      canvas1.drawBitmap(srcBitmap, rect1, rect2, null);
      canvas1.save();
      canvas1.restore();
      // Only the intermediate bitmap is recycled; dstBitmap stays valid for the caller.
      srcBitmap.recycle();
      
      
		return dstBitmap;
  	
    }
    
    public CircleImageView(Context context) {
        super(context);
        mMaskPadding = mBorderWidth = DEFAULT_BORDER_WIDTH;
		init(context);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // this(...) has already run init once with the earlier padding; writing the static here
        // changes the starting padding for this and every later instance, including ones built
        // with the one-argument constructor.
        mMaskPadding = DEFAULT_BORDER_WIDTH = ColumnarView.dip2px(context, 30.0f);
        init(context);
    }

    /**
     * A new alpha shows at once only when a bitmap is loaded; otherwise it waits for the next
     * setup, which calls initShare.
     */
    public void setMaskAlpha(int alpha){
    	this.pathShaderAlpha = alpha;
    	if (mBitmap != null) {
    		initShare();
    		invalidate();
    	}
    }
    /**
     * Stored only; the colour reaches the mask paint at the next initShare.
     */
    public void setMashColor(int color){
    	this.pathShaderColor = color;
    }
    public void setOffsetX(int x){
    	this.offsetX = x;
    }
    /**
     * setup recomputes offsetY, so a value set here lasts until the next setup; drawing and
     * cropping read it directly, but the mask keeps its old circle until initShare runs.
     */
    public void setOffsetY(int y){
    	this.offsetY = y;
    }
    public int getOffsetY(){
    	return this.offsetY;
    }
    /**
     * Called from the constructors. It marks the view ready and replays a setup that was put off
     * because a drawable arrived while mReady was still false, as can happen while the ImageView
     * constructor runs.
     */
    public void init(Context context){
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	dstRect = new RectF();
    	widthScreen = dm.widthPixels;
    	heightScreen = dm.heightPixels;
        mReady = true;
        srcRect = new RectF(0, 0, 0, 0);
        dstRect = new RectF();
        
        current = new RectF();
        
        if (mSetupPending) {
            setup();
            mSetupPending = false;
        }
        controlBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
    }

    /**
     * Rebuilds the mask from the current radius and offsets; with alpha 0 the shader wraps
     * mBitmap, so a bitmap must be loaded by then.
     */
    public void initShare() {
    	mPathShader = new Path();
    	if (pathShaderAlpha == 0) {
    		bitmapShader = new BitmapShader(mBitmap,Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        	mPaintBitmap.setShader(bitmapShader);
        	mPaintBitmap.setAntiAlias(true);
        	
        	mPaintShader.setAlpha(0);
		}else {
			// setColor also replaces the paint's alpha with the colour's own, so setAlpha must
			// come after it.
			mPaintShader.setColor(pathShaderColor);
        	mPaintShader.setAlpha(pathShaderAlpha);
		}
    	mPaintShader.setAntiAlias(true);
    	
    	// Circle plus full-screen rectangle: under the even-odd fill that showPath sets, the
    	// circle area is enclosed twice and stays unpainted.
    	mPathShader.addCircle(widthScreen/2+offsetX, heightScreen/2+offsetY, mDrawableRadius, Path.Direction.CCW);
    	mPathShader.addRect(0, 0, widthScreen, heightScreen, Path.Direction.CCW);
    }
    
    private void showPath(Canvas canvas,Path.FillType fillType) {
		if (mPathShader != null) {
			canvas.save();
			mPathShader.setFillType(fillType);
			canvas.drawPath(mPathShader, mPaintShader);
			canvas.restore();
		}
			
	}
    
    public void setBorderWidth(float width) {
    	mBorderWidth = width;
    }
    
    public void setMaskWidth(float maskwidth) {
    	mMaskPadding = maskwidth;
    }
    
    /**
     * Rotates the pose about the circle centre and redraws; the next gesture starts from this
     * matrix because ACTION_DOWN copies it.
     */
    @UIThread
    public void  setRotate(float degrees){
    	float px = (getWidth()/2)+offsetX;
    	float py = (heightScreen/2)+offsetY;

    	matrix.postRotate(degrees, px, py);

    	invalidate();
    }
    
    /**
     * An identity matrix draws the bitmap at its own pixel size from the view's top-left until
     * setup fits it again.
     */
    public void reSet(){
    	matrix = new Matrix();
    	invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    /**
     * Only CENTER_CROP is accepted, and it is not passed to ImageView; onDraw places the bitmap
     * with matrix instead.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format(
                    "ScaleType %s not supported.", scaleType));
        }
    }

    /**
     * super.onDraw is not called, so ImageView's own drawing is skipped; mBitmap is drawn through
     * matrix, then the mask on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    
        // A cleared or recycled image leaves the view blank, mask included.
        if (getDrawable() == null) {
            return;
        }
        
        
        if (pathShaderAlpha == 0) {
        	bitmapShader.setLocalMatrix(matrix);
        	canvas.drawCircle(getWidth()/2+offsetX, heightScreen/2+offsetY, mDrawableRadius,mPaintBitmap);
		}else {
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, matrix, null);
			}
		}
        
        showPath(canvas,Path.FillType.EVEN_ODD);
    }

    /**
     * Centres controlBmp on each x,y pair of dstPs as last mapped by matrixCheck.
     */
    private void drawControlPoints(Canvas canvas) {	
        for (int i = 0; i < dstPs.length; i += 2) {
            canvas.drawBitmap(controlBmp, dstPs[i]-controlBmpWidth/2, dstPs[i + 1]-controlBmpHeight/2, paint);
        }
    }

    /**
     * setup can fit the bitmap only once getWidth() is non-zero, so it runs again whenever the
     * view is sized.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setup();
    }

    /**
     * Each setImage override keeps mBitmap in step with the drawable and reruns setup, which
     * resets the fit and the mask.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mBitmap = bm;
        setup();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mBitmap = getBitmapFromDrawable(drawable);
        setup();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        mBitmap = getBitmapFromDrawable(getDrawable());
        setup();
    }
    
    /**
     * The ImageView lets go of the bitmap before it is recycled, so nothing draws it afterwards;
     * onDraw then returns early.
     */
    public void recycle() {
    	if (mBitmap != null && !mBitmap.isRecycled()) {
    		Bitmap bitmap = mBitmap;
    		super.setImageBitmap(null);
			bitmap.recycle();
			mBitmap = null;
		}
    }
    /**
     * A BitmapDrawable gives its own bitmap; a ColorDrawable is drawn into one pixel and anything
     * else at its intrinsic size, both as RGB_565. Running out of memory returns null, and setup
     * then draws nothing.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * srcRect is the bitmap's own bounds and dstRect their image under matrix1; current is the
     * circle's bounding square from the last setup.
     */
    private RectF srcRect;
    private RectF dstRect;
    private RectF current;
    
	private int mBitmapHeight, mBitmapWidth;
    
    private void setup() {
        // Until init has run, setup only records that it is owed.
        if (!mReady) {
            mSetupPending = true;
            return;
        }

        if (mBitmap == null) {
            return;
        }
               
        mBitmapHeight = mBitmap.getHeight();
       mBitmapWidth = mBitmap.getWidth();
        
        // Corners, edge midpoints and centre, clockwise from top-left; the corners sit at indices
        // 0, 4, 8 and 12, the ones matrixCheck tests.
        srcPs = new float[]{
        	0,0, 
        	mBitmap.getWidth()/2, 
        	0, 
        	mBitmap.getWidth(), 
        	0, 
        	mBitmap.getWidth(), 
        	mBitmap.getHeight()/2, 
        	mBitmap.getWidth(), 
        	mBitmap.getHeight(), 
        	mBitmap.getWidth()/2, 
        	mBitmap.getHeight(), 
        	0, 
        	mBitmap.getHeight(), 
        	0, 
        	mBitmap.getHeight()/2, 
        	mBitmap.getWidth()/2, 
        	mBitmap.getHeight()/2
        	};
        
        dstPs = srcPs.clone();
        
        mReady = true;
        
        srcRect = new RectF(0, 0, mBitmapWidth, mBitmapHeight);
        dstRect = new RectF();
        current = new RectF();
        
        // The circle is measured from the screen, not the view: width 1080, height 1920 and
        // padding 30 give a 1020 by 1860 rectangle and radius 510. offsetY then lifts the centre
        // from 960 to 960 - 420 = 540, so the circle's top sits mMaskPadding below the screen top.
        mDrawableRect.set(mMaskPadding ,
                mMaskPadding , widthScreen-mMaskPadding, heightScreen-mMaskPadding);

        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);
		offsetY  = - (((int)(heightScreen / 2-(mMaskPadding+Math.abs(mDrawableRadius)))));
		// current is that circle's bounding square, kept for CreatNewPhoto_Bitmap.
		current.left = (int)(getWidth() / 2 - mDrawableRadius)+offsetX;
		current.top = (int)(heightScreen / 2 - mDrawableRadius)+offsetY;
		current.bottom = current.top + (int)mDrawableRadius * 2;
		current.right = current.left + (int)mDrawableRadius * 2;
        
        if(mBitmap != null&&getWidth()!=0){
        	
        	
			 // Both branches centre the bitmap on (width/2, width/2), then scale its shorter side
			 // to the view width about the circle centre. For a 2000 by 1500 bitmap in a 1080-wide
			 // view: translate(-460, -210), then scale 0.72 about (540, 540) gives x from -180 to
			 // 1260 and y from 0 to 1080.
			 if (mBitmap.getWidth()>mBitmap.getHeight()) {
				int width = getWidth();
				float a = Math.abs((float)width/ mBitmap.getHeight());
				float dx1 =  (width - mBitmap.getHeight()) / 2;
				float dx2 =  (width - mBitmap.getWidth()) / 2;
				matrix.setTranslate(dx2, dx1);
				matrix.postScale(a, a, getWidth()/2, (heightScreen/2)+offsetY);
			}else {
				float f = Math.abs((float)getWidth() / mBitmap.getWidth());
				int width = getWidth();
				float dx2 =  (width - mBitmap.getWidth()) / 2;
				float dx1 =  (width - mBitmap.getHeight()) / 2;

				matrix.setTranslate(dx2, dx1);
				matrix.postScale(f, f, getWidth()/2, (heightScreen/2)+offsetY); 
			}
        }
			
		initShare();
        
        invalidate();
    }

    float oldDist = 1f;float oldRotation = 0;
	PointF start = new PointF();   
    PointF mid = new PointF();  

	boolean matrixCheck = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

         switch (event.getAction() & MotionEvent.ACTION_MASK) {  
         case MotionEvent.ACTION_DOWN:  
             mode = DRAG;  
             x_down = event.getX();  
             y_down = event.getY();  

             savedMatrix.set(matrix);  
             break;  
             
         // 有手指离开屏幕，但屏幕还有触点(手指)
         case MotionEvent.ACTION_POINTER_UP:  
         case MotionEvent.ACTION_UP:  
    		// Any lifted finger ends the gesture; a finger still down does nothing until a new
    		// ACTION_DOWN.
    		mode = NONE;  
             break;  
         // 当屏幕上已经有触点(手指), 再有一个手指压下屏幕  
         case MotionEvent.ACTION_POINTER_DOWN: 
        	 mode = ZOOM;  
            // Distance and midpoint of the first two pointers when the second finger lands; the
            // zoom scales by the ratio to this distance, about this fixed midpoint.
            oldDist = spacing(event);
            oldRotation = rotation(event);
            savedMatrix.set(matrix);
            midPoint(mid, event);  

    
             break;  
         case MotionEvent.ACTION_MOVE: 
  
             // Each move builds matrix1 from savedMatrix plus the whole change since the gesture
             // began, so a rejected frame just keeps the last accepted pose and a later move can
             // still succeed.
             if (mode == ZOOM) {
            	//多点触控
                 matrix1.set(savedMatrix);  
                     // Fingers twice as far apart as at touch-down give scaleRatio 2.
                     float scaleRatio = spacing(event) / oldDist;
                     matrix1.postScale(scaleRatio, scaleRatio, mid.x, mid.y); // 縮放
                 if (!( matrixCheck = matrixCheck()))
                 {
                	 matrix.set(matrix1);  
                     invalidate();  
				}

             } else if (mode == DRAG) {  //单点触控
                 matrix1.set(savedMatrix);  
            	
                 matrix1.postTranslate(event.getX() - x_down, event.getY()  
                         - y_down);
                 if (!( matrixCheck = matrixCheck()))
                 {
                	 matrix.set(matrix1);  
                     invalidate();  
				}
             } 
             break;  
         }  


        // Returning true keeps the view receiving the rest of each gesture.
        return true;         
    }
    
    // True when an edge of the transformed bitmap would come inside the circle
    private boolean matrixCheck() {  
    	
    	
        // dstPs is refreshed from matrix1 even for a pose that is then rejected.
        matrix1.mapPoints(dstPs, srcPs);
        matrix1.mapRect(dstRect,srcRect);
    	
    	float x5 = (float)getWidth()/2 +offsetX;
    	float y5 = (float)getHeight()/2 +offsetY;
    	
    	// A matrix with no inverse, such as one scaled to zero, is refused.
    	Matrix inverse = new Matrix();
    	if (!matrix1.invert(inverse)) {
    		return true;
    	}
    	// Mapping the circle centre back into bitmap coordinates and testing srcRect catches a
    	// circle that has left the image entirely, which the edge distances alone would not.
    	float[] centre = {x5, y5};
    	inverse.mapPoints(centre);
    	if (!srcRect.contains(centre[0], centre[1])) {
    		return true;
    	}
    	
    	// Then the left, top, right and bottom edges of the mapped image must each stay at least a
    	// radius from the centre. With the image at x 0 to 1080, centre 540 and radius 510,
    	// dragging 40 pixels right puts the left edge 500 away, and the move is refused.
    	double l1 = PointToSegDist(dstPs[0],dstPs[1],dstPs[12],dstPs[13],x5,y5);
    	
    	if (mDrawableRadius > l1) {
			return true;
		}
    	
    	double l2 = PointToSegDist(dstPs[0],dstPs[1],dstPs[4],dstPs[5],x5,y5);
    	if (mDrawableRadius > l2) {
			return true;
		}
    	
    	double l3 = PointToSegDist(dstPs[4],dstPs[5],dstPs[8],dstPs[9],x5,y5);
    	if (mDrawableRadius > l3) {
			return true;
		}
    	double l4 = PointToSegDist(dstPs[8],dstPs[9],dstPs[12],dstPs[13],x5,y5);
    	if (mDrawableRadius > l4) {
			return true;
		}

    	return false;
    
    }
    
    /**
     * cross is the dot product of the segment with the vector to the point: at most 0 means the
     * first end is nearest, at least the squared length means the second, otherwise r places the
     * foot between them. For (0,0)-(10,0) and point (4,3): cross 40, d2 100, r 0.4, foot (4,0),
     * distance 3. A zero-length segment gives cross 0 and returns the distance to its end without
     * dividing.
     */
    public double PointToSegDist(float x1, float y1, float x2, float y2, float cx, float cy) {
        float cross = (x2 - x1) * (cx-x1) + (y2 - y1) * (cy - y1);
        if (cross <= 0) {
            return Math.sqrt((cx-x1)*(cx - x1) + (cy - y1)*(cy - y1));
        }
     
        float d2 = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        if (cross >= d2) {
            return Math.sqrt((cx - x2) * (cx -x2) + (cy - y2) * (cy - y2));
        }
     
        float r = cross / d2;
        float px = x1 + (x2 - x1) * r;
        float py = y1 + (y2 - y1) * r;
        return Math.sqrt((px - cx) * (px-cx) + (py - cy) * (py - cy));
    }
    
    /**
     * Straight-line distance between two points, boxed as a Double.
     */
    private static Double getLenWithPoints(double x1, double y1, double x2, double y2) {  
        return Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));  
    }  
      
    /** 
     * 觸碰兩點間距離 
     */  
    private float spacing(MotionEvent event) {  
        // Only pointers 0 and 1 count; with fewer than two, 0 is returned.
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);  
            float y = event.getY(0) - event.getY(1);  
            return (float) Math.sqrt(x * x + y * y);  
        } else {  
            return 0;  
        }  
    }  

    /**
     * With fewer than two pointers the point keeps its old value.
     */
    private void midPoint(PointF point, MotionEvent event) {  
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) + event.getX(1);  
            float y = event.getY(0) + event.getY(1);  
            point.set(x / 2, y / 2);  
        }  
    }  
    
    /**
     * Angle of the line from pointer 1 to pointer 0, in degrees from -180 to 180; 0 with a single
     * pointer.
     */
    private float rotation(MotionEvent event) {  
        if (event.getPointerCount() >= 2) {
            double delta_x = (event.getX(0) - event.getX(1));  
            double delta_y = (event.getY(0) - event.getY(1)); 
         return (float)Math.toDegrees(Math.atan2(delta_y, delta_x));  
       } else {  
           return 0;  
       }  
    }   

}
