/*
 * A scriptable sectioned list widget. The `_LUA_` setters store plain values or LuaFunctions in
 * the model, and the nested SectionedAdapter resolves them on demand through getInteger, getMap,
 * getList and getBoolean to get section counts, row counts, row data, heights and cell layouts.
 * When a value is unset, the adapter falls back to sectionList. setDataProvider fills sectionList
 * by grouping an items list into ListSectionModel buckets and sorting them by order, then applies
 * the result on the UI thread. Cells are built by WidgetFactory and pooled per identifier in
 * reuseMap. onCreateView must run before init, scrolling or the row_action setter, because they
 * all use listView and the pull-to-refresh wrapper it creates.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.SectionListModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.view.SectionedBaseAdapter;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.view.draglist.DragSortListView;
import com.hp.eos.view.refreshable.LoadingLayout;
import com.hp.eos.view.refreshable.PullInfoBase;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.eos.view.refreshable.PullToRefreshPinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SectionListWidget extends AbstractUIWidget<SectionListModel> implements ListWidgetDelegate,
        PullInfoBase, ScrollTabHolder {

    private final String TAG = "SectionListWidget";

    /**
     * Root view returned by innerView. init adds the refresh wrapper to it, and then the alphabet
     * bar when the list is indexable.
     */
    public EOSLayout root;

    /**
     * Optional list header. It is only attached if setHeadView runs before onCreateView.
     */
    private ViewGroup headerView;

    public AlphabetBar alphabetBar;

    boolean isreload;

    /**
     * Default index labels. AlphabetBar.initView replaces this array when index_titles resolves to
     * a list, and its length drives the touch-to-label mapping.
     */
    public String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    /**
     * Sections built by setDataProvider, in sorted order. The adapter reads it only where
     * section_count, row_count, row_data or section_header_data are not set.
     */
    public List<ListSectionModel> sectionList = new ArrayList<ListSectionModel>(2);

    private Context mContext;

    /**
     * Each `_LUA_set__` method hands the previous value to OSUtils.unref before storing the new
     * one. The value may be a constant or a LuaFunction that the adapter later calls with section
     * and row arguments.
     */
    public void _LUA_set__section_header_height(Object value) {
        OSUtils.unref(model.section_header_height);
        model.section_header_height = value;
    }

    public Object _LUA_get__section_header_height() {
        return model.section_header_height;
    }

    /**
     * Resolved by getSectionHeaderView with the section index and expected to give a map. When it
     * is null, the bucket's header map is used instead.
     */
    public void _LUA_set__section_header_data(Object value) {
        OSUtils.unref(model.section_header_data);
        model.section_header_data = value;
    }

    /**
     * Resolved with the header identifier to a layout map, from which a header cell is built when
     * the pool has none.
     */
    public void _LUA_set__section_header_layout(Object value) {
        OSUtils.unref(model.section_header_layout);
        model.section_header_layout = value;
    }

    public Object _LUA_get__section_header_layout() {
        return model.section_header_layout;
    }

    public void _LUA_set__section_footer_height(Object value) {
        OSUtils.unref(model.section_footer_height);
        model.section_footer_height = value;
    }

    public Object _LUA_get__section_footer_height() {
        return model.section_footer_height;
    }

    /**
     * When set, the adapter uses its integer result, from a call with no arguments, instead of
     * sectionList.size(). A non-number result gives 0.
     */
    public void _LUA_set__section_count(Object value) {
        OSUtils.unref(model.section_count);
        model.section_count = value;
    }

    public Object _LUA_get__section_count(){
    return model.section_count;}

    /**
     * Resolved with the section index. When set, it overrides the bucket's item count.
     */
    public void _LUA_set__row_count(Object value) {
        OSUtils.unref(model.row_count);
        model.row_count = value;
    }

    public Object _LUA_get__row_count(){
        return model.row_count;}

    /**
     * Resolved with (section, row), and must give a map. That map is both the row's data and the
     * source of its "identifier".
     */
    public void _LUA_set__row_data(Object value) {
        OSUtils.unref(model.row_data);
        model.row_data = value;
    }

    public Object _LUA_get__row_data(){
        return model.row_data;}

    /**
     * Also turns on option views immediately, which needs listView to exist already.
     */
    public void _LUA_set__row_action(Object value) {
        OSUtils.unref(model.row_action);
        model.row_action = value;
        listView.setOptionEnable(true);
    }

    /**
     * Only consulted for rows whose data carries an explicit "identifier", and is called with that
     * identifier.
     */
    public void _LUA_set__row_layout(Object value) {
        OSUtils.unref(model.row_layout);
        model.row_layout = value;

    }

    /**
     * Resolved with (section, row). Results are cached in heights until the next reset or reload.
     */
    public void _LUA_set__row_height(Object value) {
        OSUtils.unref(model.row_height);
        model.row_height = value;
    }

    public Object _LUA_get__row_height() {
        return model.row_height;
    }

    /**
     * The rebuild runs on the UI thread because it touches views. removeAllViews comes first so
     * initView does not append a second set of labels next to the old ones.
     */
    public void _LUA_set__index_titles(final Object value) {
        OSUtils.unref(model.index_titles);
        model.index_titles = value;

        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alphabetBar != null) {
                    alphabetBar.removeAllViews();
                    alphabetBar.initView();
                }
            }
        });
    }

    /**
     * When set, the alphabet bar calls it with the touched label to get the target section index.
     */
    public void _LUA_set__title_index(Object value) {
        OSUtils.unref(model.title_index);
        model.title_index = value;
    }

    /**
     * Resolved per (section, row) through getBoolean by the adapter's getMoveAble.
     */
    public void _LUA_set__row_moveable(Object value) {
        OSUtils.unref(model.row_moveable);
        model.row_moveable = value;

    }

    /**
     * Called by the adapter's drop with fromSection, fromRow, toSection and toRow.
     */
    public void _LUA_set__row_onmove(Object value) {
        OSUtils.unref(model.row_onmove);
        model.row_onmove = value;

    }

    /**
     * Null gives 0. A LuaFunction is called with owner and the two params, and its result is used.
     * Only a Double result counts, truncated by intValue, so 44.9 gives 44. Any other type, such
     * as a String, also gives 0, so callers test the model field for null themselves to tell unset
     * from zero.
     */
    public int getInteger(Object object, SectionListWidget owner, Object param1, Object param2) {
        if (object == null) {
            return 0;
        }
        if (object instanceof LuaFunction) {
            object = ((LuaFunction) object).executeWithReturnValue(owner, param1, param2);
        }
        if (object instanceof Double) {
            Double v = (Double) object;
            return v.intValue();
        }
        return 0;
    }

    /**
     * The value, or a function's result, is converted through its string form. Only text equal to
     * "true" ignoring case gives true, so a Double 1.0 ("1.0") gives false.
     */
    public boolean getBoolean(Object object, SectionListWidget owner, Object param1, Object param2) {
        if (object == null) {
            return false;
        }
        if (object instanceof LuaFunction) {
            object = ((LuaFunction) object).executeWithReturnValue(owner, param1, param2);
        }
        if (object != null) {
            Boolean v = Boolean.valueOf("" + object);
            return v;
        }
        return false;
    }

    /**
     * Gives the value, or a function's result, only when it is a List. Anything else gives null.
     */
    public List<?> getList(Object object, SectionListWidget owner, Object param1, Object param2) {
        if (object == null) {
            return null;
        }
        if (object instanceof LuaFunction) {
            object = ((LuaFunction) object).executeWithReturnValue(owner, param1, param2);
        }
        if (object instanceof List) {
            return (List<?>) object;
        }
        return null;
    }

    /**
     * Same resolution as getList, but accepts only a Map, which is how row data, header data and
     * layout descriptions are read.
     */
    public Map<?, ?> getMap(Object object, SectionListWidget owner, Object param1, Object param2) {
        if (object == null) {
            return null;
        }
        if (object instanceof LuaFunction) {
            object = ((LuaFunction) object).executeWithReturnValue(owner, param1, param2);
        }
        if (object instanceof Map) {
            return (Map<?, ?>) object;
        }
        return null;
    }

    public SectionListWidget(SectionListModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    public View getListView() {
        return listView;
    }

    public void setHeadView(ViewGroup headView) {
        this.headerView = headView;
    }

    public ViewGroup getHeadView() {
        return headerView;
    }

    /**
     * Inner list of the pull-to-refresh wrapper, cast from what createListView returns.
     */
    public PinnedHeaderListView listView;

    @Override
    protected void onCreateView(Context context) {
        root = new EOSLayout(context);
        mContext = context;

        listView = (PinnedHeaderListView) createListView(context);
        // A zero minimum drag distance disables pull-to-refresh. Any other value enables it.
        if (model.dragDownMinMovement == 0) {
            mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(false);
        } else {
            mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
        }
        // A drag-down layout the widget is created with is built as one set later is.
        _LUA_setDragDownLayout(model.dragDownLayout);
        // A cache color hint of 0 is transparent. Dividers and fading edges are removed, so only
        // the cell widgets decide what appears between and at the ends of rows.
        listView.setCacheColorHint(0);
        listView.setDivider(null);
        listView.setFadingEdgeLength(0);
        listView.setScrollbarFadingEnabled(false);
        if (headerView != null) {
            listView.addHeaderView(headerView);
        }

    }

    /**
     * The drag-down cell. Once getPullDragDownView creates it, the null check there keeps later
     * layouts from building another.
     */
    ListWidgetCell cell_view;

    /**
     * The whole body is guarded by the adapter being null, so it runs once.
     * getExpandableListAdapter both creates the adapter and attaches it to listView.
     * setDataProvider calls this the first time data arrives, and each reload path calls it too.
     */
    public void init() {
        if (expandableListAdapter == null) {
            getExpandableListAdapter();
            // setMotionEventSplittingEnabled exists only from API 11 (HONEYCOMB), hence the
            // version check here and in _LUA_setSplitMotionEvents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listView.setMotionEventSplittingEnabled(model.isSplitMotionEvents());
            }

            Log.d(TAG, "create sectionlist");

            // The wrapper fills root. The alphabet bar, if any, is added after it.
            root.addView(mpPullToRefreshPinnedSectionListView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mpPullToRefreshPinnedSectionListView.setScrollingWhileRefreshingEnabled(true);

            if (model.isIndexable()) {

                alphabetBar = new AlphabetBar(mContext, listView, new AlphabetIndexListener() {
                    @Override
                    public int groupPosition(String letter) {

                        // With title_index set, the letter is mapped by that value, and a
                        // non-number result becomes section 0. Otherwise the first section whose
                        // key equals the letter ignoring case wins. -1 means no match, and the bar
                        // then does not scroll.
                        if (model.title_index != null) {
                            return getInteger(model.title_index, SectionListWidget.this, letter, null);
                        }
                        for (int i = 0; i < sectionList.size(); i++) {
                            if (sectionList.get(i).secion.toString().equalsIgnoreCase(letter)) {
                                return i;
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void afterPosition(int position) {
                        scrollTo(position);
                    }
                });
                alphabetBar.initView();
                root.addView(alphabetBar);
            }

            if (model.row_action != null) {
                listView.setOptionEnable(true);
            }

        }
    }

    /**
     * Stores the flag and applies it at once if the list exists. Otherwise init applies it later.
     */
    public void _LUA_setSplitMotionEvents(boolean value) {
        model.setSplitMotionEvents(value);
        if (listView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listView.setMotionEventSplittingEnabled(model.isSplitMotionEvents());
            }
        }
    }

    /**
     * Despite the setter-like name, this returns the stored split-motion flag.
     */
    public boolean _LUA_setSplitMotionEvents() {
        return model.isSplitMotionEvents();
    }

    /**
     * One section bucket: its key (secion), header and footer maps, the item maps grouped into it,
     * and the order used to sort buckets.
     */
    public static class ListSectionModel {
        private int order;
        private Map<Object, Object> header = new HashMap<Object, Object>(2);
        private Map<Object, Object> footer = new HashMap<Object, Object>(2);
        private List<Map<?, ?>> items = new ArrayList<Map<?, ?>>(2);
        private String secion;

        public ListSectionModel(String section) {
            this.secion = section;

        }

        public Map<Object, Object> getHeader() {
            return header;
        }

        public void setHeader(Map<Object, Object> header) {
            this.header = header;
        }

        public Map<Object, Object> getFooter() {
            return footer;
        }

        public void setFooter(Map<Object, Object> footer) {
            this.footer = footer;
        }

        public List<Map<?, ?>> getItems() {
            return items;
        }

        public void setItems(List<Map<?, ?>> items) {
            this.items = items;
        }

        public String getSecion() {
            return secion;
        }

        public void setSecion(String secion) {
            this.secion = secion;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }

    /**
     * Pool of idle cells keyed by identifier. getReuseCell pops from it and returnReuseCell pushes
     * onto it.
     */
    private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();

    /**
     * Every cell ever created, pooled or on screen. onDestroy walks it to destroy each cell's
     * widget.
     */
    private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();

    /**
     * Builds a fresh cell, wraps a widget for the given model and creates its view. The cell is
     * recorded in allCells but not put in the pool, so the caller holds it until it is returned.
     */
    private ListWidgetCell createReuseCell(String identifier, UIModel model) {

        ListWidgetCell cell = new ListWidgetCell(mContext);
        cell.setWillNotDraw(true);
        cell.setAlwaysDrawnWithCacheEnabled(true);
        cell.setClipChildren(true);
        cell.identifier = identifier;

        AbstractUIWidget widget = WidgetFactory.createWidget(model, cell, getPageSandbox());
        long start = System.currentTimeMillis();
        widget.createView();
        Log.d(TAG, "createReuseCell-------->" + identifier + " --->" + (System.currentTimeMillis() - start));

        cell.setWidget(widget);
        allCells.add(cell);

        return cell;
    }

    /**
     * Takes the most recently returned cell for the identifier, creating an empty list on first
     * use. Null tells the caller to build a new cell.
     */
    private ListWidgetCell getReuseCell(String identifier) {
        ArrayList<ListWidgetCell> cells = reuseMap.get(identifier);
        if (cells == null) {
            cells = new ArrayList<ListWidgetCell>();
            reuseMap.put(identifier, cells);
        }
        if (cells.size() > 0) {
            return cells.remove(cells.size() - 1);

        }
        return null;
    }

    /**
     * The adapter returns the cell a recycled frame held before taking one from the pool. With a
     * matching identifier, the same cell therefore comes straight back.
     */
    private void returnReuseCell(ListWidgetCell cell) {
        ArrayList<ListWidgetCell> cells = reuseMap.get(cell.identifier);
        if (cells == null) {
            cells = new ArrayList<ListWidgetCell>();
            reuseMap.put(cell.identifier, cells);
        }
        cells.add(cell);

    }

    /**
     * Vertical column of index labels. It maps a touch's y position to a label and asks the
     * listener for a section to scroll to.
     */
    private class AlphabetBar extends LinearLayout {

        private AlphabetIndexListener listener;

        public AlphabetBar(final Context context, PinnedHeaderListView list, AlphabetIndexListener l) {
            super(context);
            listener = l;
        }

        /**
         * If index_titles is set but does not resolve to a list, the previous alphabet is kept.
         */
        public void initView() {
            if (model.index_titles != null) {
                List<?> titles = getList(model.index_titles, SectionListWidget.this, null, null);
                if (titles != null) {
                    int dataSize = titles.size();
                    alphabet = new String[dataSize];
                    for (int i = 0; i < dataSize; i++) {
                        alphabet[i] = String.valueOf(titles.get(i));

                    }
                }
            }
            setOrientation(LinearLayout.VERTICAL);

            // Width is 50 dip and height matches the parent. The third argument is the app window
            // width minus 40 dip, and the fourth is 0.
            EOSLayout.LayoutParams params = new EOSLayout.LayoutParams(OSUtils.dip2pix(50), EOSLayout.LayoutParams.MATCH_PARENT,
                    getPageSandbox().getGlobalSandbox().deviceService.getAppWindowSize().width - OSUtils.dip2pix(40), 0);
            setLayoutParams(params);

            // Every label shares this weight-1 params object, so the labels split the bar's height
            // evenly, which the touch arithmetic below assumes.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            lp.gravity = Gravity.CENTER_HORIZONTAL;

            int length = alphabet.length;
            for (int i = 0; i < length; i++) {
                TextView textView = new TextView(getContext());
                textView.setTextColor(ColorUtils.getColorFromObject(model.getIndexLableTextColor(),
                        Color.argb(150, 150, 150, 150)));
                textView.setTextSize(model.indexLableTextSize);
                textView.setText(alphabet[i]);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(lp);
                textView.setTag(i + 1);
                addView(textView);
            }

            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setBackgroundColor(Color.argb(30, 100, 200, 100));
                        // Label height comes from integer division of the bar height. For a 520 px
                        // bar with 26 labels, each is 20 px, so y=105 gives 5 ("F").
                        int position = (int) (event.getY() / (getHeight() / alphabet.length));
                        if (position > alphabet.length - 1) {// 防止越界
                            position = alphabet.length - 1;
                        } else if (position < 0) {
                            position = 0;
                        }

                        int section = listener.groupPosition(alphabet[position]);
                        if (section != -1) {

                            listener.afterPosition(section);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int y;
                        // Adding half a label height before dividing moves the switch point half a
                        // label earlier than on ACTION_DOWN. With 20 px labels, y=105 gives
                        // (105+10)/20=5, while y=111 gives 6.
                        y = (int) ((event.getY() + getHeight() / alphabet.length / 2) / (getHeight() / alphabet.length));
                        if (y > alphabet.length - 1) {// 防止越界
                            y = alphabet.length - 1;
                        } else if (y < 0) {
                            y = 0;
                        }

                        int s = listener.groupPosition(alphabet[y]);
                        if (s != -1) {
                            listener.afterPosition(s);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        setBackgroundResource(0);
                        break;
                    }
                    // Every event is consumed, so the bar keeps receiving moves and the up event
                    // after a down.
                    return true;
                }
            });
        }

    }

    /**
     * UNKNOW holds the same -1 that groupPosition returns when no section matches.
     */
    private interface AlphabetIndexListener {
        int UNKNOW = -1;

        int groupPosition(String letter);

        void afterPosition(int position);
    }

    private SectionedAdapter expandableListAdapter;

    /**
     * Lazily creates the adapter and sets it on listView on first call. After that,
     * listView.getAdapter() is non-null, which setDataProvider uses to tell whether init has run.
     */
    public SectionedAdapter getExpandableListAdapter() {
        if (expandableListAdapter == null) {
            expandableListAdapter = new SectionedAdapter();
            listView.setAdapter(expandableListAdapter);
        }

        return expandableListAdapter;
    }


    /**
     * The loop does not stop at a match, so if two keys differ only in case, the later section
     * wins.
     */
    @Override
    public void scrollToIndexByTitle(String index, boolean animated) {
        int position = -1;
        for (int i = 0; i < sectionList.size(); i++) {
            if (sectionList.get(i).secion.toString().equalsIgnoreCase(index)) {
                position = i;
            }
        }
        // Scrolling touches the view, so it is posted to the UI thread.
        if (position != -1) {
            final int pos = position;
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollTo(pos);
                }
            });

        }
    }

    /**
     * Takes a raw list position, which counts header rows. -1 is ignored.
     */
    @Override
    public void scrollToPosition(final int position) {
        if (position != -1) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(position);
                }
            });

        }

    }

    /**
     * Expects a map with an optional "sections" map (key to header, footer and order) and an
     * optional "items" list of row maps. For example, items [{g:"b"},{g:"a"},{x:1}] with group-by
     * "g", where section a has order 1 and b has order 0, produce buckets b, a and "$default".
     * Those are sorted with order 0 first, so b and $default precede a.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setDataProvider(Object dataProvider) {
        if (dataProvider instanceof Map) {
            Map<Object, Object> source = (Map<Object, Object>) dataProvider;
            Map<String, Object> sections = (Map<String, Object>) source.get("sections");
            Map<String, ListSectionModel> sectionsss = new HashMap<String, SectionListWidget.ListSectionModel>(2);
            if (sections != null) {
                Set<String> values = sections.keySet();
                for (String key : values) {
                    // This local shadows the widget's model field only inside this loop. The later
                    // getGroupBy call reads the widget's model again.
                    ListSectionModel model = new ListSectionModel(key);
                    Map<String, Object> eachSection = (Map<String, Object>) sections.get(key);
                    if (eachSection.get("header") != null) {
                        model.getHeader().putAll((Map<? extends Object, ? extends Object>) eachSection.get("header"));
                    }
                    if (eachSection.get("footer") != null) {
                        model.getFooter().putAll((Map<? extends Object, ? extends Object>) eachSection.get("footer"));
                    }
                    // Order is parsed from its string form and truncated, so 2.7 becomes 2. A
                    // non-numeric string throws NumberFormatException.
                    model.setOrder(eachSection.get("order") == null ? 0 : (int) Double.parseDouble(eachSection.get("order")
                            .toString()));
                    sectionsss.put(key, model);
                }
            }
            List<Map<String, Object>> item = new ArrayList<Map<String, Object>>();
            Object itemObj = source.get("items");
            if (itemObj instanceof List) {
                item = (List<Map<String, Object>>) source.get("items");

            }
            // Rows whose group-by value is missing or not a String go into the "$default" bucket.
            for (Map<String, Object> itemMap : item) {
                Object section = null;
                if (model.getGroupBy() instanceof String) {
                    section = itemMap.get(model.getGroupBy());
                }
                if (!(section instanceof String)) {
                    section = "$default";
                }

                // A group value with no matching entry in sections gets a new bucket with order 0.
                ListSectionModel eachSection = sectionsss.get(section);
                if (eachSection == null) {
                    eachSection = new ListSectionModel((String) section);

                    if (sections != null) {
                        Map<String, Object> sectionsModel = (Map<String, Object>) sections.get(section);
                        if (sectionsModel != null) {
                            eachSection.getHeader().putAll((Map<? extends Object, ? extends Object>) sectionsModel.get("header"));
                            eachSection.getFooter().putAll((Map<? extends Object, ? extends Object>) sectionsModel.get("footer"));
                        }
                    }

                    sectionsss.put((String) section, eachSection);
                }
                eachSection.getItems().add(itemMap);
            }
            // Sorting is stable, but the buckets come out of a HashMap, so sections with equal
            // order keep no defined relative order.
            final List<ListSectionModel> sortedSections = new ArrayList<ListSectionModel>(sectionsss.values());
            Collections.sort(sortedSections, new Comparator<ListSectionModel>() {
                @Override
                public int compare(ListSectionModel lhs, ListSectionModel rhs) {
                    if (lhs.order < rhs.order)
                        return -1;
                    else if (rhs.order < lhs.order)
                        return 1;
                    else
                        return 0;
                }

            });
            // The swap happens on the UI thread so the adapter never sees sectionList half-updated
            // from this method. Cached heights are keyed "section_row", so they are dropped
            // because they describe the old layout.
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "reset datas");
                    heights.clear();
                    sectionList.clear();
                    sectionList.addAll(sortedSections);
                    if (listView.getAdapter() == null) {
                        init();
                    } else {
                        getExpandableListAdapter().notifyDataSetChanged();
                        listView.restroeHeaderSection();
                    }

                    heights.clear();
                }
            });
        }
    }

    @Override
    public View innerView() {
        return root;
    }

    /**
     * Latest first visible index from onScroll, reported again to the holder when scrolling goes
     * idle.
     */
    int firstVisibleItem;

    ScrollTabHolder mScrollTabHolder;

    int mIndex;

    AbsListView.OnScrollListener onScrollListener;

    /**
     * The first call installs a scroll listener that forwards to mScrollTabHolder with mIndex. It
     * also pads the list top by headerHeight with clipToPadding off, so rows scroll under the
     * header. Later calls only jump to position 0, so a changed headerHeight is not applied again.
     */
    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {

        if (listView == null) {
            return;
        }

        if (onScrollListener == null) {
            onScrollListener = new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // On idle, the holder gets the saved first visible item with zero counts.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (mScrollTabHolder != null)
                            mScrollTabHolder.onListViewScroll(view, firstVisibleItem, 0, 0, mIndex);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    SectionListWidget.this.firstVisibleItem = firstVisibleItem;
                    if (mScrollTabHolder != null)
                        mScrollTabHolder.onListViewScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,
                                mIndex);
                }
            };
            listView.setOnScrollListener(onScrollListener);
            listView.setClipToPadding(false);
            listView.setPadding(0, headerHeight, 0, 0);
            listView.postInvalidate();
        } else {
            listView.setSelection(0);
        }
    }

    /**
     * mIndex identifies this list to the holder in every forwarded scroll report.
     */
    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder, int mIndex) {
        mScrollTabHolder = scrollTabHolder;
        this.mIndex = mIndex;
    }

    @Override
    public void onListViewScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
            int pagePosition) {
    }

    @Override
    public void onRecyclerViewScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
            int pagePosition) {
    }

    @Override
    public void onScrollViewScroll(View view, int x, int y, int oldX, int oldY, int pagePosition) {
    }

    @Override
    public void release() {
    }

    /**
     * Detaches the adapter, clears sections and unrefs every stored Lua value on the calling
     * thread. Then, on the UI thread, it repeats the detach and clear and destroys the widget of
     * every cell in allCells, including pooled cells and the drag-down cell.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listView != null) {
            listView.setAdapter(null);
        }
        sectionList.clear();
        OSUtils.unref(model.section_header_height);
        OSUtils.unref(model.section_header_data);
        OSUtils.unref(model.section_header_layout);
        OSUtils.unref(model.section_footer_height);
        OSUtils.unref(model.section_footer_data);
        OSUtils.unref(model.section_count);
        OSUtils.unref(model.row_count);
        OSUtils.unref(model.row_data);
        OSUtils.unref(model.row_height);
        OSUtils.unref(model.index_titles);
        OSUtils.unref(model.title_index);
        OSUtils.unref(model.row_action);
        OSUtils.unref(model.row_layout);
        OSUtils.unref(model.row_moveable);
        OSUtils.unref(model.row_onmove);
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    listView.setAdapter(null);
                }
                sectionList.clear();
                for (ListWidgetCell cell : allCells) {
                    cell.getWidget().onDestroy();
                }

            }
        });

    }

    /**
     * Builds the wrapper once, passing this widget to it. The refresh listener records the
     * refreshing view so closeDragDown can finish it, then triggers onDragDownAction(true).
     */
    public ListView createListView(Context activity) {
        if (mpPullToRefreshPinnedSectionListView == null) {
            mpPullToRefreshPinnedSectionListView = new PullToRefreshPinnedSectionListView(activity, this);

            // Set a listener to be invoked when the list should be refreshed.
            mpPullToRefreshPinnedSectionListView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                        @Override
                        public void onRefresh(
                                PullToRefreshBase<ListView> prefreshView) {
                            currentrefreshView = prefreshView;
                            onDragDownAction(true);
                        }

                    });
        }
        return mpPullToRefreshPinnedSectionListView.getRefreshableView();
    }

    public PullToRefreshPinnedSectionListView getRefreshView() {
        return mpPullToRefreshPinnedSectionListView;
    }

    public PullToRefreshPinnedSectionListView mpPullToRefreshPinnedSectionListView;

    public PullToRefreshBase<ListView> currentrefreshView;

    /**
     * Only the first loading layout is kept. getPullDragDownView adds the drag-down cell to it, so
     * it must be set before that runnable runs.
     */
    @Override
    public void setLoadingLayout(LoadingLayout loadingView) {
        if (pullView == null) {
            pullView = loadingView;
        }
    }

    public LoadingLayout pullView;

    public float pull_height;

    /**
     * Pixel height of the measured drag-down cell. It stays 0 until getPullDragDownView has laid
     * the cell out.
     */
    private int maxScoller;

    /**
     * Only map layouts are accepted. Because cell_view is built once, a second layout stores the
     * model but does not rebuild the cell.
     */
    public void _LUA_setDragDownLayout(Object object) {
        if (object instanceof Map) {
            model.setDragDownLayout(object);
            getPullDragDownView();
        }

    }

    /**
     * Stored in layout units and converted to pixels by getDragDownMinMovement. A value of 0
     * disables pull-to-refresh and any other value enables it, applied on the UI thread.
     */
    public void _LUA_setDragDownMinMovement(final float heigth) {
        model.dragDownMinMovement = heigth;

        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (heigth == 0) {
                    mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(false);
                } else {
                    mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
                }
            }
        });

    }

    @Override
    public int getDragDownMinMovement() {
        return pageSandbox.getAppSandbox().scale.getActualLength(model.dragDownMinMovement);
    }

    @Override
    public int getPullMaxScoller() {
        return maxScoller;
    }

    /**
     * Resolves dragDownLayout to a map, called with "PullDragDownView_", and builds the cell from
     * it. On the UI thread it binds that same map as data, measures against currentRect, stores
     * the height as maxScoller and docks the cell at the bottom of pullView with wrap-content
     * height.
     */
    @Override
    public void getPullDragDownView() {
        if (model.dragDownLayout == null) {
            return;
        }
        if (cell_view == null) {
            final Map<?, ?> cellmodelmap = getMap(model.dragDownLayout, this, "PullDragDownView_", null);
            cell_view = createReuseCell("PullDragDownView_",
                    cellmodelmap != null ? WidgetFactory.createModel(ModelDataFactory.parse((Map<String, ?>) cellmodelmap)) : null);

            final AbstractUIWidget widget = cell_view.getWidget();

            CAPManager.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mpPullToRefreshPinnedSectionListView != null) {
                        mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
                    }
                    if (widget != null) {
                        widget.suspendLayout();
                        if (sectionList.size() == 0) {
                            widget.doResetBeforeDataProvider();
                        }
                        widget.setDataProvider(cellmodelmap);
                        widget.resumeLayout();

                        ESize size = new ESize(currentRect.width, currentRect.height);
                        ERect rect = widget.measureRect(size);
                        widget.setCurrentRect(rect);
                        maxScoller = pageSandbox.getAppSandbox().scale.getActualLength(rect.getSize().height);
                        widget.reloadRect();
                        if (mpPullToRefreshPinnedSectionListView != null) {
                            mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
                        }

                        if (mpPullToRefreshPinnedSectionListView != null) {
                            mpPullToRefreshPinnedSectionListView.updateUIForMode();
                        }
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cell_view.getLayoutParams();
                        lp.gravity = Gravity.BOTTOM;
                        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;

                        // A view can have only one parent, and Android throws
                        // IllegalStateException otherwise, so the cell is detached before it is
                        // added to pullView.
                        ViewGroup p = (ViewGroup) cell_view.getParent();
                        if (p != null) {
                            p.removeView(cell_view);
                        }
                        pullView.addView(cell_view, lp);

                    }
                }
            });
        }
    }

    public void _LUA_setOnDragDownStateChanged(Object obj) {
        model.onDragDownStateChanged = obj;
    }

    /**
     * Runs the Lua callback on the caller's thread, and only while the widget is not destroyed.
     */
    @Override
    public void onDragDownStateChange(boolean isEnable) {
        if (model.onDragDownStateChanged != null && model.onDragDownStateChanged instanceof LuaFunction) {
            if (!isDestory()) {
                ((LuaFunction) model.onDragDownStateChanged).executeWithoutReturnValue(this, isEnable);
            }
        }

    }

    public void _LUA_setOnDragDownAction(Object obj) {

        model.onDragDownAction = obj;
    }

    /**
     * The Lua action runs on a new background thread for each call, so the refresh callback
     * returns at once. The script ends the refresh later through closeDragDown.
     */
    @Override
    public void onDragDownAction(final boolean isEnable) {
        new Thread() {
            @Override
            public void run() {
                if (model.onDragDownAction != null && model.onDragDownAction instanceof LuaFunction) {
                    if (!isDestory()) {
                        ((LuaFunction) model.onDragDownAction).executeWithoutReturnValue(SectionListWidget.this,
                                isEnable);
                    }
                }
            }
        }.start();

    }

    /**
     * Finishes the refresh on the view the refresh listener saved. It does nothing before the
     * first refresh.
     */
    @Override
    @UIThread
    public void closeDragDown() {
        if (currentrefreshView != null) {
            currentrefreshView.onRefreshComplete();
        }
    }

    public void setTopHeader(Object object) {

    }

    /**
     * init ensures the adapter exists. Clearing heights makes row_height be evaluated again for
     * every row shown after the refresh.
     */
    @Override
    public void _LUA_reload() {
        init();
        heights.clear();
        getExpandableListAdapter().notifyDataSetChanged();
        listView.restroeHeaderSection();
    }

    /**
     * Rebuilds the whole list the same way as _LUA_reload, whatever section and row are given.
     */
    @Override
    public void reload(Integer section, Integer row) {
        init();
        heights.clear();
        getExpandableListAdapter().notifyDataSetChanged();
        listView.restroeHeaderSection();

    }

    /**
     * Flat position is the rows of all earlier sections plus one slot per earlier section plus
     * row. With sections of 3 and 4 rows, section 1, row 2 gives 3+1+2=6.
     */
    @Override
    public void scrollTo(int section, int row, boolean animated) {
        int position = 0;

        for (int i = 0; i < section; i++) {

            position = position + getExpandableListAdapter().getCountForSection(i);
        }
        listView.setSelection(position + section + row);
    }

    @Override
    public void scrollTo(int section, int row) {
        int position = 0;

        for (int i = 0; i < section; i++) {

            position = position + getExpandableListAdapter().getCountForSection(i);
        }
        listView.setSelection(position + section + row);
    }

    /**
     * Flat position is the rows of earlier sections plus one slot for each of them. With a 3-row
     * section 0, section 1 starts at 4.
     */
    @Override
    public void scrollTo(int section) {
        int position = 0;

        for (int i = 0; i < section; i++) {

            position = position + getExpandableListAdapter().getCountForSection(i);
        }
        listView.setSelection(position + section);
    }

    /**
     * Cache of row_height results keyed "section_row", for example "2_5". Option views use the
     * same key form, so a row and its option view share one entry.
     */
    HashMap<String, Integer> heights = new HashMap<String, Integer>();

    /**
     * Option view widths in pixels, keyed "section_row" and read back by getOptionContentWidth.
     */
    HashMap<String, Integer> option_width = new HashMap<String, Integer>();

    /**
     * Each count, row and header query prefers the Lua-provided value over sectionList.
     * DropListener lets drag-and-drop reordering report moves through drop.
     */
    public class SectionedAdapter extends SectionedBaseAdapter implements DragSortListView.DropListener {

        /**
         * Fetched from the app sandbox on the first view request and reused for the pixel and
         * reference-unit conversions.
         */
        public ScreenScale scale;

        @Override
        public Object getItem(int section, int position) {

            // row_data is called with (section, position), so the Lua side owns row data whenever
            // it is set.
            if (model.row_data != null) {
                return getMap(model.row_data, SectionListWidget.this, section, position);
            }
            return sectionList.get(section).getItems().get(position);
        }

        @Override
        public int getSectionCount() {
            if (model.section_count != null) {
                return getInteger(model.section_count, SectionListWidget.this, null, null);
            }
            return sectionList.size();
        }

        @Override
        public int getCountForSection(int section) {
            if (model.row_count != null) {
                return getInteger(model.row_count, SectionListWidget.this, section, null);
            }
            return sectionList.get(section).getItems().size();
        }

        /**
         * Reuses the convertView frame and returns its previous cell to the pool. It picks an
         * identifier, gets the height from the cache or row_height, takes a pooled cell or builds
         * one, then binds the row map and measures at the list width.
         */
        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            int sectionWidth = listView.getWidth();
            if (scale == null) {
                scale = pageSandbox.getAppSandbox().scale;
            }
            // The list width in pixels is converted to reference units, the same units the cell
            // widgets are measured in.
            float width = scale.getRefLength(sectionWidth);
            FrameLayout layout = null;
            if (convertView instanceof FrameLayout) {
                layout = (FrameLayout) convertView;
            } else {
                layout = new FrameLayout(mContext);
            }

            ListWidgetCell contentView = (ListWidgetCell) layout.getTag();

            Map<?, ?> adapterData = (Map<?, ?>) getItem(section, position);

            // Null row data yields a fresh empty frame. The recycled frame and the cell tagged on
            // it are left untouched.
            if (adapterData == null) {
                return new FrameLayout(mContext);
            }
            String identifier = null;
            Object identiferobject = adapterData.get("identifier");
            if (identiferobject != null && identiferobject instanceof String) {
                identifier = (String) identiferobject;
            }
            // Without an explicit identifier, a 5-row section with header and footer models gives
            // row 0 "CellTypeHeader", row 4 "CellTypeFooter" and rows 1–3 "CellTypeBody". A
            // one-row section is always "CellTypeBody" because the branches need rows > 1.
            String reuseIdentifier = identifier != null ? identifier : defaultCellIdentifier(section, position);
            if (contentView != null) {
                returnReuseCell(contentView);
            }

            int height_value = 0;

            // When row_height is unset, nothing is cached and the height stays 0. Only the
            // model-height fallback below, which runs for newly built cells, can change it.
            if (heights.get(section + "_" + position) == null) {
                if (model.row_height != null) {

                    height_value = getInteger(model.row_height, SectionListWidget.this, section, position);
                    heights.put(section + "_" + position, height_value);
                }
            } else {
                height_value = heights.get(section + "_" + position);
            }

            contentView = getReuseCell(reuseIdentifier);

            if (contentView == null) {
                UIModel cellModel = null;
                if (model.row_layout != null && identifier != null) {
                    Map<?, ?> layoutObject = getMap(model.row_layout, SectionListWidget.this, identifier, null);

                    if (layoutObject != null) {
                        cellModel = WidgetFactory.createModel(ModelDataFactory.parse((Map<String, ?>) layoutObject));
                    }
                }
                // If an explicit identifier yields no layout, the cell is built and later pooled
                // under the CellType name instead of that identifier.
                if (cellModel == null) {

                    int rows = getCountForSection(section);

                    try {
                        if (position == 0 && rows > 1 && model.getHeader() != null) {
                            identifier = "CellTypeHeader";
                            // Cloning gives each cell its own model copy. A
                            // CloneNotSupportedException leaves cellModel null, so no cell is
                            // built for this row.
                            cellModel = (UIModel) model.getHeader().clone();
                        } else if (position == rows - 1 && rows > 1 && model.getFooter() != null) {
                            identifier = "CellTypeFooter";
                            cellModel = (UIModel) model.getFooter().clone();
                        } else {
                            identifier = "CellTypeBody";
                            if (model.getBody() != null) {
                                cellModel = (UIModel) model.getBody().clone();
                            }
                        }

                    } catch (CloneNotSupportedException e) {
                    }

                    if (height_value == 0 && cellModel != null) {
                        height_value = (int) cellModel.getHeight().value;
                    }

                }

                if (contentView == null && cellModel != null) {
                    contentView = createReuseCell(identifier, cellModel);
                }

            }
            // The frame is emptied and tagged with the chosen cell, possibly null. A pooled cell
            // may still belong to another frame, so it is detached first because a view can have
            // only one parent.
            layout.removeAllViews();
            layout.setTag(contentView);
            if (contentView != null) {
                if (contentView.getParent() != null) {
                    ((ViewGroup) (contentView.getParent())).removeView(contentView);
                }
                layout.addView(contentView);
                AbstractUIWidget widget = contentView.getWidget();
                if (widget != null) {

                    // Binding happens between suspendLayout and resumeLayout.
                    // doResetBeforeDataProvider is called only while sectionList is empty.
                    widget.suspendLayout();
                    if (sectionList.size() == 0) {
                        widget.doResetBeforeDataProvider();
                    }
                    widget.setDataProvider(adapterData);
                    widget.resumeLayout();
                    ERect rect = widget.measureRect(new ESize(width, height_value));
                    widget.setCurrentRect(rect);
                    widget.reloadRect();
                } else {
                    System.err.println("widget is null");
                }
            }
            return layout;

        }

        /**
         * Mirrors the choice made when no layout model is found, so the pool lookup uses the name
         * a newly built cell would get when the row has no explicit identifier.
         */
        private String defaultCellIdentifier(int section, int position) {
            int rows = getCountForSection(section);
            if (position == 0 && rows > 1 && model.getHeader() != null) {
                return "CellTypeHeader";
            } else if (position == rows - 1 && rows > 1 && model.getFooter() != null) {
                return "CellTypeFooter";
            }
            return "CellTypeBody";
        }

        /**
         * Returns a zero-height frame when there is neither a section header model nor a header
         * layout. Data comes from section_header_data, or otherwise the bucket's header map, and
         * empty data gives a bare frame. The identifier comes from the data or defaults to
         * "sectionHeader".
         */
        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            int sectionWidth = listView.getWidth();
            if (scale == null) {
                scale = pageSandbox.getAppSandbox().scale;
            }
            float width = scale.getRefLength(sectionWidth);
            if (model.getSectionHeader() == null && model.section_header_layout == null) {
                FrameLayout layout = new FrameLayout(mContext);
                layout.setLayoutParams(new AbsListView.LayoutParams(sectionWidth, (int) 0));
                return layout;
            }

            FrameLayout layout = null;
            if (convertView instanceof FrameLayout) {
                layout = (FrameLayout) convertView;
            } else {
                layout = new FrameLayout(mContext);
            }

            ListWidgetCell contentView = (ListWidgetCell) layout.getTag();
            if (contentView != null) {
                returnReuseCell(contentView);
            }

            Map<?, ?> data = null;
            if (model.section_header_data != null) {
                data = getMap(model.section_header_data, SectionListWidget.this, section, null);
            } else if (sectionList.size() != 0) {
                // sectionList is checked for emptiness before indexing, since section counts may
                // come from section_count alone.
                data = sectionList.get(section).getHeader();
            }

            if (data == null || data.size() == 0) {
                return new FrameLayout(mContext);
            }

            int height = 0;
            String sectionIdentifier = "sectionHeader";

            if (model.section_header_height != null) {
                height = getInteger(model.section_header_height, SectionListWidget.this, section, null);
            }
            Object identifierObj = data.get("identifier");
            if (identifierObj != null) {
                sectionIdentifier = identifierObj.toString();
            }

            contentView = getReuseCell(sectionIdentifier);

            // When section_header_layout is set but resolves to no map, no cell is built, and the
            // section header model is not tried because of the else-if.
            if (contentView == null && model.section_header_layout != null) {
                Map<?, ?> layoutObject = getMap(model.section_header_layout, SectionListWidget.this, sectionIdentifier,
                        null);

                if (layoutObject != null) {
                    UIModel cellModel = WidgetFactory.createModel(ModelDataFactory.parse((Map<String, ?>) layoutObject));
                    contentView = createReuseCell(sectionIdentifier, cellModel);
                }

            } else if (contentView == null && model.getSectionHeader() != null) {
                try {
                    UIModel cellModel = (UIModel) model.getSectionHeader().clone();
                    // The model's height is used only when a new cell is cloned here. Pooled cells
                    // keep the section_header_height result, or 0.
                    if (height == 0 && cellModel != null) {
                        height = (int) cellModel.getHeight().value;
                    }
                    contentView = createReuseCell(sectionIdentifier, cellModel);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            layout.removeAllViews();
            layout.setTag(contentView);
            if (contentView != null) {
                if (contentView.getParent() != null) {
                    ((ViewGroup) (contentView.getParent())).removeView(contentView);
                }
                layout.addView(contentView);
                AbstractUIWidget widget = contentView.getWidget();
                if (widget != null) {

                    widget.suspendLayout();
                    if (sectionList.size() == 0) {
                        widget.doResetBeforeDataProvider();
                    }

                    widget.setDataProvider(data);
                    widget.resumeLayout();
                    ERect rect = widget.measureRect(new ESize(width, height));
                    widget.createView();
                    widget.setCurrentRect(rect);
                    widget.reloadRect();
                    // The frame gets the list width and the measured height converted to pixels,
                    // so the header row takes the header's measured size.
                    layout.setLayoutParams(new AbsListView.LayoutParams(sectionWidth, scale.getActualLength(rect.height)));
                } else {
                    System.err.println("widget is null");
                }

            }
            return layout;

        }

        /**
         * All option views share the "optionview" pool. row_action(section, sender) is resolved
         * only when the pool is empty, so a pooled view is reused without resolving it again. No
         * row data is bound; the view is only measured. Its width, from the widget model, is
         * recorded in option_width.
         */
        @Override
        public View getOptionContentView(int sender, int section, View convertView) {
            // A null or non-frame convertView is replaced so a fresh FrameLayout always hosts the
            // option cell.
            if (convertView == null || !(convertView instanceof FrameLayout)) {
                convertView = new FrameLayout(mContext);
            }

            if (model.row_action == null) {
                return convertView;
            }
            int windowWidth = listView.getWidth();
            if (scale == null) {
                scale = pageSandbox.getAppSandbox().scale;
            }
            float width = scale.getRefLength(windowWidth);

            FrameLayout layout = (FrameLayout) convertView;
            int height = 0;
            ListWidgetCell contentView = (ListWidgetCell) layout.getTag();
            if (contentView != null) {
                returnReuseCell(contentView);
            }
            if (heights.get(section + "_" + sender) == null) {
                if (model.row_height != null) {
                    height = getInteger(model.row_height, SectionListWidget.this, section, sender);
                    heights.put(section + "_" + sender, height);
                }
            } else {
                height = heights.get(section + "_" + sender);
            }
            final String identifier = "optionview";
            contentView = getReuseCell(identifier);
            if (contentView == null) {
                UIModel cellModel = null;
                if (model.row_action != null) {
                    Map<?, ?> layoutObject = getMap(model.row_action, SectionListWidget.this, section, sender);

                    if (layoutObject != null) {
                        cellModel = WidgetFactory.createModel(ModelDataFactory.parse((Map<String, ?>) layoutObject));
                    }

                }
                if (contentView == null && cellModel != null) {
                    contentView = createReuseCell(identifier, cellModel);
                }
            }
            layout.removeAllViews();
            layout.setTag(contentView);
            if (contentView != null) {
                if (contentView.getParent() != null) {
                    ((ViewGroup) (contentView.getParent())).removeView(contentView);
                }
                layout.addView(contentView);
                AbstractUIWidget widget = contentView.getWidget();
                if (widget != null) {

                    widget.suspendLayout();
                    if (sectionList.size() == 0) {
                        widget.doResetBeforeDataProvider();
                    }
                    widget.resumeLayout();

                    ERect rect = widget.measureRect(new ESize(width, height));
                    widget.setCurrentRect(rect);
                    widget.reloadRect();
                    layout.setLayoutParams(new AbsListView.LayoutParams(
                            scale.getActualLength(widget.model.width.value), scale.getActualLength(rect.height)));
                    option_width.put(section + "_" + sender, scale.getActualLength(widget.model.width.value));

                } else {
                    System.err.println("widget is null");
                }
            }
            return layout;
        }

        /**
         * Here sender is a flat list position, converted to the row within the section before the
         * lookup. It gives 0 until the option view for that row has been built.
         */
        @Override
        public int getOptionContentWidth(int sender, int section) {
            int position = getPositionInSectionForPosition(sender);
            if (option_width.get(section + "_" + position) != null) {
                return option_width.get(section + "_" + position);
            }
            return 0;
        }

        /**
         * Flat positions are turned into section and row pairs and passed to row_onmove. The
         * adapter does not move any item itself; it only notifies and restores the pinned header,
         * so the new order must come from the Lua-side data.
         */
        @Override
        public void drop(int from, int to) {
            int formsection = getSectionForPosition(from);
            int toSection = getSectionForPosition(to);
            int fromPosition = getPositionInSectionForPosition(from);
            int toPosition = getPositionInSectionForPosition(to);

            if (model.row_onmove != null && model.row_onmove instanceof LuaFunction) {
                ((LuaFunction) model.row_onmove).executeWithoutReturnValue(SectionListWidget.this, formsection,
                        fromPosition, toSection, toPosition);
            }

            notifyDataSetChanged();
            listView.restroeHeaderSection();
        }

        /**
         * A row is movable only when row_moveable, or its result for (section, position), reads as
         * "true".
         */
        public boolean getMoveAble(int section, int position) {
            return getBoolean(model.row_moveable, SectionListWidget.this, section, position);
        }

        /**
         * The id is the plain sum of section and index, so section 1, index 3 gives 4.
         */
        @Override
        public long getItemId(int section, int index) {
            return section + index;
        }
    }
}
