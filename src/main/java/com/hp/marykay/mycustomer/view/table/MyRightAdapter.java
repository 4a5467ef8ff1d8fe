/*
 * Serves the rows of a two-part table: each row inflates a layout with a fixed left cell and a
 * horizontally scrolling strip of column cells. Row, column and layout data come from the
 * TableModel, either as a map or from a Lua function called with the row, column or identifier.
 * Cells are widget-backed ListWidgetCell objects kept in a pool per identifier; when a container
 * is reused, the cell tagged on it goes back to the pool before a cell is taken or built from its
 * layout definition. Each inflated row registers its scroll view in the shared views map, so all
 * rows scroll together, and starts at the static SyncHorizontalScrollView.currentscroll offset.
 */
package com.hp.marykay.mycustomer.view.table;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ListWidgetCell;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.mycustomer.model.TableModel;
import com.hp.marykay.mycustomer.widget.TableWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 适配器
 */
public class MyRightAdapter extends BaseAdapter {

	/**
	 * Supplies float values, the page sandbox and the scale, and is passed as the first argument
	 * to every Lua data function.
	 */
	private TableWidget mTableWidget;
	private TableModel model;


	/**
	 * Converts model lengths to actual pixels through getActualLength.
	 */
	public ScreenScale scale;

	public MyRightAdapter(TableWidget widget, TableModel model) {
		mTableWidget = widget;
		this.model = model;
		scale = widget.getPageSandbox().getAppSandbox().scale;
		leftItemWidth = scale.getActualLength(mTableWidget.getFloatValue(model.get__left_width()));
	}

	/**
	 * Idle cells per identifier: a cell is removed when handed out and added back when the
	 * container that held it is reused. A null identifier is a valid HashMap key here.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	/**
	 * Every cell built by createReuseCell is appended here.
	 */
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();

