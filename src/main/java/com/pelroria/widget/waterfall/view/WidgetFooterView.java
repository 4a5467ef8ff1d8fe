/*
 * Footer for a waterfall widget's pull-to-refresh container that reacts to dragging up. Its view
 * is built from the model's dragUpLayout description through WidgetFactory into a ListWidgetCell,
 * and the drag thresholds come from dragUpMinMovement converted by the app sandbox scale. State
 * changes and start/finish events are forwarded to Lua functions stored in the model, skipped once
 * the widget reports isDestory(). maxScoller is only filled in by createView, so getDragMaxHeight
 * returns 0 until getView has run and stays 0 when no layout is configured.
 */
package com.pelroria.widget.waterfall.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelroria.widget.waterfall.WaterFallWidget;
import com.pelroria.widget.waterfall.model.WaterFallModel;
import com.pelroria.widget.waterfall.reflush.container.BaseFooter;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ListWidgetCell;
import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

public class WidgetFooterView extends BaseFooter {
    WaterFallWidget waterFallWidget;
    /**
     * The model is read once at construction; later changes to the widget's model reference are
     * not seen here.
     */
    WaterFallModel waterFallModel;
    /**
     * Scaled pixel height of the measured drag-up view, used as the maximum drag distance.
     */
    public int maxScoller;

    public WidgetFooterView(WaterFallWidget waterFallWidget) {
        this.waterFallWidget = waterFallWidget;
        this.waterFallModel = waterFallWidget.getModel();
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup container) {
        // The built view is attached to the container here; createView has already detached it
        // from any earlier parent.
        View view = createView(inflater.getContext());
        container.addView(view);
        return view;
    }

    @Override
    public int getDragLimitHeight(View footerView) {
        // The model value is resolved through getInteger and converted from design units to actual
        // pixels by the sandbox scale.
        int defaultDistance = waterFallWidget.getInteger(waterFallModel.dragUpMinMovement, null, null);
        return this.waterFallWidget.getPageSandbox().getAppSandbox().scale.getActualLength(defaultDistance);
    }

    @Override
    public int getDragSpringHeight(View footerView) {
        // Same value as the limit height, so the spring-back height equals the trigger distance.
        int defaultDistance = waterFallWidget.getInteger(waterFallModel.dragUpMinMovement, null, null);
        return this.waterFallWidget.getPageSandbox().getAppSandbox().scale.getActualLength(defaultDistance);
    }

    @Override
    public int getDragMaxHeight(View footerView) {
        return maxScoller;
    }

    @Override
    public void onDropAnim(View footerView, int dy) {

    }

    @Override
    public void onLimitDes(View footerView, boolean canFinish) {
        // The instanceof check alone already excludes null; non-Lua values are silently ignored.
        if (waterFallModel.onDragUpStateChanged != null && waterFallModel.onDragUpStateChanged instanceof LuaFunction) {
            if (!waterFallWidget.isDestory()) {
                ((LuaFunction) waterFallModel.onDragUpStateChanged).executeWithoutReturnValue(waterFallWidget, canFinish);
            }
        }
    }

    @Override
    public void onStartAnim() {
        // The start action runs on a new background thread, so the Lua call does not block the
        // caller; the finish action below runs on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                if (waterFallModel.onDragUpAction != null && waterFallModel.onDragUpAction instanceof LuaFunction) {
                    if (!waterFallWidget.isDestory()) {
                        ((LuaFunction) waterFallModel.onDragUpAction).executeWithoutReturnValue(waterFallWidget, true);
                    }
                }
            }
        }.start();
    }

    @Override
    public void onFinishAnim() {
        // The same Lua function is reused for finish, distinguished by the false argument.
        if (waterFallModel.onDragUpAction != null && waterFallModel.onDragUpAction instanceof LuaFunction) {
            if (!waterFallWidget.isDestory()) {
                ((LuaFunction) waterFallModel.onDragUpAction).executeWithoutReturnValue(waterFallWidget, false);
            }
        }
    }

    @Override
    public void onPreDrag(View footerView) {
    }

    private View createView(Context ctx) {
        // Without a layout the footer is an empty FrameLayout and maxScoller keeps its default of
        // 0.
        if (waterFallModel.dragUpLayout == null) {
            return new FrameLayout(ctx);
        }
        // The layout value is resolved into a map under the "PullDragUpView_" key prefix; when it
        // resolves to null no model is built and createWidget receives null.
        Map<String, Object> data = (Map<String, Object>) waterFallWidget.getMap(waterFallModel.dragUpLayout, "PullDragUpView_", null);
        UIModel pullModel = null;
        if (data != null) {
            pullModel = WidgetFactory.createModel(ModelDataFactory.parse(data));
        }
        ListWidgetCell DragDownCell = createReuseCell("PullDragUpView_", pullModel);
        AbstractUIWidget dragUpWidget = DragDownCell.getWidget();
        if (dragUpWidget != null) {
            // Data and rect are applied while layout is suspended, so the widget lays out once on
            // resumeLayout.
            dragUpWidget.suspendLayout();
            dragUpWidget.setDataProvider(data);
            // Measured against the waterfall's current width and height, which gives the height
            // later stored in maxScoller.
            ERect currentRect = dragUpWidget.measureRect(new ESize(waterFallWidget.currentRect.width, waterFallWidget.currentRect.height));
            dragUpWidget.setCurrentRect(currentRect);
            dragUpWidget.resumeLayout();
            //上拉的距离，高度值，滚动的布局高度就是这个.
            maxScoller = this.waterFallWidget.getPageSandbox().getAppSandbox().scale.getActualLength(currentRect.getSize().height);
            dragUpWidget.reloadRect();
            // The cell is pinned to the top of its frame with wrap-content height.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) DragDownCell.getLayoutParams();
            lp.gravity = Gravity.TOP;
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;

            DragDownCell.setLayoutParams(lp);
            //从原父布局中移除
            ViewGroup vp = (ViewGroup) DragDownCell.getParent();
            // A view that still has a parent cannot be added to another ViewGroup, so any parent
            // set during widget creation is removed before getView adds it.
            if (vp != null) {
                vp.removeView(DragDownCell);
            }
            return DragDownCell;
        }
        // Null when the cell ended up with no widget; getView passes this result straight to
        // addView.
        return null;
    }

    /**
     * Builds a non-drawing, child-clipping cell, creates the widget for the model in the page
     * sandbox, and creates its view before attaching it to the cell.
     */
    private ListWidgetCell createReuseCell(String identifier, final UIModel model) {

        ListWidgetCell cell = new ListWidgetCell(waterFallWidget.mContext);
        cell.setWillNotDraw(true);
        cell.setAlwaysDrawnWithCacheEnabled(true);
        cell.setClipChildren(true);
        cell.identifier = identifier;
        AbstractUIWidget widget = WidgetFactory.createWidget(model, cell, this.waterFallWidget.getPageSandbox());
        widget.createView();
        cell.setWidget(widget);
        return cell;
    }

}
