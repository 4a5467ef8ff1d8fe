/*
 * Adapter for the table's left column in a ListView. The row count comes from the model's row
 * count. Each row's data comes from the left data, either a Map or a Lua function called with the
 * position. The map's "identifier" picks a layout from the general layout. Rows share one left
 * width, while each row has its own cell height. Cells move between the convertView tag and a
 * per-identifier pool, so scrolling reuses widgets already built.
 */
package com.hp.marykay.mycustomer.view.table;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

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
import com.hp.marykay.mycustomer.model.TableModel;
import com.hp.marykay.mycustomer.widget.TableWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyLeftAdapter extends BaseAdapter {

	private static final String TAG = "TableAdapter";

	public ScreenScale scale;
	private TableModel model;
	private TableWidget mTableWidget;
	
	public MyLeftAdapter(final TableWidget mTableWidget){
		this.mTableWidget=mTableWidget;
		this.scale=mTableWidget.scale;
		this.model=mTableWidget.getModel();
	}
	
	/**
	 * Every created cell is also appended to allCells, which this class only adds to.
	 */
	private ListWidgetCell createReuseCell(final String identifier,final UIModel model){
		ListWidgetCell cell=new ListWidgetCell(RuntimeContext.getContext());
		cell.setWillNotDraw(true);
		cell.setAlwaysDrawnWithCacheEnabled(true);
		cell.setClipChildren(true);
		cell.identifier=identifier;
		{
			AbstractUIWidget w=(AbstractUIWidget)WidgetFactory.createWidget(model, cell, mTableWidget.getPageSandbox());
			System.currentTimeMillis();
			w.createView();
			cell.setWidget(w);
		}
		allCells.add(cell);
		return cell;
	}
	
	
	private HashMap<String,ArrayList<ListWidgetCell>>reuseMap=new HashMap<String,ArrayList<ListWidgetCell>>();
	private ArrayList<ListWidgetCell>allCells=new ArrayList<ListWidgetCell>();
	
	/**
	 * Pops the most recently returned cell for this identifier, or null.
	 */
	private ListWidgetCell getReuseCell(String identifier){
		ArrayList<ListWidgetCell>list=reuseMap.get(identifier);
		if(list==null){
			list=new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, list);
		}
		if(list.size()>0){
			return list.remove(list.size()-1);
		}
		return null;
	}
	
	private void returnReuseCell(ListWidgetCell cell){
		ArrayList<ListWidgetCell>list=reuseMap.get(cell.identifier);
		if(list==null){
			list=new ArrayList<ListWidgetCell>();
			reuseMap.put(cell.identifier, list);
		}
		list.add(cell);
	}
	
	
	public Map<?,?> getMap(Object value,Object key){
		if(value==null)return null;
		if(value instanceof LuaFunction){
			value=((LuaFunction)value).executeWithReturnValue(mTableWidget, key);
		}
		if(value instanceof Map){
			return (Map<?,?>)value;
		}
		return null;
	}

	public Map<?,?> getMap(Object value,String key){
		if(value==null)return null;
		if(value instanceof LuaFunction){
			value=((LuaFunction)value).executeWithReturnValue(mTableWidget, key);
		}
		if(value instanceof Map){
			return (Map<?,?>)value;
		}
		return null;
	}
	
	@Override
	public int getCount() {
		// The float count is truncated: 12.7 gives 12 rows.
		return (int)mTableWidget.getFloatValue(model.get__row_count());
	}

	@Override
	public Object getItem(int position) {
		// A Map in the left data serves every position as is; a Lua function is called with the
		// boxed position.
		Object dp=model.get__left_data();
		if(dp!=null){
			return getMap(dp, position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int postion,View convertView,ViewGroup parent) {
		float cellWidth=mTableWidget.getFloatValue(model.get__left_width());

		FrameLayout cellbuild=null;
		
		// ListView hands back scrapped rows as convertView; only FrameLayouts are reused.
		if(convertView==null || !(convertView instanceof FrameLayout)){
			cellbuild=new EOSLayout(RuntimeContext.getContext());
		}else{
			cellbuild=(FrameLayout)convertView;
		}
		ListWidgetCell cell=(ListWidgetCell)cellbuild.getTag();
		// Say row 5 with identifier "A" scrolls off and its view comes back for row 20, also "A".
		// The old cell enters the "A" pool here and is popped again below, so no new widget is
		// built.
		if(cell!=null){
			returnReuseCell(cell);
		}
		
		Map<?, ?> map=(Map<?, ?>) getItem(postion);
		if(map==null){
			// The empty FrameLayout has no tag, so if it comes back as convertView nothing is
			// pooled.
			return new FrameLayout(RuntimeContext.getRootActivity());
		}

		Object o=map.get("identifier");
		String identifier=null;
		if(o!=null && (o instanceof String)){
			identifier=(String)o;
		}

			// Height is looked up per row, unlike the width.
			int cell_height=(int)mTableWidget.getFloatValue(model.get__cell_height(),postion);
			cell=getReuseCell(identifier);
			UIModel cellLayout=null;

			if(cell==null && model.get__layout()!=null && identifier!=null){
				Map<?,?> layout= getMap(model.get__layout(), identifier);
				if(layout!=null){
					cellLayout=WidgetFactory.createModel(ModelDataFactory.parse((Map)layout));
				}
			}
			if(cell==null ){
				if(cellLayout!=null){
					cell=createReuseCell(identifier, cellLayout);
				}
			}

		
		// Clears both the previous cell and the previous inner view before re-adding.
		cellbuild.removeAllViews();
		cellbuild.setTag(cell);
		if(cell!=null){
			if(cell.getParent()!=null){
				((ViewGroup)cell.getParent()).removeView(cell);
			}
			cellbuild.addView(cell);
			AbstractUIWidget gluiLabel=cell.getWidget();
			
			if(gluiLabel!=null){
				gluiLabel.suspendLayout();
				gluiLabel.setDataProvider(map);
				gluiLabel.setCurrentRect(gluiLabel.measureRect(new ESize(cellWidth,cell_height)));

				gluiLabel.resumeLayout();
				gluiLabel.reloadRect();
				// The widget's inner view becomes a second child of cellbuild, after the cell.
				if(gluiLabel.innerView().getParent()!=null){
					((ViewGroup)gluiLabel.innerView().getParent()).removeView(gluiLabel.innerView());
				}
				cellbuild.addView(gluiLabel.innerView());

				
			}else{
				System.err.println("widget is null");
			}

		}else{
			// Reached when no pooled cell exists and the row has no identifier, there is no
			// general layout, or the layout lookup gives no Map; the row stays an empty cellbuild.
			Log.e(TAG, "cell null.");
		}
		return cellbuild;
	}
}