	/**
	 * Builds a new cell whose widget is created from the layout model in the table's page sandbox,
	 * with its view created before it is attached. The cell is not placed in reuseMap, so the
	 * caller holds it until returnReuseCell.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel model){
		ListWidgetCell cell = new ListWidgetCell(RuntimeContext.getContext());
		cell.setWillNotDraw(true);
		cell.setAlwaysDrawnWithCacheEnabled(true);
		cell.setClipChildren(true);
		cell.identifier = identifier;
		AbstractUIWidget widget = WidgetFactory.createWidget(model, cell, mTableWidget.getPageSandbox());
		System.currentTimeMillis();
		widget.createView();
		cell.setWidget(widget);
		allCells.add(cell);
		return cell;
	}

	/**
	 * Pops the most recently returned idle cell for the identifier, creating the empty list on
	 * first use. Null means none is idle and the caller must build one.
	 */
	private ListWidgetCell getReuseCell(String identifier){
		ArrayList<ListWidgetCell> cells = reuseMap.get(identifier);
		if(cells == null){
			cells = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, cells);
		}
		if(cells.size() > 0)return cells.remove(cells.size() - 1);
		return null;
	}


	private void returnReuseCell(ListWidgetCell ret){
		ArrayList<ListWidgetCell> cells = reuseMap.get(ret.identifier);
		if(cells == null){
			cells = new ArrayList<ListWidgetCell>();
			reuseMap.put(ret.identifier, cells);
		}
		cells.add(ret);
	}




	float leftItemWidth = 0;//左面的item宽度

	/**
	 * 表格的左侧部分适配器
	 */
	public Object getItemLeft(int leftposition) {
		Object leftdata = model.get__left_data();
		if(leftdata != null) return getMap(leftdata, leftposition);
		return null;
	}
	/**
	 * Builds the left cell of a row. The widget is measured against the whole table width and the
	 * row's cell height.
	 */
	public View getViewLeft(int pos, View convertView, ViewGroup parent) {
		float maxWidth = mTableWidget.getCurrentRect().width;
		FrameLayout cellContent;
		if(convertView == null || !(convertView instanceof android.widget.FrameLayout)){
			cellContent = new EOSLayout(RuntimeContext.getContext());
		}else{
			cellContent = (FrameLayout)convertView;
		}
		// The tag holds the cell shown last in this container. Returning it first lets the lookup
		// below hand the same cell back when the identifier matches.
		ListWidgetCell tmpRet = (ListWidgetCell)cellContent.getTag();
		if(tmpRet != null){
			returnReuseCell(tmpRet);
		}
		Map<?, ?> obj = (Map<?,?>)getItemLeft(pos);
		// A row without data gets an empty placeholder. The previous cell has already gone back to
		// the pool.
		if(obj == null){
			return new android.widget.FrameLayout(RuntimeContext.getRootActivity());
		}
		Object id = obj.get("identifier");
		String identifier = null;
		// Only a String identifier is used. Otherwise the key stays null, so no layout lookup is
		// made and only pooled null-keyed cells can be reused.
		if(id != null && id instanceof String){
			identifier = (String)id;
		}
		float cellHeight = mTableWidget.getFloatValue(model.get__cell_height(), pos);
		UIModel defModel = null;
		ListWidgetCell ret = getReuseCell(identifier);
		if(ret == null){
			Map<?, ?> def = null;

			// Through the String overload of getMap, the identifier is passed only to a Lua layout
			// function; a plain map layout is parsed as it is.
			if(model.get__layout() != null && identifier != null){
				def =  getMap(model.get__layout(), identifier);
				if(def != null) defModel = WidgetFactory.createModel(ModelDataFactory.parse((Map) def));
			}

			if(ret == null && defModel != null){
				ret = createReuseCell(identifier, defModel);
			}
		}

		// The tag is set even when ret is null, so the next reuse of this container does not
		// return a cell twice.
		cellContent.removeAllViews();
		cellContent.setTag(ret);
		if(ret != null){
			// addView throws IllegalStateException for a view that still has a parent, so the cell
			// is detached from any container it was left in.
			if(ret.getParent() != null){
				((ViewGroup)ret.getParent()).removeView(ret);
			}
			cellContent.addView(ret);
			AbstractUIWidget widget = ret.getWidget();
			if(widget != null){
				widget.suspendLayout();
				widget.setDataProvider(obj);
				widget.setCurrentRect(widget.measureRect(new ESize(maxWidth, cellHeight)));
				widget.resumeLayout();
				widget.reloadRect();

				// The widget's inner view is added to the container beside the cell, after being
				// detached for the same reason.
				if(widget.innerView().getParent() != null){
					ViewGroup parent2 = ((ViewGroup)widget.innerView().getParent());
					parent2.removeView(widget.innerView());
				}
				cellContent.addView(widget.innerView());
			}else{
				System.err.println("widget is null");
			}
		}else{
			Log.e("TableAdapter", "cell null.");
		}
		return cellContent;
	}

	/**
	 * 表格的右侧部分适配器
	 */

	public Object getItem(int rowpos) {
		return rowpos;
	}
	/**
	 * cell_data may be a map, or a Lua function called with the row and column.
	 */
	public Object getItem(int rowpos, int colpos) {
		Object celldata = model.get__cell_data();
		if(celldata != null) return getMap(celldata, rowpos, colpos);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds a whole row. The scroll strip's left margin equals the scaled left width, so the
	 * columns start right of the left cell. item_width, which enables snapping, is set only when
	 * cell_width is a Number and is evaluated with the row position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=android.view.LayoutInflater
				.from(RuntimeContext.getRootActivity())
				.inflate(
						R.layout.layout_table_listitem,
						null);
			SyncHorizontalScrollView scrollView = (SyncHorizontalScrollView)convertView.findViewById(R.id.scroll_content);
			if (model.get__cell_width() instanceof Number) {
				scrollView.item_width = scale.getActualLength(mTableWidget.getFloatValue(model.get__cell_width(), position));
			}
			scrollView.setModel(model);
			views.put(scrollView, "");
			scrollView.setScrollView(views);

			// A freshly inflated row starts at the offset the other rows are at.
			scrollView.scrollTo(SyncHorizontalScrollView.currentscroll, 0);
			FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
			lp1.leftMargin = scale.getActualLength(mTableWidget.getFloatValue(model.get__left_width()));
		}else{
			SyncHorizontalScrollView scrollView = (SyncHorizontalScrollView)convertView.findViewById(R.id.scroll_content);
			if (model.get__cell_width() instanceof Number) {
				scrollView.item_width = scale.getActualLength(mTableWidget.getFloatValue(model.get__cell_width(), position));
			}
			scrollView.setModel(model);
			FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
			lp1.leftMargin = scale.getActualLength(mTableWidget.getFloatValue(model.get__left_width()));
		}
		// Either branch leaves exactly one left cell, always built in a new container because
		// convertView is null.
		FrameLayout left_content = (FrameLayout) convertView.findViewById(R.id.left_content);
		if (left_content.getChildCount() == 0) {
			left_content.addView(getViewLeft(position, null, left_content));
		}else {
			left_content.removeAllViews();
			left_content.addView(getViewLeft(position, null, left_content));
		}

		// The old column views are moved into idleview and reused in order. Example: a row held 5
		// columns and colCount is 3, so 3 are reused and 2 stay in idleview for the next row.
		LinearLayout content = (LinearLayout) convertView.findViewById(R.id.content);
		int colCount = (int)mTableWidget.getFloatValue(model.get__column_count());
		int childcount = content.getChildCount();
		for(int i = 0; i < childcount; i++){
			idleview.add(content.getChildAt(i));
		}
		content.removeAllViews();
		for (int i = 0; i < colCount; i++) {
			View cellview = null;
			if(idleview.size() > 0) cellview = idleview.remove(0);
			content.addView(getView(position, i, cellview));

		}

		return convertView;
	}

	public ArrayList<View> idleview = new ArrayList<View>();

	/**
	 * Builds one column cell like getViewLeft, but sized to that column's cell_width, with the
	 * height truncated to int. measureRect gets model units while the LayoutParams get scaled
	 * pixels. Example: width 80 and height 44.6 give cellHeight 44 and params of
	 * getActualLength(80) by getActualLength(44).
	 */
	public View getView(int rowpos, int colpos, View convertView) {
		LinearLayout.LayoutParams   params;
		float maxWidth = mTableWidget.getFloatValue(model.get__cell_width(), colpos);
		FrameLayout cellContent;
		if(convertView == null || !(convertView instanceof android.widget.FrameLayout)){
			cellContent = new EOSLayout(RuntimeContext.getContext());
		}else{
			cellContent = (FrameLayout)convertView;
		}
		ListWidgetCell tmpRet = (ListWidgetCell)cellContent.getTag();
		if(tmpRet != null){
			returnReuseCell(tmpRet);
		}
		Map<?, ?> obj = (Map<?,?>)getItem(rowpos, colpos);
		if(obj == null){
			return new android.widget.FrameLayout(RuntimeContext.getRootActivity());
		}
		Object id = obj.get("identifier");
		String identifier = null;
		if(id != null && id instanceof String){
			identifier = (String)id;
		}
		int cellHeight = (int)mTableWidget.getFloatValue(model.get__cell_height(), rowpos);
		UIModel defModel = null;
		ListWidgetCell ret = getReuseCell(identifier);
		if(ret == null){
			Map<?, ?> def = null;
			if(model.get__layout() != null && identifier != null){
				def =  getMap(model.get__layout(), identifier);
				if(def != null) defModel = WidgetFactory.createModel(ModelDataFactory.parse((Map) def));
			}

			if(ret == null && defModel != null){
				ret = createReuseCell(identifier, defModel);
			}
		}

		cellContent.removeAllViews();
		cellContent.setTag(ret);
		if(ret != null){
			if(ret.getParent() != null){
				((ViewGroup)ret.getParent()).removeView(ret);
			}
			cellContent.addView(ret);
			AbstractUIWidget widget = ret.getWidget();
			if(widget != null){
				widget.suspendLayout();
				widget.setDataProvider(obj);
				widget.setCurrentRect(widget.measureRect(new ESize(maxWidth, (float) cellHeight)));
				widget.resumeLayout();
				widget.reloadRect();

				params = new LinearLayout.LayoutParams(
						scale.getActualLength(maxWidth),
						scale.getActualLength((float) cellHeight));
				cellContent.setLayoutParams(params);

				if(widget.innerView().getParent() != null){
					((ViewGroup)widget.innerView().getParent()).removeView(widget.innerView());
				}
				cellContent.addView(widget.innerView());
			}else{
				System.err.println("widget is null");
			}
		}else{
			Log.e("right Adapter", "cell null.");
		}

		return cellContent;
	}

	/**
	 * When def is a Lua function, its result replaces def; a map is returned as it is, and
	 * anything else, including a non-map function result, gives null.
	 */
	public Map<?, ?> getMap(Object def, Object arg){
		if(def == null)return null;
		if(def instanceof LuaFunction){
			def = ((LuaFunction)def).executeWithReturnValue(mTableWidget, arg);
		}
		if(def instanceof Map){
			return (Map<?, ?>)def;
		}
		return null;
	}

	/**
	 * Same as above, with the function called with both row and column.
	 */
	public Map<?, ?> getMap(Object def, Object arg1, Object arg2){
		if(def == null)return null;
		if(def instanceof LuaFunction){
			def = ((LuaFunction)def).executeWithReturnValue(mTableWidget, arg1, arg2);
		}
		if(def instanceof Map){
			return (Map<?, ?>)def;
		}
		return null;
	}

	/**
	 * Same as above, with the function called with the identifier string.
	 */
	public Map<?, ?> getMap(Object def, String key){
		if(def == null)return null;
		if(def instanceof LuaFunction){
			def = ((LuaFunction)def).executeWithReturnValue(mTableWidget, key);
		}
		if(def instanceof Map){
			return (Map<?, ?>)def;
		}
		return null;
	}


	/**
	 * Rebinds to a new widget and model, refreshes the list and recomputes leftItemWidth from the
	 * new left width.
	 */
	public void reloadAdapter(TableWidget widget, TableModel model){
		mTableWidget = widget;
		this.model = model;
		scale = widget.getPageSandbox().getAppSandbox().scale;
		notifyDataSetChanged();
		leftItemWidth = scale.getActualLength(mTableWidget.getFloatValue(model.get__left_width()));
	}

	/**
	 * Swaps the model without calling notifyDataSetChanged, so views pick it up only on their next
	 * rebind.
	 */
	public void reSetTable(TableModel rowAdapter){
		this.model = rowAdapter;
	}

	static class ViewHold {
		TextView textView0, textView1, textView2, textView3, textView4, textView5;
	}

	/**
	 * Holds the scroll view of every row inflated by getView. Only the keys are read; the values
	 * are empty strings.
	 */
	public HashMap<SyncHorizontalScrollView, String> views = new HashMap<SyncHorizontalScrollView, String>();

	@Override
	public int getCount() {
		return (int)mTableWidget.getFloatValue(model.get__row_count());
	}
}
