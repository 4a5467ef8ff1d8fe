/*
 * Shows a bitmap through a Matrix and, when editing is enabled, lets the user pinch-zoom it with
 * two fingers and drag it with one. onTouchEvent only writes gesture values into the shared Model
 * (finger distance, pinch center, ratios, move deltas) and sets currentStatus, then calls
 * invalidate. onDraw reads that status and hands off to initBitmap, zoom or move, and each of
 * these rebuilds the matrix and writes the new totals back to the Model. If a release left an
 * image edge inside the view, a flag makes onDraw run autoReset before move. drawScale replays the
 * current scale and offsets onto another canvas of a given width.
 */
package com.hp.marykay.scenecamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View {
    /**
     * All gesture and transform state lives here; releaseImageBitmap replaces the whole object so
     * no stale ratio or offset survives.
     */
    private Model model;
	//初始化状态
    public static final int STATUS_INIT = 1;
    //图片放大状态
    public static final int STATUS_ZOOM_OUT = 2;
    //图片缩小状态
    public static final int STATUS_ZOOM_IN = 3;
    //图片拖动状态
    public static final int STATUS_MOVE = 4;
    /**
     * 控件宽度
     */
    private int width;
    /**
     * 控件高度
     */
    private int height;

    /**
     * Defaults to false, so touches are consumed but ignored until setIsEditable(true) is called.
     */
    private boolean isEditable;

    private Bitmap sourceBitmap;

    /**
     * Set by ACTION_UP when the image was dragged past an edge. onDraw uses it once, and only
     * while the status is STATUS_MOVE.
     */
    private boolean isNeedtoResetPosition;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        model = new Model();
        // Starting in STATUS_INIT makes the first onDraw fit the bitmap to the view through
        // initBitmap.
        model.currentStatus = STATUS_INIT;
    }

    private Model getModel(){
        return model;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
        // The status is not reset, so a new bitmap is only re-fitted if the status is still
        // STATUS_INIT; otherwise it is drawn with the current ratio and offsets.
        invalidate();
    }

    /**
     * Needs a bitmap to have been set, since it calls recycle on it. The fresh Model puts the view
     * back in STATUS_INIT with zeroed totals.
     */
    public void releaseImageBitmap(){
        sourceBitmap.recycle();
        sourceBitmap = null;
        model = new Model();
        model.currentStatus = STATUS_INIT;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view size is cached only when layout changes. Every fit, centering and clamp
        // calculation below uses these two fields.
        if (changed) {
            // 分别获取到ZoomImageView的宽度和高度
            width = getWidth();
            height = getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when not editable, so the view still consumes the gesture instead of
        // passing it on.
        if (!isEditable) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Records the baseline finger distance as the second finger lands; each
                // ACTION_MOVE compares against it.
                if (event.getPointerCount() == 2) {
                    //通过两个手指开始计算
                    getModel().lastFingerDis = distanceBetweenFingers(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 2) {
                    //通过两个手指开始计算中心点
                    centerPointBetweenFingers(event);
                    double fingerDis = distanceBetweenFingers(event);
                    // Fingers spreading gives STATUS_ZOOM_OUT (enlarge) and fingers closing gives
                    // STATUS_ZOOM_IN, as the constant comments define.
                    if (fingerDis > getModel().lastFingerDis) {
                        getModel().currentStatus = STATUS_ZOOM_OUT;
                    } else {
                        getModel().currentStatus = STATUS_ZOOM_IN;
                    }
                    // 进行缩放倍数检查，最大只允许将图片放大4倍，最小可以缩小到初始化比例
                    if ((getModel().currentStatus == STATUS_ZOOM_OUT && getModel().totalRatio < 4 * getModel().initRatio)
                            || getModel().currentStatus == STATUS_ZOOM_IN) {
                        // Example: lastFingerDis 200 and fingerDis 220 give scaledRatio 1.1, so
                        // totalRatio 0.5 becomes 0.55. With initRatio 0.5 the cap is 2.0.
                        getModel().scaledRatio = (float) (fingerDis / getModel().lastFingerDis);
                        getModel().totalRatio = getModel().totalRatio * getModel().scaledRatio;
                        if (getModel().totalRatio > 4 * getModel().initRatio) {
                            getModel().totalRatio = 4 * getModel().initRatio;
                        }
                        invalidate();
                        // Moving the baseline makes the next frame's scaledRatio relative to this
                        // frame, not to the gesture start.
                        getModel().lastFingerDis = fingerDis;
                    }
                }
                if (event.getPointerCount() == 1) {
                    float xMove = event.getX();
                    float yMove = event.getY();
                    // -1 marks that no drag is in progress, so the first move event of a drag
                    // gives a zero delta instead of a jump.
                    if (getModel().lastXMove == -1 && getModel().lastYMove == -1) {
                        getModel().lastXMove = xMove;
                        getModel().lastYMove = yMove;
                    }
                    getModel().currentStatus = STATUS_MOVE;
                    // This is the delta since the previous event only; move() adds it into
                    // totalTranslate on the next draw.
                    getModel().movedDistanceX = xMove - getModel().lastXMove;
                    getModel().movedDistanceY = yMove - getModel().lastYMove;
                    invalidate();
                    getModel().lastXMove = xMove;
                    getModel().lastYMove = yMove;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Snaps an over-shrunk image back to its fitted scale. The invalidate below
                // redraws with this ratio, through zoom() or move() depending on the status.
                if (getModel().totalRatio < getModel().initRatio) {
                    getModel().totalRatio = getModel().initRatio;
                }
                // 进行边界检查，不允许将图片拖出边界
                if (getModel().totalTranslateX + getModel().movedDistanceX > 0) {
                    getModel().movedDistanceX = 0;
                    isNeedtoResetPosition = true;
                } else if (width - (getModel().totalTranslateX + getModel().movedDistanceX) > getModel().currentBitmapWidth) {
                    getModel().movedDistanceX = 0;
                    isNeedtoResetPosition = true;
                }
                if (getModel().totalTranslateY + getModel().movedDistanceY > 0) {
                    getModel().movedDistanceY = 0;
                    isNeedtoResetPosition = true;
                } else if (height - (getModel().totalTranslateY + getModel().movedDistanceY) > getModel().currentBitmapHeight) {
                    getModel().movedDistanceY = 0;
                    isNeedtoResetPosition = true;
                }
                invalidate();
                // Clearing the last point keeps the next drag from measuring its delta against
                // this gesture's final position.
                getModel().lastXMove = -1;
                getModel().lastYMove = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // During ACTION_POINTER_UP the pointer count still includes the lifting finger, so
                // 2 means one finger remains. Its drag restarts from a fresh point.
                if (event.getPointerCount() == 2) {
                    getModel().lastXMove = -1;
                    getModel().lastYMove = -1;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (getModel().currentStatus) {
            case STATUS_ZOOM_OUT:
            case STATUS_ZOOM_IN:
                zoom(canvas);
                break;
            case STATUS_MOVE:
                // autoReset corrects the stored offsets first. move() then resets the matrix and
                // redraws from those corrected totals.
                if (isNeedtoResetPosition) {
                    autoReset(canvas);
                    isNeedtoResetPosition = false;
                }
                move(canvas);
                break;
            case STATUS_INIT:
                initBitmap(canvas);
            default:
                // Draws with the stored matrix; the null check covers the state before any bitmap
                // is set or after it is released.
                if (sourceBitmap != null) {
                    canvas.drawBitmap(sourceBitmap, getModel().matrix, null);
                }
                break;
        }
    }

    /**
     * Rebuilds the matrix from totalRatio. An axis narrower than the view is centered; otherwise
     * the pinch center stays fixed and the result is clamped so no gap shows.
     */
    private void zoom(Canvas canvas) {
        getModel().matrix.reset();
        // 将图片按总缩放比例进行缩放
        getModel().matrix.postScale(getModel().totalRatio, getModel().totalRatio);
        float scaledWidth = sourceBitmap.getWidth() * getModel().totalRatio;
        float scaledHeight = sourceBitmap.getHeight() * getModel().totalRatio;
        float translateX = 0f;
        float translateY = 0f;
        // 如果当前图片宽度小于屏幕宽度，则按屏幕中心的横坐标进行水平缩放。否则按两指的中心点的横坐标进行水平缩放
        if (getModel().currentBitmapWidth < width) {
            translateX = (width - scaledWidth) / 2f;
        } else {
            // new = old × s + c × (1 − s) keeps the point under the fingers fixed. Example: old
            // −100, center 500, s 1.1 gives −110 − 50 = −160. Image point 600 × 1.1 = 660 then
            // lands at 660 − 160 = 500.
            translateX = getModel().totalTranslateX * getModel().scaledRatio + getModel().centerPointX * (1 - getModel().scaledRatio);
            // 进行极值检查，让图片在水平方向上的缩放不会留下空白
            if (translateX > 0) {
                translateX = 0;
            } else if (width - translateX > scaledWidth) {
                translateX = width - scaledWidth;
            }
        }
        // 如果当前图片高度小于屏幕高度，则按屏幕中心的纵坐标进行垂直缩放。否则按两指的中心点的纵坐标进行垂直缩放
        if (getModel().currentBitmapHeight < height) {
            translateY = (height - scaledHeight) / 2f;
        } else {
            translateY = getModel().totalTranslateY * getModel().scaledRatio + getModel().centerPointY * (1 - getModel().scaledRatio);
            // 进行极值检查，让图片在垂直方向上的缩放不会留下空白
            if (translateY > 0) {
                translateY = 0;
            } else if (height - translateY > scaledHeight) {
                translateY = height - scaledHeight;
            }
        }
        // 缩放后对图片进行偏移,以保证缩放后中心点位置不变
        getModel().matrix.postTranslate(translateX, translateY);
        // Stored totals seed the next zoom or move and the ACTION_UP edge checks.
        getModel().totalTranslateX = translateX;
        getModel().totalTranslateY = translateY;
        getModel().currentBitmapWidth = scaledWidth;
        getModel().currentBitmapHeight = scaledHeight;
        canvas.drawBitmap(sourceBitmap, getModel().matrix, null);
    }

    /**
     * Measures how far the image is from its centered position and snaps it to the nearer edge
     * when an edge would show. Example: image width 1500 in a 1080 view gives anchorX 210, so
     * centered is −210. An offset of 50 gives a distance of 260, and 750 − 260 = 490 < 540, so
     * translateX becomes 0.
     */
    private void autoReset(Canvas canvas){
        float translateX = 0f;
        float translateY = 0f;
        float scaledWidth = sourceBitmap.getWidth() * getModel().totalRatio;
        float scaledHeight = sourceBitmap.getHeight() * getModel().totalRatio;
        translateX = getModel().totalTranslateX;
        translateY = getModel().totalTranslateY;

        float centerX = 0;
        float centerY = 0;
        float anchorX = (scaledWidth - width) / 2f;//左右拉动距离
        float anchorY = (scaledHeight - height)/2f;
        float distanceX = translateX - (centerX - anchorX);
        float distanceY = translateY - (centerY - anchorY);
        // 进行极值检查，让图片在水平方向上的缩放不会留下空白
        if (scaledWidth/2 - Math.abs(distanceX) < width/2) {
            if (distanceX > 0) {
                translateX = 0;
            } else {
                translateX = width - scaledWidth;
            }
        }
        // 进行极值检查，让图片在垂直方向上的缩放不会留下空白
        if (scaledHeight < height) {
            translateY = (height - scaledHeight) / 2f;
        } else if (scaledHeight/2 - Math.abs(distanceY) < height/2) {
            if (distanceY > 0) {
                translateY = 0;
            } else {
                translateY = height - scaledHeight;
            }
        }
        // Appends to the existing matrix without resetting it. In onDraw, move() runs right after
        // and rebuilds the matrix from the totals saved here.
        getModel().matrix.postTranslate(translateX, translateY);
        getModel().totalTranslateX = translateX;
        getModel().totalTranslateY = translateY;
        canvas.drawBitmap(sourceBitmap, getModel().matrix, null);
    }

    /**
     * Renders the current view state at another output width. scale = width / view width, so 2160
     * over a 1080 view doubles both the ratio and the offsets, including any pending drag delta. A
     * new Matrix is used, so the Model is untouched.
     */
    public void drawScale(Canvas canvas, int width){
        Matrix matrix = new Matrix();
        float scale = 1.0f*width/this.width;
        float translateX = (getModel().totalTranslateX + getModel().movedDistanceX)*scale;
        float translateY = (getModel().totalTranslateY + getModel().movedDistanceY)*scale;
        matrix.postScale(getModel().totalRatio*scale, getModel().totalRatio*scale);
        matrix.postTranslate(translateX, translateY);
        canvas.drawBitmap(sourceBitmap, matrix, null);
    }

    /**
     * Folds movedDistance into totalTranslate once, then clears it.
     */
    private void move(Canvas canvas) {
        // Scaling is applied before translating, so the offsets stay in view pixels instead of
        // being multiplied by totalRatio.
        getModel().matrix.reset();
        // 根据手指移动的距离计算出总偏移值
        float translateX = getModel().totalTranslateX + getModel().movedDistanceX;
        float translateY = getModel().totalTranslateY + getModel().movedDistanceY;
        // 先按照已有的缩放比例对图片进行缩放
        getModel().matrix.postScale(getModel().totalRatio, getModel().totalRatio);
        // 再根据移动距离进行偏移
        getModel().matrix.postTranslate(translateX, translateY);
        getModel().totalTranslateX = translateX;
        getModel().totalTranslateY = translateY;
        getModel().movedDistanceX = 0;
        getModel().movedDistanceY = 0;
        canvas.drawBitmap(sourceBitmap, getModel().matrix, null);
    }

    /**
     * An image taller than wide is fitted to the view width and centered vertically; otherwise it
     * is fitted to the view height and centered horizontally. Example: 1000×2000 in a 1080×1920
     * view gives ratio 1.08, height 2160, translateY −120. The ratio becomes initRatio, which is
     * both the zoom floor and the base of the 4× cap.
     */
    private void initBitmap(Canvas canvas){
        if (null!=sourceBitmap) {
            getModel().matrix.reset();
            int bitmapWidth = sourceBitmap.getWidth();
            int bitmapHeight = sourceBitmap.getHeight();
            if (bitmapHeight>bitmapWidth){
                float ratio = width/(bitmapWidth * 1.0f);
                getModel().matrix.postScale(ratio, ratio);
                float translateY = (height - (bitmapHeight * ratio))/2f;
                getModel().matrix.postTranslate(0,translateY);
                getModel().totalTranslateY = translateY;
                getModel().totalRatio = getModel().initRatio = ratio;
            }else {
                float ratio = height/(bitmapHeight * 1.0f);
                getModel().matrix.postScale(ratio, ratio);
                float translateX = (width -(bitmapWidth * ratio))/2f;
                getModel().matrix.postTranslate(translateX, 0);
                getModel().totalTranslateX = translateX;
                getModel().totalRatio = getModel().initRatio = ratio;
            }
            // The fitted size seeds zoom's centering test and the ACTION_UP edge checks.
            getModel().currentBitmapWidth = bitmapWidth * getModel().initRatio;
            getModel().currentBitmapHeight = bitmapHeight * getModel().initRatio;
            canvas.drawBitmap(sourceBitmap, getModel().matrix, null);
        }
    }

    /**
     * Euclidean distance between the pointers at indexes 0 and 1; callers invoke it only when
     * exactly two pointers are down.
     */
    private double distanceBetweenFingers(MotionEvent event) {
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }

    /**
     * The midpoint is stored as the pivot that zoom() keeps fixed under the fingers.
     */
    private void centerPointBetweenFingers(MotionEvent event) {
        float xPoint0 = event.getX(0);
        float yPoint0 = event.getY(0);
        float xPoint1 = event.getX(1);
        float yPoint1 = event.getY(1);
        getModel().centerPointX = (xPoint0 + xPoint1) / 2;
        getModel().centerPointY = (yPoint0 + yPoint1) / 2;
    }

    /**
     * Plain state holder with no logic. Only the last-move fields start at the −1 sentinel; the
     * other numbers start at zero.
     */
    private static class Model {
        /**
         * 记录上次手指移动的横坐标
         */
        private float lastXMove = -1;
        /**
         * 记录上次手指移动的纵坐标
         */
        private float lastYMove = -1;
        /**
         * 记录当前操作的状态，可选值为STATUS_INIT、STATUS_ZOOM_OUT、STATUS_ZOOM_IN和STATUS_MOVE
         */
        private int currentStatus;
        /**
         * 记录图片在矩阵上的横向偏移值
         */
        private float totalTranslateX;
        /**
         * 记录图片在矩阵上的纵向偏移值
         */
        private float totalTranslateY;
        /**
         * 记录图片在矩阵上的总缩放比例
         */
        private float totalRatio;
        /**
         * 记录手指移动的距离所造成的缩放比例
         */
        private float scaledRatio;
        /**
         * 记录图片初始化时的缩放比例
         */
        private float initRatio;
        /**
         * 记录上一次两指之间的距离
         */
        private double lastFingerDis;
        /**
         * 记录图片要自动缩放到的横坐标
         */
        private float centerPointX;
        /**
         * 记录图片要自动缩放到的纵坐标
         */
        private float centerPointY;
        /**
         * 记录手指在横坐标方向上的移动距离
         */
        private float movedDistanceX;
        /**
         * 记录手指在纵坐标方向上的移动距离
         */
        private float movedDistanceY;
        /**
         * 记录当前图片的宽度，图片被缩放时，这个值会一起变动
         */
        private float currentBitmapWidth;
        /**
         * 记录当前图片的高度，图片被缩放时，这个值会一起变动
         */
        private float currentBitmapHeight;

        /**
         * Reused across draws: each draw path rebuilds it, and the default branch of onDraw draws
         * with it as it stands.
         */
        private Matrix matrix = new Matrix();
    }
}
