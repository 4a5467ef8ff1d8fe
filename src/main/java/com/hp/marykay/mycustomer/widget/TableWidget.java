/*
 * Builds a scrolling table view from a TableModel whose values may be plain numbers or Lua
 * functions that are run on demand. onCreateView inflates the layout and binds the left title
 * area. initData then refreshes the right titles, creates or reloads the MyRightAdapter for the
 * row list, and lays out the optional header widget through initHeader. The horizontal title
 * scroller is added to the adapter's views map so it can scroll together with the rows. After a
 * header is placed, reBuildHeight is posted to resize and pad the list from the scaled header
 * height. Lua scripts read and write model properties through the _LUA_ accessors.
 */
package com.hp.marykay.mycustomer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.mycustomer.model.TableModel;
import com.hp.marykay.mycustomer.view.table.FloatListView;
import com.hp.marykay.mycustomer.view.table.InitLeftTitle;
import com.hp.marykay.mycustomer.view.table.InitRightTitle;
import com.hp.marykay.mycustomer.view.table.MyRightAdapter;
import com.hp.marykay.mycustomer.view.table.SyncHorizontalScrollView;

import java.math.BigDecimal;
import java.util.Map;

public class TableWidget extends AbstractUIWidget<TableModel> {
    /**
     * Row list, fed by myRightAdapter; its scroll parent becomes tab_content once a header height
     * is set.
     */
    FloatListView list_content;
    private LinearLayout right_title_container;
    private LinearLayout left_title_container;
    private LinearLayout mTableView;
    private LinearLayout tab_content;
    private SyncHorizontalScrollView titleHorsv;
    MyRightAdapter myRightAdapter;
    Context context;
    /**
     * Widget width recorded each time initHeader measures the header.
     */
    float oldwidth = 0;
    /**
     * Converts model lengths to actual screen lengths; taken from the app sandbox in onCreateView.
     */
    public ScreenScale scale;

    /**
     * Created on the first iniRightTitle call and only reloaded on later calls.
     */
    InitRightTitle rightTitles;

    private FrameLayout tab_header_content;


    /**
     * Built from the model's header map on the first initHeader call that finds header, header
     * height and container present, then reused.
     */
    AbstractUIWidget<?> headerwidget;

    public TableWidget(TableModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(RuntimeContext.getRootActivity());
        mTableView = (LinearLayout) inflater.inflate(R.layout.layout_tab_view,
                null);
        list_content = (FloatListView) mTableView.findViewById(R.id.list_content);
        tab_content = (LinearLayout) mTableView.findViewById(R.id.tab_content);
        tab_header_content = (FrameLayout) mTableView.findViewById(R.id.tab_header_content);
        left_title_container = (LinearLayout)mTableView.findViewById(R.id.left_title_container);
        right_title_container = (LinearLayout)mTableView.findViewById(R.id.right_title_container);
        titleHorsv = (SyncHorizontalScrollView)mTableView.findViewById(R.id.title_horsv);
        titleHorsv.setModel(model);
        titleHorsv.setTag("title");
        // scale must be set before initLetfTitle and initData, because both convert model widths
        // through it.
        scale = pageSandbox.getAppSandbox().scale;
        initLetfTitle();

        initData();

        // currentscroll is static, so this resets the scroll position for every
        // SyncHorizontalScrollView when a new table is created.
        SyncHorizontalScrollView.currentscroll = 0;

    }

    /**
     * Does nothing without a header height. Otherwise it makes tab_content the list's scroll
     * parent, using the scaled header height as the scroll distance. It then sets the list height
     * to the table height plus any header excess over the top row, and sets the bottom padding to
     * cover the top row plus that excess. It is posted from initHeader so that
     * mTableView.getHeight() is read later on the UI thread, after the header view was added.
     */
    public void reBuildHeight(){
        if(model.getHeaderHeight() == null){
           return;
        }
        list_content.setScrollParent(tab_content);
        float headerheight = getFloatValue(model.getHeaderHeight());
        list_content.setScrollParentScrollDistance(scale.getActualLength(headerheight));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tab_content.getLayoutParams();
        // The top height may be a Lua function called with this widget; getInteger yields 0 unless
        // the result is a Double.
        int top_height = getInteger(model.get__top_height(),this);
        int top_scaled_height = scale.getActualLength(top_height);

        // extra height of the header beyond the top row
        int real_data_height = scale.getActualLength(headerheight) - top_scaled_height;
        // Example: a header scaled to 120 and a top row scaled to 40 give real_data_height 80 and
        // bottom padding 120. A header of 30 against 40 gives 0, and the padding stays 40.
        if(real_data_height <= 0){
            real_data_height = 0;
        }else{
            top_scaled_height += real_data_height;
        }
        // A nonzero header keeps tab_content at the list's last scroll offset; a zero header
        // scrolls it back to the top.
        if(headerheight != 0){
            tab_content.scrollTo(0, list_content.lastScroller);
            if(layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT){
                layoutParams.height = mTableView.getHeight() + real_data_height;
            }else{
                layoutParams.height = mTableView.getHeight() + real_data_height;
            }
            list_content.setLayoutParams(layoutParams);
            list_content.setPadding(0,0,0,top_scaled_height);
        }else{
            tab_content.scrollTo(0,0);
            layoutParams.height = mTableView.getHeight() + real_data_height;
            list_content.setLayoutParams(layoutParams);
            list_content.setPadding(0,0,0,top_scaled_height);
        }

    }

