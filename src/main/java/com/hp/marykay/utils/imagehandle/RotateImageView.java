/*
 * Image view that lets one finger drag the image and two fingers rotate and zoom it together. It
 * posts changes onto mSuppMatrix, inherited from ImageViewTouchBase, and then re-applies
 * getImageViewMatrix(). onTouchEvent tracks a mode and the last applied finger positions. Moves of
 * up to 10 pixels are held back until they add up past that, and only then are drag or rotate
 * applied and the stored points advanced. The product of accepted pinch ratios stays strictly
 * between 0.2 and 2, and a step that would leave that range is dropped whole.
 */
package com.hp.marykay.utils.imagehandle;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

class RotateImageView extends ImageViewTouchBase {
    private float MAX_RATIO = 2f;
    private float MIN_RATIO = 0.2f;
    /**
     * Running product of accepted pinch ratios, starting at 1; reset() does not clear it.
     */
    private float accumulateRatio = 1f;//累进缩放比例

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public RotateImageView(Context context) {
        super(context);
        reset();
    }

    private void reset() {
        oldPointF1 = null;
        oldPointF2 = null;
    }

    /**
     * 拖动图片
     */
    public void drag(PointF oldP, PointF newP) {
        // Shifts by the finger's displacement in screen pixels, after any earlier rotation and
        // scale, so the image follows the finger.
        mSuppMatrix.postTranslate(newP.x - oldP.x, newP.y - oldP.y);
        setImageMatrix(getImageViewMatrix());
    }

    // 计算两个坐标之间的距离
    private float distanceBetweenPoints(PointF pt1, PointF pt2) {
        double x = Math.pow(pt1.x - pt2.x, 2.);
        double y = Math.pow(pt1.y - pt2.y, 2.);
        return (float) Math.sqrt(x + y);
    }

    // 计算两个坐标向量
    private PointF vectorBetweenPoints(PointF pt1, PointF pt2) {
        float x = pt1.x - pt2.x;
        float y = pt1.y - pt2.y;
        return new PointF(x, y);
    }

    private static final int NONE = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;
    private PointF oldPointF1; //第一个手指点的坐标
    private PointF oldPointF2; //第二个手指点的坐标
    /**
     * NONE, ONE or TWO; it starts as NONE (0), and in that mode moves are ignored.
     */
    private int mode;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {//一个触点
                oldPointF1 = new PointF(event.getX(), event.getY());
                mode = ONE;
                break;
            }
            case MotionEvent.ACTION_UP:
            // Lifting either finger of a pinch stops all movement, even with one finger still
            // down, until a fresh ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP: {
                mode = NONE;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mode == ONE) {
                    PointF newP1 = new PointF(event.getX(0), event.getY(0));
                    // Compared with the last applied point, not the previous event, so slow moves
                    // still add up past 10 px before the image jumps.
                    if (Math.abs(distanceBetweenPoints(oldPointF1, newP1)) > 10) {
                        drag(oldPointF1, newP1);
                        oldPointF1 = newP1;
                    }
                } else if (mode == TWO && event.getPointerCount() == 2) {
                    PointF newPF1 = new PointF(event.getX(0), event.getY(0));
                    PointF newPF2 = new PointF(event.getX(1), event.getY(1));
                    float distanceA = distanceBetweenPoints(oldPointF1, oldPointF2);
                    float distanceB = distanceBetweenPoints(newPF1, newPF2);
                    // An update fires when the spread changes by more than 10 px or either finger
                    // moves more than 10 px.
                    if (Math.abs(distanceA - distanceB) > 10
                            || distanceBetweenPoints(oldPointF1, newPF1) > 10
                            || distanceBetweenPoints(oldPointF2, newPF2) > 10) {
                        rotate(oldPointF1, oldPointF2, newPF1, newPF2);
                        oldPointF1 = newPF1;
                        oldPointF2 = newPF2;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {//两个触点进来
                //记录下两个点的坐标
                oldPointF1 = new PointF(event.getX(0), event.getY(0));
                oldPointF2 = new PointF(event.getX(1), event.getY(1));
                mode = TWO;
                break;
            }
        }
        // Consumes every event, so the rest of the gesture keeps arriving here.
        return true;
    }

    /**
     * Builds debug text such as "event ACTION_MOVE[#0(pid 0)=120,340]"; names covers action codes
     * 0 to 9.
     */
    private String dumpEvent(MotionEvent event) {
        String[] names = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_").append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(
                    action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(event.getPointerId(i));
            sb.append(")=").append((int) event.getX(i));
            sb.append(",").append((int) event.getY(i));
            if (i + 1 < event.getPointerCount()) {
                sb.append(";");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public void rotate(PointF ptFirst1, PointF ptFirst2, PointF ptFinal1, PointF ptFinal2) {
        float lastDistance = distanceBetweenPoints(ptFinal1, ptFinal2);
        float firstDistance = distanceBetweenPoints(ptFirst1, ptFirst2);

        PointF originFirstVector = vectorBetweenPoints(ptFirst1, ptFirst2);
        PointF finalFirstVector = vectorBetweenPoints(ptFinal1, ptFinal2);
        // acos(x / length) gives an angle in [0, π]; flipping its sign for negative y makes it a
        // full signed angle, so (0, -10) gives -π/2.
        float a = (float) Math.acos(originFirstVector.x / firstDistance);
        float b = (float) Math.acos(finalFirstVector.x / lastDistance);

        if (originFirstVector.y < 0) a = -1 * a;
        if (finalFirstVector.y < 0) b = -1 * b;

        // A spread going from 100 to 150 px gives 1.5: accumulateRatio 1 becomes 1.5, and a
        // further 1.5 would reach 2.25 and be refused. If firstDistance is 0 the ratio is infinite
        // or NaN, both fail the range test, and nothing is applied.
        float currentRatio = lastDistance / firstDistance;//计算出缩放倍数
        // In radians: vectors (10, 0) and then (0, 10) give π/2 - 0, which becomes 90 degrees
        // below.
        float degrees = b - a;
        // Both bounds are exclusive, and a refused step also skips its translation and rotation.
        if (accumulateRatio * currentRatio < MAX_RATIO && accumulateRatio * currentRatio > MIN_RATIO) {
            accumulateRatio = accumulateRatio * currentRatio;

            //移动，使放大缩小时保持缩放点处的图像位置不变
            mSuppMatrix.postTranslate(ptFinal1.x - ptFirst1.x, ptFinal1.y - ptFirst1.y);

            //旋转
            mSuppMatrix.postRotate((float) (degrees * 180 / Math.PI), ptFinal1.x, ptFinal1.y);

            //缩放
            mSuppMatrix.postScale(currentRatio, currentRatio, ptFinal1.x, ptFinal1.y);

            // Applies the updated matrix to the view.
            setImageMatrix(getImageViewMatrix());
        }
    }
}
