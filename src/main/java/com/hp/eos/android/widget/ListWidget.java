/*
 * Shows a sectioned list on an Android ExpandableListView whose groups are all kept expanded. The
 * list is fed from two places, which can be mixed: Lua-set model values (counts, heights, data
 * maps, layouts) and a data map passed to setDataProvider that is grouped into ListSectionModel
 * sections. Each model value may be a plain value or a LuaFunction, and it is resolved on each use
 * by getInteger, getList or getMap. The adapter builds each header and row by taking a
 * ListWidgetCell from a pool keyed by type, binding its data and measuring it. sectionList is
 * shared state: it is replaced on the UI thread, read by the adapter, and used by the optional
 * alphabet index bar to find the group to jump to.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.ListModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The widget's view is an EOSLayout holding the list and, when the model is indexable, an index
 * bar drawn over it. Cells are pooled in reuseMap while they are idle. allCells keeps every cell
 * ever created so onDestroy can reach their widgets.
 */
@Deprecated
public class ListWidget extends AbstractUIWidget<ListModel> implements ListWidgetDelegate {
    private ExpandableListView listView;
    private BaseExpandableListAdapter expandableListAdapter;
    boolean isreload;
    /**
     * Idle cells, keyed by type. A cell enters when the adapter recycles the container holding it
     * and leaves when getReuseCell hands it out again. The key can be null when a row has no
     * "identifier" string.
     */
    private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<>();
    private EOSLayout root;
    /**
     * Only grows: a cell stays listed whether it is pooled or attached.
     */
    private ArrayList<ListWidgetCell> allCells = new ArrayList<>();//for destroy.

    /**
     * Maps an index letter to a group position, then acts on that group. UNKNOW (-1) means no
     * group matched, and callers then skip afterPosition.
     */
    private interface AlphabetIndexListener {
        public int UNKNOW = -1;

        public int groupPosition(String alpha);

        public void afterPosition(int postion);
    }

    /**
     * A vertical strip with one TextView per alphabet entry. A touch's Y coordinate picks an
     * entry, which the listener turns into a group to jump to.
     */
    private class AlphabetBar extends LinearLayout {
        private AlphabetIndexListener listener;

