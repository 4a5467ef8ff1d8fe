/*
 * Builds a table's header row: reload clears the LinearLayout and adds one cell per column, each
 * read from the model's top data by position. A row's "identifier" picks a layout from the general
 * layout. Each cell is sized to its column's cell width and the shared top height, and the
 * widget's inner view is added beside the cell. Cells are pooled per identifier.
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

public class InitRightTitle {

	
	/**
	 * Field initializers, including reuseMap declared at the bottom, run before this body, and the
	 * fields are assigned before reload reads them.
	 */
	public InitRightTitle(LinearLayout content,final TableWidget mTableWidget){
		this.content=content;
		this.model=mTableWidget.getModel();
		this.mTableWidget=mTableWidget;
		reload();
	}
	/**
	 * Takes the last cell returned for this identifier, or null when none is idle.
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
	
    /**
     * The float bound is re-read each pass: a column count of 3.0 gives positions 0 to 2, and 2.5
     * also gives 0, 1 and 2. Each getView gets a null convertView, so no cell goes back to the
     * pool and every reload builds new cells.
     */
    public void reload(){
    	content.removeAllViews();
        for(int i=0;i<mTableWidget.getFloatValue(model.get__column_count());i++){
        	content.addView(getView(i, null));
        }

    }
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
		return cell;
	}
		
	/**
	 * A Map is returned as is; a LuaFunction's result is used if it is a Map; anything else gives
	 * null. The int position reaches this overload boxed as Integer.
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
		// Width varies by column: the cell width value is read with the position.
		float cellWidth=mTableWidget.getFloatValue(model.get__cell_width(),postion);
		View view=convertView;
		
		FrameLayout cellbuild=null;
		if(convertView==null || !(convertView instanceof FrameLayout)){
			cellbuild=new EOSLayout(RuntimeContext.getContext());
		}else{
			cellbuild=(FrameLayout)convertView;
		}
		ListWidgetCell cell=(ListWidgetCell)cellbuild.getTag();
		if(cell!=null){
			returnReuseCell(cell);
		}
		Map<?, ?> map= (Map<?, ?>) getItem(postion);
		if(map==null){
			return new FrameLayout(RuntimeContext.getRootActivity());
		}
			Object o=map.get("identifier");
			String identifier=null;
			if(o!=null && (o instanceof String)){
				identifier=(String)o;
			}

				// Every column shares the top height.
				int cell_height=(int)mTableWidget.getFloatValue(model.get__top_height());
				cell=getReuseCell(identifier);
				UIModel cellLayout=null;

				// This checks that the general layout exists and builds the cell layout from it,
				// not from the left-top layout.
				if(cell==null && model.get__layout()!=null && identifier!=null){
					Map<?,?> layout= getMap(model.get__layout(), identifier);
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
			if(cell.getParent()!=null){
				((ViewGroup)cell.getParent()).removeView(cell);
			}
			cellbuild.addView(cell);
			AbstractUIWidget gluiLabel=cell.getWidget();
			if(gluiLabel!=null){
				gluiLabel.suspendLayout();
				gluiLabel.setDataProvider(map);
				// Measured from cellWidth by the top height after the data is set, within suspend
				// and resume.
				gluiLabel.setCurrentRect(gluiLabel.measureRect(new ESize(cellWidth,cell_height)));

				gluiLabel.resumeLayout();
				gluiLabel.reloadRect();
				// The inner view is detached from any current parent and added as a second child
				// of cellbuild, after the cell.
				if(gluiLabel.innerView().getParent()!=null){
					((ViewGroup)gluiLabel.innerView().getParent()).removeView(gluiLabel.innerView());
				}
				cellbuild.addView(gluiLabel.innerView());
			}else{
				System.err.println("widget is null");
			}

		}
		view=cellbuild;
		return view;
	}
	
	LinearLayout content;
	private HashMap<String,ArrayList<ListWidgetCell>>reuseMap=new HashMap<String,ArrayList<ListWidgetCell>>();
	public ArrayList<View> idleview=new ArrayList<View>();
	
	TableModel model;
	TableWidget mTableWidget;
}
