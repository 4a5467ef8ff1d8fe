/*
 * Renders the table's single top-left header cell into a LinearLayout, once, in the constructor.
 * Its data comes from the model's top data, either a Map or a Lua function called with the
 * position. The map's "identifier" string picks a layout from the left-top layout, from which a
 * ListWidgetCell and its widget are built. Cells are pooled per identifier and sized to the whole
 * table width and the top height.
 */
package com.hp.marykay.mycustomer.view.table;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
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

public class InitLeftTitle{

	LinearLayout content;
	/**
	 * Idle cells per identifier; a null identifier is a valid HashMap key.
	 */
	private HashMap<String,ArrayList<ListWidgetCell>>reuseMap=new HashMap<String,ArrayList<ListWidgetCell>>();
	private ArrayList<ListWidgetCell>allCells=new ArrayList<ListWidgetCell>();
	TableModel model;
	TableWidget mTableWidget;
	
	public InitLeftTitle(LinearLayout content,final TableWidget mTableWidget){
		this.content=content;
		this.model=mTableWidget.getModel();
		this.mTableWidget=mTableWidget;
		// Only position 0 is rendered, and with a null convertView a new EOSLayout holds it.
		content.addView(getView(0, null));
	}

	
	/**
	 * Pops the most recently returned cell, last in first out, or returns null; an empty list is
	 * stored for an unseen identifier.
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
	
	private ListWidgetCell createReuseCell(final String identifier,final UIModel model){
		ListWidgetCell cell=new ListWidgetCell(RuntimeContext.getContext());
		// The cell skips its own drawing so only its children draw; its widget is created in the
		// table's page sandbox and builds its view before being attached.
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
		return cell;
	}
		
	/**
	 * A Map is returned as is; for a LuaFunction, the result of calling it with the table widget
	 * and key is used if it is a Map; anything else gives null. An int position autoboxes to
	 * Integer and picks this overload, a String key the other one.
	 */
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

	public Object getItem(int position) {
		Object dp=model.get__top_data();
		if(dp!=null){
			return getMap(dp, position);
		}
		return null;
	}
	
	public View getView(int postion,View convertView){
		float f=mTableWidget.getCurrentRect().width;
		FrameLayout cellbuild=null;
		
		if(convertView==null || !(convertView instanceof FrameLayout)){
			cellbuild=new EOSLayout(RuntimeContext.getContext());
		}else{
			cellbuild=(FrameLayout)convertView;
		}

		// The tag holds the cell shown last time; pooling it first lets a row with the same
		// identifier take it straight back.
		ListWidgetCell cell=(ListWidgetCell)cellbuild.getTag();
		if(cell!=null){
			returnReuseCell(cell);
		}
		
		Map<?, ?> map=(Map<?, ?>) getItem(postion);
		if(map==null){
			// Missing data yields a fresh empty FrameLayout instead of cellbuild.
			return new FrameLayout(RuntimeContext.getRootActivity());
		}

		Object o=map.get("identifier");
		String identifier=null;
		if(o!=null && (o instanceof String)){
			identifier=(String)o;
		}

			int cell_height=(int)mTableWidget.getFloatValue(model.get__top_height());
			cell=getReuseCell(identifier);
			UIModel cellLayout=null;

			// A new cell is built only when the pool is empty, a left-top layout exists and the
			// row has an identifier.
			if(cell==null && model.getLeftTopLayout()!=null && identifier!=null){
				Map<?,?> layout= getMap(model.getLeftTopLayout(), identifier);
				if(layout!=null){
					cellLayout=WidgetFactory.createModel(ModelDataFactory.parse((Map)layout));
				}
			}
			if(cell==null){
				if(cellLayout!=null){
					cell=createReuseCell(identifier, cellLayout);
				}
			}

		
		cellbuild.removeAllViews();
		cellbuild.setTag(cell);
		if(cell!=null){
			// A view can have only one parent, so the cell is detached before being added here.
			if(cell.getParent()!=null){
				((ViewGroup)cell.getParent()).removeView(cell);
			}
			cellbuild.addView(cell);
			AbstractUIWidget gluiLabel=cell.getWidget();
			if(gluiLabel!=null){
				gluiLabel.suspendLayout();
				// The data is set before the rect is measured from the available size, inside
				// suspended layout, and reloadRect then applies it.
				gluiLabel.setDataProvider(map);
				gluiLabel.setCurrentRect(gluiLabel.measureRect(new ESize(f,cell_height)));
				gluiLabel.resumeLayout();
				gluiLabel.reloadRect();

			}else{
				System.err.println("widget is null");
			}
		}
		return cellbuild;
	}
}