    @Override
    protected void onReload() {
        super.onReload();
        initData();
    }


    public void initData() {

        iniRightTitle();

        // The comparison is by reference. The left title is rebuilt only when the model holds a
        // different layout object from stableModel, and that object is then recorded so later
        // reloads skip the rebuild.
        if(this.stableModel.getLeftTopLayout() != this.model.getLeftTopLayout()){
            initLetfTitle();
            this.stableModel.setLeftTopLayout(this.model.getLeftTopLayout());
        }
        // The first call creates and attaches the adapter; later calls reuse it and call
        // reloadAdapter with the model.
        if (myRightAdapter == null) {
            myRightAdapter = new MyRightAdapter(this, model);
            // item_width is only updated when the cell width is a Number; a Lua function here
            // leaves it unchanged.
            if(model.get__cell_width() instanceof Number) {
                titleHorsv.item_width = scale.getActualLength(getFloatValue(model.get__cell_width()));
            }
            // The title scroller joins the adapter's views map, and that map is handed back to the
            // scroller, so the title row and the row views scroll as one set.
            myRightAdapter.views.put(titleHorsv,"");
            titleHorsv.setScrollView(myRightAdapter.views);
            list_content.setAdapter(myRightAdapter);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)titleHorsv.getLayoutParams();
            // Before first attachment the scroller may have no params, so it gets full width and
            // wrapping height; this makes the left margin below settable.
            if(lp == null){
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                titleHorsv.setLayoutParams(lp);
            }
            // The left margin equals the scaled left column width, so the right titles start where
            // the left column ends.
            lp.leftMargin = scale.getActualLength(getFloatValue(model.get__left_width()));
        } else {
            if(model.get__cell_width() instanceof Number) {
                titleHorsv.item_width = scale.getActualLength(getFloatValue(model.get__cell_width()));
            }
            myRightAdapter.views.put(titleHorsv,"");
            titleHorsv.setScrollView(myRightAdapter.views);
            myRightAdapter.reloadAdapter(this, model);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)titleHorsv.getLayoutParams();
            // Relies on the params that were ensured during the first call.
            lp.leftMargin = scale.getActualLength(getFloatValue(model.get__left_width()));
        }

        this.initHeader();

    }

    /**
     * Null gives 0. A LuaFunction is run with this widget, plus params[0] when given, and its
     * result is then converted. Double and Integer go through BigDecimal; anything else is parsed
     * from its string, so "12.5" gives 12.5f and an unparseable string throws
     * NumberFormatException.
     */
    public float getFloatValue(Object obj, int... params) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof LuaFunction) {
            if (params != null && params.length > 0) {
                obj = ((LuaFunction) obj).executeWithReturnValue(this, params[0]);
            } else {
                obj = ((LuaFunction) obj).executeWithReturnValue(this);
            }
        }
        if (obj instanceof Double) {
            return new BigDecimal((Double) obj).floatValue();
        } else if (obj instanceof Integer) {
            return new BigDecimal((Integer) obj).floatValue();
        } else {
            return Float.valueOf(obj.toString());
        }

    }

    /**
     * The Lua function receives only param, not this widget. Only Double results count: 3.7 gives
     * 3 by truncation, while an Integer or String result gives 0.
     */
    public int getInteger(Object obj, Object param) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof LuaFunction) {
            obj = ((LuaFunction) obj).executeWithReturnValue(param);
        }
        if (obj instanceof Double) {
            return ((Double) obj).intValue();
        }
        return 0;
    }

    /**
     * A LuaFunction is run with this widget and param first. Any result that is not a Map,
     * including null, returns null.
     */
    public Map<?, ?> getMap(Object obj, String param) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof LuaFunction) {
            obj = ((LuaFunction) obj).executeWithReturnValue(this,param);
        }
        if (obj instanceof Map) {
            return (Map) obj;
        }
        return null;
    }

    /**
     * Rebuilds the left title only when a left-top layout is set; with null, the existing views
     * are left as they are.
     */
    public void initLetfTitle() {
        if(model.getLeftTopLayout() != null) {
            left_title_container.removeAllViews();
            new InitLeftTitle(left_title_container,this);
        }
    }

    public void iniRightTitle() {
        if(rightTitles ==  null) {
            rightTitles = new InitRightTitle(right_title_container, this);
        }else{
            rightTitles.reload();
        }
    }


    @Override
    public View innerView() {
        return mTableView;
    }


    /**
     * Releases the old value through OSUtils.unref before storing the new one, as do the layout,
     * left data and top data setters. The count, height and width setters further down only store
     * the value.
     */
    public void _LUA_set__cell_data(Object param) {
        OSUtils.unref(model.get__cell_data());
        model.set__cell_data(param);
    }

    public void _LUA_set__layout(Object param) {
        OSUtils.unref(model.get__layout());
        model.set__layout(param);
    }

    public void _LUA_set__left_data(Object param) {
        OSUtils.unref(model.get__left_data());
        model.set__left_data(param);
    }

    public void _LUA_set__top_data(Object param) {
        OSUtils.unref(model.get__top_data());
        model.set__top_data(param);
    }

    @UIThread
    public void _LUA_setLeftTopLayout(Object param) {
        // Unlike the plain setters, this rebuilds the left title immediately.
        model.setLeftTopLayout(param);
        initLetfTitle();
    }

    @Override
    public void reloadRect() {
        // Re-lays out the header after the base rect changes, so its width follows the widget's
        // width.
        super.reloadRect();
        this.initHeader();
    }

    public Object _LUA_getLeftTopLayout() {
        return model.getLeftTopLayout();
    }

    public Object _LUA_get__cell_data() {
        return model.get__cell_data();
    }

    public Object _LUA_get__layout() {
        return model.get__layout();
    }

    public Object _LUA_get__left_data() {
        return model.get__left_data();
    }

    public Object _LUA_get__top_data() {
        return model.get__top_data();
    }

    public void _LUA_set__column_count(Object param) {
        model.set__column_count(param);
    }

    public void _LUA_set__row_count(Object param) {
        model.set__row_count(param);
    }

    public void _LUA_set__top_height(Object param) {
        model.set__top_height(param);
    }

    public void _LUA_set__cell_width(Object param) {
        model.set__cell_width(param);
    }

    public void _LUA_set__cell_height(Object param) {
        model.set__cell_height(param);
    }

    public void _LUA_set__left_width(Object param) {
        model.set__left_width(param);
    }

    public Object _LUA_get__column_count() {
        return model.get__column_count();
    }

    public Object _LUA_get__row_count() {
        return model.get__row_count();
    }

    public Object _LUA_get__top_height() {
        return model.get__top_height();
    }

    public Object _LUA_get__left_width() {
        return model.get__left_width();
    }

    public void _LUA_setNoAlign(boolean param) {
        model.setNoAlign(param);
    }

    public boolean _LUA_getNoAlign(){
        return model.noAlign;
    }

    public Object _LUA_getHeaderHeight(){ return  model.getHeaderHeight(); }

    public void _LUA_setHeaderHeight(Object param){
        // Changing the header height, or the header itself, reruns initHeader so the header and
        // list heights follow.
        model.setHeaderHeight(param);
        this.initHeader();
    }

    public Object _LUA_getHeader(){ return model.getHeader(); }

    public void _LUA_setHeader(Object param){
        model.setHeader(param);
        this.initHeader();
    }

    /**
     * Returns early unless the header, the header height and the container all exist. The first
     * call parses the header map into a widget, with a Lua function called with "tabheader". It
     * measures that widget at the widget's width by the header height, creates its view and adds
     * it to the container. Later calls copy the header height into stableModel and remeasure the
     * existing widget. Both paths post reBuildHeight.
     */
    public void initHeader() {
        if(model.getHeader() == null|| model.getHeaderHeight() == null || tab_header_content == null){
            return;
        }
        if(headerwidget==null){
            oldwidth = getCurrentRect().getSize().width;
            Map vmodel = getMap(model.getHeader(),"tabheader");
            headerwidget = WidgetFactory.createWidget(ModelDataFactory.parse(vmodel),pageSandbox);
            ESize size = new ESize(oldwidth,getFloatValue(model.getHeaderHeight()));
            ERect  rect = headerwidget.measureRect(size);
            headerwidget.setCurrentRect(rect);
            headerwidget.createView();
            headerwidget.reloadRect();
            tab_header_content.addView(headerwidget.innerView());
            mTableView.post(new Runnable() {
                @Override
                public void run() {
                    reBuildHeight();
                }
            });
        }else{
            stableModel.setHeaderHeight(this.model.getHeaderHeight());
            oldwidth = getCurrentRect().getSize().width;
            ESize size = new ESize(getCurrentRect().getSize().width,getFloatValue(model.getHeaderHeight()));
            ERect  rect = headerwidget.measureRect(size);
            // A zero header height forces the measured height to 0, collapsing the header whatever
            // measureRect returned.
            if(getFloatValue(model.getHeaderHeight()) == 0){
                rect.height = 0;
            }
            headerwidget.setCurrentRect(rect);
            headerwidget.reloadRect();
            mTableView.post(new Runnable() {
                @Override
                public void run() {
                    reBuildHeight();
                }
            });
        }
    }
}