        public AlphabetBar(Context context, ExpandableListView listView, AlphabetIndexListener listener) {
            super(context);
            // When index_titles resolves to a List, directly or from a Lua function called with
            // this widget and two nulls, it replaces the widget-wide alphabet array. Otherwise the
            // default A–Z stays. toArray(new String[0]) needs every element to be a String.
            if (model.index_titles != null) {
                List<?> list = getList(model.index_titles, ListWidget.this, null, null);
                if (list != null) {
                    alphabet = list.toArray(new String[0]);
                }

            }

            this.listener = listener;
            this.setOrientation(VERTICAL);
            // 50dp wide and as tall as the parent. The position arguments are derived from the app
            // window width minus 40dp and 0.
            EOSLayout.LayoutParams params = new EOSLayout.LayoutParams(OSUtils.dip2pix(50),
                    EOSLayout.LayoutParams.MATCH_PARENT, getPageSandbox().getGlobalSandbox().deviceService.getAppWindowSize().width - OSUtils.dip2pix(40), 0);

            this.setLayoutParams(params);

            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 on every letter makes the LinearLayout split the bar height evenly, which
            // the touch math below relies on: each letter owns a slot of getHeight() /
            // alphabet.length pixels.
            childParams.weight = 1;
            childParams.gravity = Gravity.CENTER_HORIZONTAL;
            for (int i = 0, leng = alphabet.length; i < leng; i++) {
                TextView alphaView = new TextView(context);
                alphaView.setTextColor(Color.argb(150, 150, 150, 150));
                alphaView.setTextSize(OSUtils.dip2pix(10));
                alphaView.setText(alphabet[i]);
                alphaView.setGravity(Gravity.CENTER);
                alphaView.setLayoutParams(childParams);
                alphaView.setTag(Integer.valueOf(1 + i));
                this.addView(alphaView);
            }
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            AlphabetBar.this.setBackgroundColor(Color.argb(30, 100, 200, 100));
                            // On DOWN the slot is y divided by the integer slot height, truncated.
                            // For example, with height 520 and 26 letters each slot is 20 px, and
                            // y = 45 gives 2, which is "C". The result is clamped to [0, n-1]
                            // because the finger can sit past either edge.
                            int rawIndex = (int) (event.getY() / (getHeight() / alphabet.length));
                            int index = 0;
                            if (rawIndex > alphabet.length - 1) {
                                index = alphabet.length - 1;
                            } else if (rawIndex < 0) {
                                index = 0;
                            } else {
                                index = rawIndex;
                            }
                            int groupPostion = listener.groupPosition(alphabet[index]);
                            if (groupPostion != AlphabetIndexListener.UNKNOW) {
                                listener.afterPosition(groupPostion);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // On MOVE half a slot is added before dividing, so the position rounds
                            // to the nearest slot instead of truncating. With 20 px slots, y = 51
                            // gives (51+10)/20 = 3 here but 2 under DOWN, so the letter changes
                            // half a slot earlier while dragging.
                            int rawIndexMove = (int) ((event.getY() + getHeight() / alphabet.length / 2) / (getHeight() / alphabet.length));
                            int indexMove;
                            if (rawIndexMove > alphabet.length - 1) {
                                indexMove = alphabet.length - 1;
                            } else if (rawIndexMove < 0) {
                                indexMove = 0;
                            } else {
                                indexMove = rawIndexMove;
                            }
                            int groupPostionMove = listener.groupPosition(alphabet[indexMove]);
                            if (groupPostionMove != AlphabetIndexListener.UNKNOW) {
                                listener.afterPosition(groupPostionMove);
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            // Clears the highlight set on DOWN.
                            AlphabetBar.this.setBackgroundResource(0);
                            break;
                    }
                    // Returning true consumes every event, so the bar keeps getting MOVE and UP
                    // for the whole gesture and the list underneath never sees it.
                    return true;
                }
            });
        }
    }

    /**
     * Builds a new cell for a type. WidgetFactory creates a widget from the given UIModel with the
     * cell as its host, and that widget's view is created right away. The cell records its type so
     * returnReuseCell can file it back under the same key. Every new cell is also added to
     * allCells.
     */
    private ListWidgetCell createReuseCell(String celltype, UIModel rowUiInfo) {
        final ListWidgetCell cell = new ListWidgetCell(root.getContext());
        // The cell container draws nothing itself; its children still draw and clip to its bounds.
        cell.setWillNotDraw(true);
        cell.setAlwaysDrawnWithCacheEnabled(true);
        cell.setClipChildren(true);
        cell.identifier = celltype;
        AbstractUIWidget itemWidget = WidgetFactory.createWidget(rowUiInfo, cell, getPageSandbox());
        itemWidget.createView();
        cell.setWidget(itemWidget);

        allCells.add(cell);
        return cell;
    }

    /**
     * Removes and returns the most recently pooled cell of this type (LIFO), or returns null. An
     * empty queue is created on the first lookup of a type.
     */
    private ListWidgetCell getReuseCell(String celltype) {
        ArrayList<ListWidgetCell> cellQueue = reuseMap.get(celltype);
        if (cellQueue == null) {
            cellQueue = new ArrayList<ListWidgetCell>();
            reuseMap.put(celltype, cellQueue);
        }
        if (cellQueue.size() > 0) {
            ListWidgetCell cell = cellQueue.remove(cellQueue.size() - 1);
            return cell;
        }
        return null;
    }

    /**
     * Pushes the cell back under its own identifier. Adapter callers do this before clearing the
     * container. With LIFO order, when the type matches, the same cell usually comes straight back
     * to the same container.
     */
    private void returnReuseCell(ListWidgetCell cell) {
        ArrayList<ListWidgetCell> cellQueue = reuseMap.get(cell.identifier);
        if (cellQueue == null) {
            cellQueue = new ArrayList<ListWidgetCell>();
            reuseMap.put(cell.identifier, cellQueue);
        }
        cellQueue.add(cell);
    }

    public ListWidget(ListModel uiinfo, PageSandbox pageSandbox) {
        super(uiinfo, pageSandbox);
    }

    // set as section
    public void _LUA_set__section_header_height(Object section_header_height) {
        // Each Lua setter frees the previous value with OSUtils.unref before storing the new one.
        // A stored value stays unresolved until the adapter or index bar asks for it.
        OSUtils.unref(model.section_header_height);
        model.section_header_height = section_header_height;
    }

    public void _LUA_set__section_header_data(Object section_header_data) {
        OSUtils.unref(model.section_header_data);
        model.section_header_data = section_header_data;
    }

    public void _LUA_set__section_footer_height(Object section_footer_height) {
        OSUtils.unref(model.section_footer_height);
        model.section_footer_height = section_footer_height;
    }

    public void _LUA_set__section_count(Object section_count) {
        OSUtils.unref(model.section_count);
        model.section_count = section_count;
    }

    /**
     * Row settings are resolved per row. row_count is called with the group position, row_data and
     * row_height with group and child, and row_layout with the row's type string.
     */
    public void _LUA_set__row_count(Object row_count) {
        OSUtils.unref(model.row_count);
        model.row_count = row_count;
    }

    public void _LUA_set__row_data(Object row_data) {
        OSUtils.unref(model.row_data);
        model.row_data = row_data;
    }

    public void _LUA_set__row_layout(Object row_layout) {
        OSUtils.unref(model.row_layout);
        model.row_layout = row_layout;
    }

    public void _LUA_set__row_height(Object row_height) {
        OSUtils.unref(model.row_height);
        model.row_height = row_height;
    }

    /**
     * index_titles is read only once, when the AlphabetBar is built, so changing it afterwards
     * does not rebuild the bar.
     */
    public void _LUA_set__index_titles(Object index_titles) {
        OSUtils.unref(model.index_titles);
        model.index_titles = index_titles;
    }

    public void _LUA_set__title_index(Object title_index) {
        OSUtils.unref(model.title_index);
        model.title_index = title_index;
    }

    /**
     * A LuaFunction is first called with (widget, group, child) and its result replaces the value.
     * Lua numbers arrive as Double and are truncated, so 3.9 gives 3. Anything else, null
     * included, gives 0. Some callers put other objects in the two position slots, such as an
     * index letter.
     */
    public int getInteger(Object value, ListWidget listWidget, Object groupPosition, Object childPosition) {
        if (value == null)
            return 0;
        if (value instanceof LuaFunction) {
            LuaFunction fn2 = (LuaFunction) value;
            Object v = fn2.executeWithReturnValue(listWidget, groupPosition, childPosition);
            value = v;
        }
        if (value instanceof Double) {
            Double v = (Double) value;
            return v.intValue();
        }
        return 0;
    }

    /**
     * Resolves the value the same way as getInteger, then returns it only if it is a List, or null
     * otherwise.
     */
    public List<?> getList(Object value, ListWidget listWidget, Object groupPosition, Object childPosition) {
        if (value == null)
            return null;
        if (value instanceof LuaFunction) {
            LuaFunction fn2 = (LuaFunction) value;
            Object v = fn2.executeWithReturnValue(listWidget, groupPosition, childPosition);
            value = v;
        }
        if (value instanceof List<?>) {
            return (List<?>) value;
        }
        return null;
    }

    /**
     * Resolves the value the same way as getInteger, then returns it only if it is a Map, or null
     * otherwise.
     */
    public Map<?, ?> getMap(Object value, ListWidget listWidget, Object groupPosition, Object childPosition) {
        if (value == null)
            return null;
        if (value instanceof LuaFunction) {
            LuaFunction fn2 = (LuaFunction) value;
            Object v = fn2.executeWithReturnValue(listWidget, groupPosition, childPosition);
            value = v;
        }
        if (value instanceof Map<?, ?>) {
            return (Map<?, ?>) value;
        }
        return null;
    }

    @Override
    protected void onCreateView(final Context context) {
        // Builds the view tree: root, list, adapter, then the optional index bar. The adapter is
        // created here, before any data arrives, and reads sectionList and the model lazily.
        root = new EOSLayout(context);
        listView = new ExpandableListView(context);
        // With no group indicator there are no expand arrows. With no divider, rows sit flush. A
        // transparent cache hint lets the background show while scrolling.
        listView.setGroupIndicator(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(null);
        expandableListAdapter = new BaseExpandableListAdapter() {

            @Override
            public int getGroupCount() {
                // A set section_count, resolved with null positions, overrides the number of
                // grouped sections.
                int count = 0;
                if (model.section_count != null) {
                    count = getInteger(model.section_count, ListWidget.this, null, null);
                } else {
                    count = sectionList.size();
                }
                return count;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                // A set row_count, called with the group position, overrides the item count of
                // that section.
                int number = 0;
                if (model.row_count != null) {
                    number = getInteger(model.row_count, ListWidget.this, groupPosition, null);
                } else {
                    number = sectionList.get(groupPosition).getItems().size();
                }
                return number;
            }

            @Override
            public Object getGroup(int groupPosition) {
                // Positions double as data and ids. For example, getChild(1, 2) returns "12".
                return groupPosition;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return "" + groupPosition + childPosition;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // Header container: a FrameLayout, either the recycled convertView or a new one,
                // tagged with the cell it currently holds.
                long begin = System.currentTimeMillis();
                // The list's pixel width is converted to reference units for measuring. The
                // measured height is converted back to pixels for the layout params.
                int _viewportW = listView.getWidth();
                float viewportW = pageSandbox.getAppSandbox().scale.getRefLength(_viewportW);
                // without a section header layout, groups are rendered as zero-height spacers
                if (model.getSectionHeader() == null) {
                    View spaceView = new View(listView.getContext());
                    spaceView.setLayoutParams(new AbsListView.LayoutParams(_viewportW, 0));
                    return spaceView;
                }
                FrameLayout root;
                if (convertView != null && convertView instanceof FrameLayout) {
                    root = (FrameLayout) convertView;
                } else {
                    root = new FrameLayout(ListWidget.this.root.getContext());
                }
                ListWidgetCell reuseCell = null;
                // The cell left in a recycled container goes back to the pool before a new one is
                // picked.
                reuseCell = (ListWidgetCell) root.getTag();
                if (reuseCell != null) {
                    returnReuseCell(reuseCell);
                }

                Map<?, ?> state = null;
                // Data comes from section_header_data, called with the group, or else from the
                // section's header map. The bounds check matters because section_count can report
                // more groups than sectionList holds, and then state stays null.
                if (model.section_header_data != null) {
                    Map<String, Object> map = (Map<String, Object>) getMap(model.section_header_data, ListWidget.this, groupPosition, null);
                    state = map;
                } else {
                    if (groupPosition < sectionList.size()) {
                        state = sectionList.get(groupPosition).getHeader();
                    }

                }

                UIModel rowData = null;
                int section_header_height = 0;
                // A set section_header_height wins. If it is unset or 0 and a new cell must be
                // built, the height comes from the header template's model. A pooled cell gets no
                // such fallback here.
                if (model.section_header_height != null) {
                    int height = getInteger(model.section_header_height, ListWidget.this, groupPosition, null);
                    section_header_height = height;
                }

                // All section headers share one pool type, separate from row types.
                String celltype = "SectionHeader";
                reuseCell = getReuseCell(celltype);

                if (reuseCell == null && ListWidget.this.model.getSectionHeader() != null) {
                    try {
                        // Each new header cell gets its own clone of the header template, so
                        // widgets never share a model instance.
                        UIModel itemUIInfoForReuse = (UIModel) ListWidget.this.model.getSectionHeader().clone();
                        if (section_header_height == 0) {
                            if (itemUIInfoForReuse != null) {
                                section_header_height = (int) itemUIInfoForReuse.getHeight().value;
                            } else {
                                section_header_height = 0;
                            }
                        }

                        rowData = itemUIInfoForReuse;
                        reuseCell = createReuseCell(celltype, rowData);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                root.removeAllViews();
                // The tag is what the next recycle of this container returns to the pool. It may
                // be null if no cell could be made.
                root.setTag(reuseCell);
                AbstractUIWidget itemWidget = null;
                if (reuseCell != null) {
                    root.addView(reuseCell);
                    itemWidget = reuseCell.getWidget();
                    if (itemWidget != null) {
                        // Data is bound with layout suspended, then measured against the viewport
                        // width and the chosen height. The container height is set from the
                        // measured rect, converted to pixels.
                        itemWidget.suspendLayout();
                        if (sectionList.size() == 0) {
                            // The widget is reset before binding only while sectionList is empty,
                            // which is the case when every value comes from Lua settings.
                            itemWidget.doResetBeforeDataProvider();
                        }
                        itemWidget.setDataProvider(state);
                        itemWidget.resumeLayout();
                        ERect newrect = itemWidget.measureRect(new ESize(viewportW, section_header_height));
                        itemWidget.createView();
                        itemWidget.setCurrentRect(newrect);
                        itemWidget.reloadRect();
                        root.setLayoutParams(new AbsListView.LayoutParams(_viewportW, pageSandbox.getAppSandbox().scale.getActualLength(newrect.height)));
                    } else {
                        System.err.println("widget is null");
                    }

                } else {
                    Log.e(TAG, "cell null.");
                }

                return root;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                long begin = System.currentTimeMillis();
                Map<?, ?> state = null;
                long writServiceTime = System.currentTimeMillis();
                int _viewportW = listView.getWidth();
                float viewportW = pageSandbox.getAppSandbox().scale.getRefLength(_viewportW);
                FrameLayout root;
                if (convertView != null && convertView instanceof FrameLayout) {
                    root = (FrameLayout) convertView;
                } else {
                    root = new FrameLayout(ListWidget.this.root.getContext());
                }
                ListWidgetCell reuseCell = null;
                reuseCell = (ListWidgetCell) root.getTag();
                if (reuseCell != null) {
                    returnReuseCell(reuseCell);
                }
                // Row data comes from row_data, called with group and child, or else from the
                // section's item at that position.
                if (model.row_data != null) {
                    Map<String, Object> map = (Map<String, Object>) getMap(model.row_data, ListWidget.this, groupPosition, childPosition);
                    state = map;
                } else {
                    state = sectionList.get(groupPosition).getItems().get(childPosition);
                }

                UIModel rowData = null;
                int cellHeight = 0;
                if (model.row_height != null) {
                    Object height = getInteger(model.row_height, ListWidget.this, groupPosition, childPosition);
                    cellHeight = (int) height;
                }

                Object celltypeobj = state.get("identifier");
                String celltype = null;
                if (celltypeobj != null && celltypeobj instanceof String) {
                    celltype = (String) celltypeobj;
                }
                reuseCell = getReuseCell(celltype);
                if (reuseCell == null) {

                    // If the pool is empty, row_layout is called with the type string, and the map
                    // it returns is parsed into a fresh model for that type.
                    if (model.row_layout != null && celltype != null) {
                        Map<String, Object> map = (Map<String, Object>) getMap(model.row_layout, ListWidget.this, celltype, null);
                        if (map != null) {
                            rowData = WidgetFactory.createModel(ModelDataFactory.parse(map));
                        }
                    }
                    // Without a layout, a template is picked by position. With 3 rows, child 0
                    // uses the header template, child 2 the footer, and child 1 the body. With a
                    // single row it is always the body, because both edge cases need more than one
                    // child. celltype is overwritten so the pool key matches the template, and the
                    // pool is tried again.
                    if (rowData == null) {
                        int childrenCount = getChildrenCount(groupPosition);
                        try {
                            if (childPosition == 0 && childrenCount > 1 && ListWidget.this.model.getHeader() != null) {
                                celltype = "CellTypeHeader";
                                rowData = (UIModel) ListWidget.this.model.getHeader().clone();
                            } else if (childPosition == childrenCount - 1 && childrenCount > 1 && ListWidget.this.model.getFooter() != null) {
                                celltype = "CellTypeFooter";
                                rowData = (UIModel) ListWidget.this.model.getFooter().clone();
                            } else {
                                celltype = "CellTypeBody";
                                rowData = (UIModel) ListWidget.this.model.getBody().clone();
                            }
                        } catch (CloneNotSupportedException e) {
                        }

                        // Only when row_height is unset or 0 does the template's own height apply.
                        if (cellHeight == 0) {
                            cellHeight = (int) rowData.getHeight().value;
                        }
                        reuseCell = getReuseCell(celltype);
                    }

                    if (reuseCell == null && rowData != null) {
                        reuseCell = createReuseCell(celltype, rowData);
                    }
                }
                root.removeAllViews();
                root.setTag(reuseCell);
                AbstractUIWidget itemWidget = null;
                if (reuseCell != null) {
                    root.addView(reuseCell);
                    itemWidget = reuseCell.getWidget();
                    if (itemWidget != null) {
                        itemWidget.suspendLayout();
                        // Binding, measuring and sizing match getGroupView, except that createView
                        // is not called again here.
                        if (sectionList.size() == 0) {
                            itemWidget.doResetBeforeDataProvider();
                        }
                        itemWidget.setDataProvider(state);
                        itemWidget.resumeLayout();
                        ERect newrect = itemWidget.measureRect(new ESize(viewportW, cellHeight));
                        itemWidget.setCurrentRect(newrect);
                        itemWidget.reloadRect();
                        root.setLayoutParams(new AbsListView.LayoutParams(_viewportW, pageSandbox.getAppSandbox().scale.getActualLength(newrect.height)));
                    } else {
                        System.err.println("widget is null");
                    }

                } else {
                    Log.e(TAG, "cell null.");
                }
                return root;
            }

            @Override
            public boolean isChildSelectable(int groupPosition,
                                             int childPosition) {
                // Rows are never selectable through the list.
                return false;
            }

        };
        // The adapter is attached here. setDataProvider also attaches it if getAdapter() is ever
        // null.
        listView.setAdapter(expandableListAdapter);

        root.addView(listView);
        if (model.isIndexable()) {
            AlphabetIndexListener listener = new AlphabetIndexListener() {
                @Override
                public int groupPosition(String alpha) {
                    // title_index, if set, is called with the letter in the group slot and must
                    // return a group index. Otherwise the first section whose key matches the
                    // letter, ignoring case, wins.
                    if (model.title_index != null) {

                        return getInteger(model.title_index, ListWidget.this, alpha, null);
                    }
                    for (int i = 0; i < sectionList.size(); i++) {
                        if (sectionList.get(i).secion.toString().equalsIgnoreCase(alpha)) {
                            return i;
                        }
                    }
                    return AlphabetIndexListener.UNKNOW;
                }

                @Override
                public void afterPosition(int postion) {
                    // Jumps to the group without animation.
                    listView.setSelectedGroup(postion);
                }
            };
            // Added after the list, so it is drawn on top of it.
            AlphabetBar bar = new AlphabetBar(context, listView, listener);
            root.addView(bar);
        }
    }

    // alphabet.
    public String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z"};

    @Override
    public void scrollToIndexByTitle(String title, boolean animated) {
        // Every section is scanned, so when keys repeat, the last match (ignoring case) wins. The
        // jump is posted to the UI thread, and -1 means no match, so nothing happens.
        int position = -1;
        for (int i = 0; i < sectionList.size(); i++) {
            if (sectionList.get(i).secion.toString().equalsIgnoreCase(title)) {
                position = i;
            }
        }
        if (position != -1) {
            final int pos = position;
            CAPManager.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    listView.setSelectedGroup(pos);
                }
            });

        }
    }

    @Override
    public void scrollToPosition(final int position) {
        // The position is a flat list position, with group headers and rows counted together. -1
        // is ignored.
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
     * Written only inside the UI-thread runnable of setDataProvider and cleared in onDestroy. The
     * adapter reads it on every count and bind.
     */
    private List<ListSectionModel> sectionList = new ArrayList<>(2);

    @Override
    public void setDataProvider(Object dataProvider) {
        // Expects a map with "sections" (key to a map of header, footer and order) and "items" (a
        // list of maps). Non-map input is ignored. Every declared section is created first, so
        // sections without items still appear.
        if (dataProvider instanceof Map<?, ?>) {
            Map<?, ?> data = (Map<?, ?>) dataProvider;
            Map<?, ?> sections = (Map<?, ?>) data.get("sections");
            Map<String, ListSectionModel> sectionMap = new HashMap<>(2);
            if (sections != null) {
                Set<?> keyset = sections.keySet();
                for (Object key : keyset) {
                    ListSectionModel mod = new ListSectionModel((String) key);

                    Map<?, ?> sectionInfo = (Map<?, ?>) sections.get(key);
                    if (sectionInfo.get("header") != null) {
                        mod.getHeader().putAll((Map<?, ?>) (sectionInfo.get("header")));
                    }
                    if (sectionInfo.get("footer") != null) {
                        mod.getFooter().putAll((Map<?, ?>) (sectionInfo.get("footer")));
                    }
                    if (sectionInfo.get("order") == null) {
                        mod.setOrder(0);
                    } else {
                        // The order is parsed through toString, so 2.0 gives 2 and 2.7 gives 2. A
                        // missing order gives 0.
                        mod.setOrder((int) Double.parseDouble(sectionInfo.get("order").toString()));
                    }
                    sectionMap.put((String) key, mod);
                }
            }

            List<?> items = new ArrayList(2);

            if (data.get("items") instanceof List<?>) {
                items = (List<?>) data.get("items");
            }

            for (Object object : items) {

                Map<String, Object> item = (Map<String, Object>) object;
                Object id = null;
                // When getGroupBy() is a String, it names the item field holding the section key.
                // A missing or non-string key sends the item to "$default".
                if (model.getGroupBy() instanceof String) {
                    id = item.get(model.getGroupBy());
                }
                id = id instanceof String
                        ? (String) id
                        : "$default";
                ListSectionModel sectionModel = sectionMap.get(id);
                // A key not declared in "sections" gets a section created on demand, with order 0.
                if (sectionModel == null) {
                    sectionModel = new ListSectionModel((String) id);
                    if (sections != null) {
                        Map<?, ?> sectionInfo = (Map<?, ?>) sections.get(id);
                        if (sectionInfo != null) {
                            sectionModel.getHeader().putAll((Map<?, ?>) (sectionInfo.get("header")));
                            sectionModel.getFooter().putAll((Map<?, ?>) (sectionInfo.get("footer")));
                        }


                    }

                    sectionMap.put((String) id, sectionModel);
                }

                sectionModel.getItems().add(item);
            }
            final List<ListSectionModel> newSections = new ArrayList<>(2);
            newSections.addAll(sectionMap.values());

            // Sections are sorted ascending by order; for example, orders 1 and 0 are swapped. The
            // sort is stable, but ties keep HashMap iteration order, which is unspecified.
            Collections.sort(newSections, new Comparator<ListSectionModel>() {

                @Override
                public int compare(ListSectionModel lhs, ListSectionModel rhs) {
                    if (lhs.order < rhs.order) {
                        return -1;
                    } else if (rhs.order < lhs.order) {
                        return 1;
                    }
                    return 0;
                }
            });
            // The prepared sections replace sectionList on the UI thread, so the adapter never
            // reads a half-built list.
            CAPManager.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    sectionList.clear();
                    sectionList.addAll(newSections);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(expandableListAdapter);
                        // Groups start collapsed in an ExpandableListView, so every group is
                        // expanded after the adapter is attached.
                        for (int i = 0; i < sectionList.size(); i++) {
                            listView.expandGroup(i);
                        }
                    } else {
                        // This loop uses the adapter's count, which section_count can override,
                        // and new groups are expanded before the list is refreshed.
                        for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
                            if (!listView.isGroupExpanded(i)) {
                                listView.expandGroup(i);
                            }
                        }
                        expandableListAdapter.notifyDataSetChanged();
                    }

                }
            });
        }
    }

    @Override
    public View innerView() {
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every Lua value held by the model is released. Widgets of all cells ever created, pooled
        // or attached, are destroyed later on the UI thread.
        sectionList.clear();
        OSUtils.unref(model.section_header_height);
        OSUtils.unref(model.section_header_data);
        OSUtils.unref(model.section_footer_height);
        OSUtils.unref(model.section_footer_data);
        OSUtils.unref(model.section_count);
        OSUtils.unref(model.row_count);
        OSUtils.unref(model.row_data);
        OSUtils.unref(model.row_height);
        OSUtils.unref(model.index_titles);
        OSUtils.unref(model.title_index);

        CAPManager.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                for (ListWidgetCell cell : allCells) {
                    AbstractUIWidget widget = cell.getWidget();
                    widget.onDestroy();
                }
            }
        });
    }

    @Override
    public void closeDragDown() {
    }

    @Override
    public void release() {
    }

    @Override
    public void _LUA_reload() {
        // Refreshes the list, then expands any groups the new counts added, so the list stays
        // fully expanded.
        expandableListAdapter.notifyDataSetChanged();
        for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
            if (!listView.isGroupExpanded(i)) {
                listView.expandGroup(i);
            }
        }
    }

    @Override
    public void reload(Integer section, Integer row) {
        // section and row are ignored: the whole list is refreshed.
        expandableListAdapter.notifyDataSetChanged();
    }

    @Override
    public void scrollTo(int section, int row, boolean animate) {
        // Passing true expands the group if it is collapsed. The animate flag is ignored.
        listView.setSelectedChild(section, row, true);
    }

    @Override
    public void scrollTo(int section, int row) {
        listView.setSelectedChild(section, row, true);
    }

    @Override
    public void scrollTo(int section) {
        listView.setSelectedGroup(section);
    }

    /**
     * One group: its key (secion), its header and footer maps, its items and its sort order.
     * Header and footer start as empty maps that setDataProvider fills with putAll, which copies
     * the entries one level deep.
     */
    public static class ListSectionModel {
        private Map<Object, Object> header = new HashMap<>(2);
        private Map<Object, Object> footer = new HashMap<>(2);
        private List<Map<?, ?>> items = new ArrayList<>(2);
        private String secion;
        private int order;

        public ListSectionModel(String secion) {
            this.secion = secion;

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
}
