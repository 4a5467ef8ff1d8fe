/*
 * Header counterpart of WidgetFooterView for dragging down: it builds its view from
 * dragDownLayout, reads thresholds from dragDownMinMovement scaled by the app sandbox, and
 * forwards drag state and start/finish events to the model's drag-down Lua functions unless the
 * widget isDestory(). maxScoller holds the measured header height and is set only inside
 * createView, so getDragMaxHeight returns 0 before getView has run.
 */
package com.pelroria.widget.waterfall.view;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelroria.widget.waterfall.WaterFallWidget;
import com.pelroria.widget.waterfall.model.WaterFallModel;
import com.pelroria.widget.waterfall.reflush.container.BaseHeader;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ListWidgetCell;
import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

public class WidgetHeaderView extends BaseHeader {
    WaterFallWidget waterFallWidget;
    /**
     * Captured once at construction and used by every callback below.
     */
    WaterFallModel waterFallModel;
    /**
     * Scaled pixel height of the measured drag-down view, returned as the maximum drag distance.
     */
    public int maxScoller;

    public WidgetHeaderView(WaterFallWidget waterFallWidget) {
        this.waterFallWidget = waterFallWidget;
        this.waterFallModel = waterFallWidget.getModel();
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup viewGroup) {
        // Unlike the footer, no context is needed here because createView takes it from the
        // waterfall widget.
        View view = createView();
        viewGroup.addView(view);
        return view;
    }

    @Override
    public int getDragLimitHeight(View headerView) {
        // The model value is resolved through getInteger and converted to actual pixels by the
        // sandbox scale.
        int defaultDistance = waterFallWidget.getInteger(waterFallModel.dragDownMinMovement, null, null);
        return this.waterFallWidget.getPageSandbox().getAppSandbox().scale.getActualLength(defaultDistance);
    }

    @Override
    public int getDragSpringHeight(View headerView) {
        // Identical to the limit height, so the spring-back height equals the trigger distance.
        int defaultDistance = waterFallWidget.getInteger(waterFallModel.dragDownMinMovement, null, null);
        return this.waterFallWidget.getPageSandbox().getAppSandbox().scale.getActualLength(defaultDistance);
    }

    @Override
    public int getDragMaxHeight(View headerView) {
        return maxScoller;
    }

    @Override
    public void onDropAnim(View headerView, int dy) {
    }

    @Override
    public void onLimitDes(View headerView, boolean canFinish) {
        // Passes canFinish to the Lua state-change function; values that are not LuaFunction are
        // ignored.
        if (waterFallModel.onDragDownStateChanged != null && waterFallModel.onDragDownStateChanged instanceof LuaFunction) {
            if (!waterFallWidget.isDestory()) {
                ((LuaFunction) waterFallModel.onDragDownStateChanged).executeWithoutReturnValue(waterFallWidget, canFinish);
            }
        }
    }

    @Override
    public void onStartAnim() {
        // The start action runs on a separate thread so the caller is not blocked by the Lua call.
        new Thread() {
            @Override
            public void run() {
                if (waterFallModel.onDragDownAction != null && waterFallModel.onDragDownAction instanceof LuaFunction) {
                    if (!waterFallWidget.isDestory()) {
                        ((LuaFunction) waterFallModel.onDragDownAction).executeWithoutReturnValue(waterFallWidget, true);
                    }
                }
            }
        }.start();
    }

    @Override
    public void onFinishAnim() {
        // Called on the caller's thread with false, the counterpart of the true sent at start.
        if (waterFallModel.onDragDownAction != null && waterFallModel.onDragDownAction instanceof LuaFunction) {
            if (!waterFallWidget.isDestory()) {
                ((LuaFunction) waterFallModel.onDragDownAction).executeWithoutReturnValue(waterFallWidget, false);
            }
        }

    }

    @Override
    public void onPreDrag(View headerView) {
    }

    private View createView() {
        // Unlike the footer, dragDownLayout goes to getMap without a null check, so an unset
        // layout is handled only by whatever getMap returns.
        Map<String, Object> data = (Map<String, Object>) waterFallWidget.getMap(waterFallModel.dragDownLayout, "PullDragDownView_", null);
        UIModel pullModel = null;
        // A null map leaves pullModel null, and the widget is then created from a null model.
        if (data != null) {
            pullModel = WidgetFactory.createModel(ModelDataFactory.parse(data));
        }
        ListWidgetCell DragDownCell = createReuseCell("PullDragDownView_", pullModel);
        AbstractUIWidget dragDownWidget = DragDownCell.getWidget();
        if (dragDownWidget != null) {
            // Layout is suspended while data and rect are applied, then resumed once.
            dragDownWidget.suspendLayout();
            dragDownWidget.setDataProvider(data);
            // Measured against the waterfall's current size; the resulting height becomes
            // maxScoller.
            ERect currentRect = dragDownWidget.measureRect(new ESize(waterFallWidget.currentRect.width, waterFallWidget.currentRect.height));
            dragDownWidget.setCurrentRect(currentRect);
            dragDownWidget.resumeLayout();
            //下拉的距离，高度值，滚动的布局高度就是这个.
            maxScoller = this.waterFallWidget.getPageSandbox().getAppSandbox().scale.getActualLength(currentRect.getSize().height);
            dragDownWidget.reloadRect();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) DragDownCell.getLayoutParams();
            // The header cell is pinned to the bottom of its frame, so it grows toward the content
            // as it is pulled.
            lp.gravity = Gravity.BOTTOM;
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            DragDownCell.setLayoutParams(lp);
            //从原父布局中移除
            ViewGroup vp = (ViewGroup) DragDownCell.getParent();
            // Removed from any existing parent first, because getView adds it to the container and
            // a view cannot have two parents.
            if (vp != null) {
                vp.removeView(DragDownCell);
            }
            return DragDownCell;
        }
        // Null when the cell has no widget; getView adds this result to the container unchanged.
        return null;
    }

    /**
     * Creates a non-drawing, child-clipping cell tagged with the identifier and attaches a widget
     * whose view is created first.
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
