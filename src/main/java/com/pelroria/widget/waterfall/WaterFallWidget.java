/*
 * Lua-scriptable staggered-grid list: onCreateView inflates a SpringView wrapping a RecyclerView,
 * and each _LUA_set setter stores a raw value in the model and then calls createUI. createUI
 * reflects over the model's fields and, only once every required one is non-null, attaches
 * optional pull-down header and pull-up footer views and builds the adapter, layout manager and
 * spacing decoration once. setDataProvider feeds the "items" and "heights" lists to that adapter
 * on the UI thread. adjustScroll installs a listener that sums vertical scroll and reports it,
 * with the stored tab position, to a ScrollTabHolder. The get* helpers coerce model values,
 * running a LuaFunction first to obtain its result.
 */
package com.pelroria.widget.waterfall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelroria.widget.waterfall.adapter.RecyclerViewAdapter;
import com.pelroria.widget.waterfall.model.WaterFallModel;
import com.pelroria.widget.waterfall.reflush.SpacesItemDecoration;
import com.pelroria.widget.waterfall.reflush.SpringView;
import com.pelroria.widget.waterfall.view.WidgetFooterView;
import com.pelroria.widget.waterfall.view.WidgetHeaderView;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ScrollTabHolder;
import com.hp.eos.luajava.LuaFunction;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class WaterFallWidget extends AbstractUIWidget<WaterFallModel> implements WaterFallWidgetDelegate, ScrollTabHolder {

    /**
     * Root view built in onCreateView and handed out by innerView.
     */
    public View widgetContainer;
    RecyclerView recyclerView;
    RecyclerViewAdapter recyclerViewAdapter;
    SpringView springView;
    public Context mContext;
    /**
     * Parsed numeric copies of the model values, taken at set time; column_count becomes the span
     * count and column_margin the item spacing in createUI.
     */
    public float row_margin;
    public float column_margin;
    public float column_count;
    /**
     * Created only together with the adapter in createUI, so it stays null until the model is
     * complete; adjustScroll checks for that.
     */
    StaggeredGridLayoutManager layoutManager;
    /**
     * Built on the first adjustScroll call only, so the listener and top padding are never added
     * twice.
     */
    RecyclerView.OnScrollListener onScrollListener;
    /**
     * mPosition comes from setScrollTabHolder; mScrollY is the running sum of dy since the last
     * adjustScroll reset it to 0.
     */
    int mPosition,mScrollY;
    ScrollTabHolder mScrollTabHolder;

    public WaterFallWidget(WaterFallModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        // Inflated with no parent; onCreateView must have run before createUI, since createUI's
        // posted tasks dereference springView and recyclerView.
        widgetContainer = LayoutInflater.from(context).inflate(R.layout.widget_waterfall, null);
        recyclerView  = (RecyclerView) widgetContainer.findViewById(R.id.recycle);
        this.mContext = context;
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        springView = (SpringView) widgetContainer.findViewById(R.id.springview);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadmore() {

            }
        });
    }

    @Override
    @UIThread
    public void closeDragDown() {
        // Ends any refresh or load-more state the SpringView is showing.
        springView.onFinishFreshAndLoad();
    }

    @Override
    public void reloadData() {
        // Until createUI has built the adapter this does nothing, not even ending the spring
        // state.
        if(recyclerViewAdapter!=null) {
            springView.onFinishFreshAndLoad();
            recyclerViewAdapter.reloadData();
        }
    }

    @Override
    public void scollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Getters return the raw model value, which may be a LuaFunction, not the parsed float kept in
     * the fields.
     */
    public Object _LUA_get__row_margin() {
        return model.__row_margin;
    }

    public void _LUA_set__row_margin(Object obj) {
        model.__row_margin = obj;
        // A LuaFunction is executed here once, with null sender and rect, and its result is
        // cached; a missing or non-numeric value becomes 0.
        row_margin = getFloat(obj, null, null);
        // Every setter calls createUI, but the adapter, span count and spacing are built only the
        // first time the model is complete, so changing margins or column_count afterwards does
        // not rebuild the grid.
        createUI();
    }

    public Object _LUA_get__column_margin() {
        return model.__column_margin;
    }

    public void _LUA_set__column_margin(Object obj) {
        model.__column_margin = obj;
        column_margin = getFloat(obj, null, null);
        createUI();
    }

    public Object _LUA_get__column_count() {
        return model.__column_count;
    }

    public void _LUA_set__column_count(Object obj) {
        model.__column_count = obj;
        // The float is truncated later by an int cast: 3.0 gives 3 spans and 2.9 gives 2.
        column_count = getFloat(obj, null, null);
        createUI();
    }

    public Object _LUA_get__row_count() {
        return model.__row_count;
    }

    public void _LUA_set__row_count(Object obj) {
        model.__row_count = obj;
        createUI();
    }

    public Object _LUA_get__row_data() {
        return model.__row_data;
    }

    public void _LUA_set__row_data(Object obj) {
        model.__row_data = obj;
        createUI();
    }

    public Object _LUA_get__row_layout() {
        return model.__row_layout;
    }

    public Object _LUA_getDragDownLayout() {
        return model.dragDownLayout;
    }

    /**
     * Once the model is complete, each drag setter's createUI call can install a fresh header or
     * footer again.
     */
    public void _LUA_setDragDownLayout(Object dragDownLayout) {
        model.dragDownLayout = dragDownLayout;
        createUI();
    }

    public Object _LUA_getDragDownMinMovement() {
        return model.dragDownMinMovement;
    }

    public void _LUA_setDragDownMinMovement(Object dragDownMinMovement) {
        model.dragDownMinMovement = dragDownMinMovement;
        createUI();
    }

    public Object _LUA_getOnDragDownStateChanged() {
        return model.onDragDownStateChanged;
    }

    public void _LUA_setOnDragDownStateChanged(Object onDragDownStateChanged) {
        model.onDragDownStateChanged = onDragDownStateChanged;
        createUI();
    }

    public Object _LUA_getOnDragDownAction() {
        return model.onDragDownAction;
    }

    public void _LUA_setOnDragDownAction(Object onDragDownAction) {
        model.onDragDownAction = onDragDownAction;
        createUI();
    }


    public Object _LUA_getDragUpLayout() {
        return model.dragUpLayout;
    }

    public void _LUA_setDragUpLayout(Object dragUpLayout) {
        model.dragUpLayout = dragUpLayout;
        createUI();
    }

    public Object _LUA_getDragUpMinMovement() {
        return model.dragUpMinMovement;
    }

    public void _LUA_setDragUpMinMovement(Object dragUpMinMovement) {
        model.dragUpMinMovement = dragUpMinMovement;
        createUI();
    }

    public Object _LUA_getOnDragUpStateChanged() {
        return model.onDragUpStateChanged;
    }

    public void _LUA_setOnDragUpStateChanged(Object onDragUpStateChanged) {
        model.onDragUpStateChanged = onDragUpStateChanged;
        createUI();
    }


    public Object _LUA_getOnDragUpAction() {
        return model.onDragUpAction;
    }

    public void _LUA_setOnDragUpAction(Object onDragUpAction) {
        model.onDragUpAction = onDragUpAction;
        createUI();
    }


    public void _LUA_set__row_layout(Object obj) {
        model.__row_layout = obj;
        createUI();
    }

    /**
     * Safe to call repeatedly and from any thread, since every view change is posted through
     * CAPManager.runOnUiThread.
     */
    public void createUI() {
        // Build only once every required model property has been set
        boolean full = true;
        // getDeclaredFields sees only fields declared on the model's own class, not inherited
        // ones; a field whose read throws IllegalAccessException is logged and treated as present.
        Field[] fields = model.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                // Fields whose names start with "on" or "drag", plus __cell_heights and
                // __row_data, are optional; any other null field stops the build.
                if (!field.getName().startsWith("on") && !field.getName().startsWith("drag") && !field.getName().equals("__cell_heights") && !field.getName().equals("__row_data") && field.get(model) == null) {
                    full = false;
                    break;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        if (!full) {
            return;
        }
        // A header is attached only when the drag-down layout, minimum movement and action are all
        // set; the state-change callback is not required.
        if (model.dragDownLayout != null && model.dragDownMinMovement != null && model.onDragDownAction != null && model.dragDownMinMovement != null) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    springView.setHeader(new WidgetHeaderView(WaterFallWidget.this));
                }
            });
        }
        if (model.dragUpLayout != null && model.dragUpMinMovement != null && model.onDragUpAction != null && model.dragUpMinMovement != null) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    springView.setFooter(new WidgetFooterView(WaterFallWidget.this));
                }
            });
        }
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This guard makes the adapter, layout manager and item decoration a one-time
                // setup; later calls skip it entirely.
                if (recyclerViewAdapter==null) {
                    recyclerViewAdapter = new RecyclerViewAdapter(mContext,WaterFallWidget.this);
                    recyclerView.setAdapter(recyclerViewAdapter);
                    // column_count is truncated to an int span count, for example 2.9 becomes 2
                    // columns.
                    recyclerView.setLayoutManager(layoutManager = new StaggeredGridLayoutManager((int)column_count, StaggeredGridLayoutManager.VERTICAL));
                    // Only column_margin, converted through the app sandbox scale, is passed to
                    // the spacing decoration here.
                    recyclerView.addItemDecoration(new SpacesItemDecoration(getPageSandbox().getAppSandbox().scale.getActualLength(column_margin)));
                }
            }
        });
    }

    public void _LUA_set__cell_heights(Object obj) {
        model.__cell_heights = obj;
        createUI();
    }

    public Object _LUA_get__cell_heights() {
        return model.__cell_heights;
    }

    /**
     * Singular alias that reads and writes the same __cell_heights model field as the plural
     * accessors.
     */
    public void _LUA_set__cell_height(Object obj) {
        model.__cell_heights = obj;
        createUI();
    }

    public Object _LUA_get__cell_height() {
        return model.__cell_heights;
    }

    @Override
    public View innerView() {
        return widgetContainer;
    }

    /**
     * Null gives 0; a LuaFunction is called with this widget, sender and rect and its result used;
     * a Number is truncated (3.9 gives 3); anything else, including the string "5", gives 0.
     */
    public int getInteger(Object value, Object sender, Object rect) {
        if (value==null) {
            return 0;
        }
        if (value instanceof LuaFunction) {
            value = ((LuaFunction) value).executeWithReturnValue(this, sender, rect);
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else {
            return 0;
        }
    }

    public float getFloat(Object value, Object sender, Object rect) {
        if (value==null) {
            return 0;
        }
        if (value instanceof LuaFunction) {
            value = ((LuaFunction) value).executeWithReturnValue(this, sender, rect);
        }
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else {
            return 0;
        }
    }

    public double getDouble(Object value, Object sender, Object rect) {
        if (value==null) {
            return 0;
        }
        if (value instanceof LuaFunction) {
            value = ((LuaFunction) value).executeWithReturnValue(this, sender, rect);
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else {
            return 0;
        }
    }

    /**
     * The value is turned into a string and parsed by Boolean.valueOf, so true or "TRUE" give true
     * while the number 1 gives false.
     */
    public boolean getBoolean(Object value, Object sender, Object rect) {
        if (value==null) {
            return false;
        }
        if (value instanceof LuaFunction) {
            value = ((LuaFunction) value).executeWithReturnValue(this, sender, rect);
        }
        if (value != null) {
            return Boolean.valueOf("" + value);
        } else {
            return false;
        }
    }

    /**
     * Returns the list itself (or a LuaFunction's list result) cast, or null when the value is
     * absent or not a List.
     */
    public List<?> getList(Object value, Object sender, Object rect) {
        if (value==null) {
            return null;
        }
        if (value instanceof LuaFunction) {
            value = ((LuaFunction) value).executeWithReturnValue(this, sender, rect);
        }
        if (value instanceof List) {
            return (List<?>) value;
        } else {
            return null;
        }
    }

    public Map<?, ?> getMap(Object value, Object sender, Object rect) {
        if (value==null) {
            return null;
        }
        if (value instanceof LuaFunction) {
            value = ((LuaFunction) value).executeWithReturnValue(this, sender, rect);
        }
        if (value instanceof Map) {
            return (Map<?, ?>) value;
        } else {
            return null;
        }
    }

    @Override
    public void setDataProvider(final Map<?, ?> map) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // createUI runs first to try to build the adapter; if required fields are still
                // null it returns early, recyclerViewAdapter stays null and setData below is skipped.
                createUI();
                WaterFallWidget.super.setDataProvider(map);
                List datas = (List) map.get("items");
                List heights = (List) map.get("heights");
                // The spring state is ended even when the adapter is still missing and the data is
                // dropped.
                springView.onFinishFreshAndLoad();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.setData(datas, heights);
                }
            }
        });
    }

    @Override
    public void reload() {
        // Only tells the adapter its data changed; reloadData additionally ends the spring state
        // and calls the adapter's own reloadData.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scroll reports from other holders are ignored by this widget.
     */
    @Override
    public void onListViewScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollY) {

    }

    @Override
    public void onRecyclerViewScroll(View view, int dx, int dy, int scrollY, int position) {

    }

    @Override
    public void onScrollViewScroll(View view, int x, int y, int oldX, int oldY, int scrollY) {

    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder, int position) {
        mScrollTabHolder = scrollTabHolder;
        mPosition = position;
    }

    /**
     * Resets the scroll total to 0 and jumps to the first item so the total again measures from
     * the top; padding uses headerHeight from the first call only.
     */
    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        if (recyclerView == null) {
            return;
        }
        mScrollY = 0;
        if( onScrollListener == null) {
            onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Accumulates signed deltas: scrolling 30 down then 10 up reports 20.
                    mScrollY += dy;
                    if (mScrollTabHolder != null) {
                        mScrollTabHolder.onRecyclerViewScroll(recyclerView, dx, dy, mScrollY, mPosition);
                    }
                }
            };
            recyclerView.addOnScrollListener(onScrollListener);
            // Without disabling clipping, items could not draw in the header-height top padding
            // while scrolling.
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, headerHeight, 0, 0);
        }

        if (layoutManager != null) {
            // Offset 0 places the first item at the start of the padded area, just below the
            // header space.
            layoutManager.scrollToPositionWithOffset(0, 0);
        }

        if (mScrollTabHolder != null) {
            // A redraw is requested only when a holder has been registered.
            recyclerView.invalidate();
        }
    }
}
