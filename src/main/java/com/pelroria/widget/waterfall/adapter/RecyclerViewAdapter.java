/*
 * Feeds a RecyclerView from a WaterFallWidget's model, taking rows, heights and cell templates
 * either from lists passed to setData or from script callbacks held in the model. getItemViewType
 * builds a key from each row's "identifier" and height and stores it in identifiers.
 * onCreateViewHolder reads that key back to pick the template and build a ListWidgetCell, so it
 * depends on getItemViewType having run first for that type. onBindViewHolder then fills the cell
 * with the row's data and sizes it to one column's width and the row height. setData and
 * reloadData change count and notify only the rows added or removed at the tail.
 */
package com.pelroria.widget.waterfall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelroria.widget.waterfall.WaterFallWidget;
import com.pelroria.widget.waterfall.model.WaterFallModel;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ListWidgetCell;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.SampleViewHolder> {
    private WaterFallModel mWaterFallModel;
    private WaterFallWidget mWaterFallWidget;
    /**
     * Rows reported to the RecyclerView; set from __row_count at construction, then replaced by
     * setData, reloadData or setCount.
     */
    private int count;
    private Context mContext;
    /**
     * Maps each view type back to the key it was hashed from; filled by getItemViewType, read by
     * onCreateViewHolder, and never cleared.
     */
    private Map<Integer,String> identifiers = new HashMap<>();
    /**
     * Rows given by setData; indexes past its end fall back to the model's __row_data callback.
     */
    List<Map> items = new ArrayList<>();

    /**
     * Raw height values, from setData or cached from a __cell_heights list on first lookup.
     */
    List heights;

    private ScreenScale scale;

    public void setCount(int count) {
        this.count = count;
    }

    public RecyclerViewAdapter(Context context, WaterFallWidget widget) {
        mWaterFallModel = widget.getModel();
        mWaterFallWidget = widget;
        // The starting row count comes from the model, not from items, which is empty until
        // setData runs.
        count = widget.getInteger(mWaterFallModel.__row_count, null, null);
        this.mContext = context;
        this.scale = widget.getPageSandbox().getAppSandbox().scale;
    }

    @Override
    public int getItemViewType(int position) {
        Map map = getCellData(position);
        if (map != null) {
            // view type encodes the cell template and its height
            String cellIdentifier = map.get("identifier").toString() + "_" + new Float(getCellHeight(position)).intValue();
            int viewType = cellIdentifier.hashCode();
            identifiers.put(viewType, cellIdentifier);
            return viewType;
        }
        return super.getItemViewType(position);
    }


    /**
     * Looks in the cached heights list first, then in the model's __cell_heights, which is either
     * a LuaFunction called with the widget and index or a list cached into heights. Each value is
     * parsed from its string through Float and truncated, so 120.9 becomes 120. Returns 0 when no
     * source covers the index or the widget is destroyed.
     */
    public int getCellHeight(int index) {
        if (heights != null && heights.size() > index) {
            Object temp = heights.get(index);
            return new Float(temp.toString()).intValue();
        } else {
            if (mWaterFallModel.__cell_heights != null && mWaterFallModel.__cell_heights instanceof LuaFunction) {
                // The script callback is not called once the widget is destroyed; the method then
                // falls through to 0.
                if (!mWaterFallWidget.isDestory()) {
                    LuaFunction function = (LuaFunction) mWaterFallModel.__cell_heights;
                    Object temp = function.executeWithReturnValue(mWaterFallWidget, index);
                    return new Float(temp.toString()).intValue();
                }
            } else if (mWaterFallModel.__cell_heights instanceof List) {
                // Caching the list sends later lookups through the first branch without re-reading
                // the model.
                heights = (List) mWaterFallModel.__cell_heights;
                if (heights.size() > index) {
                    Object temp = heights.get(index);
                    return new Float(temp.toString()).intValue();
                }
            }
        }
        return 0;
    }

    /**
     * Returns the setData row when the index is in range, otherwise asks the widget to resolve
     * __row_data with 0 and the index; returns null when __row_data is not a LuaFunction or the
     * widget is destroyed.
     */
    public Map getCellData(int index) {
        if (items != null && items.size() > index) {
            return items.get(index);
        } else {
            if (mWaterFallModel.__row_data != null && mWaterFallModel.__row_data instanceof LuaFunction) {
                if (!mWaterFallWidget.isDestory()) {
                    Map map = mWaterFallWidget.getMap(mWaterFallModel.__row_data, 0, index);
                    return map;
                }
            }
        }
        return null;
    }

    public class SampleViewHolder extends RecyclerView.ViewHolder {
        AbstractUIWidget widget;

        public SampleViewHolder(View view, AbstractUIWidget widget) {
            super(view);
            this.widget = widget;
        }

        /**
         * Layout is suspended while the data provider and rect are set, then resumed and the rect
         * reloaded. Width is the widget's current width split evenly by column_count, so 720 over
         * 2 columns gives 360, and height comes from getCellHeight.
         */
        public void fillData(int position) {
            if(this.widget != null){
                widget.suspendLayout();
                widget.setDataProvider(getCellData(position));
                ERect eRect = widget.measureRect(new ESize(mWaterFallWidget.currentRect.width / mWaterFallWidget.column_count, getCellHeight(position)));
                widget.setCurrentRect(eRect);
                widget.resumeLayout();
                widget.reloadRect();
                // The row's own layout height is set in scaled screen units so the RecyclerView
                // item matches the cell's height.
                itemView.getLayoutParams().height = scale.getActualLength(getCellHeight(position));
            }else{
                System.err.println("widget is null");
            }
        }
    }

    @Override
    public SampleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Takes the text before the last underscore, which separates the template id from the
        // height.
        String cellIdentifier = identifiers.get(viewType);
        String templateId = cellIdentifier.substring(0, cellIdentifier.lastIndexOf("_"));
        UIModel uiModel = null;
        // The template map is looked up in __row_layout by template id; without one uiModel stays
        // null and createCell still runs with it.
        if (mWaterFallModel.__row_layout != null && templateId != null) {
            Map map = mWaterFallWidget.getMap(mWaterFallModel.__row_layout, templateId, null);
            if (map != null) {
                uiModel = WidgetFactory.createModel(ModelDataFactory.parse(map));
            }
        }
        ListWidgetCell wcell = createCell(templateId, uiModel);
        SampleViewHolder sampleViewHolder = new SampleViewHolder(wcell, wcell.getWidget());
        return sampleViewHolder;
    }

    @Override
    public void onBindViewHolder(SampleViewHolder sampleViewHolder, int i) {
        sampleViewHolder.fillData(i);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    /**
     * Replaces items, and replaces heights only when a list is given. Growth notifies an insert of
     * the new tail, otherwise a removal of the dropped tail: 10 to 14 rows gives inserted(10, 4),
     * 14 to 10 gives removed(10, 4), equal sizes give removed(n, 0). Rows kept in place are not
     * notified as changed. Null data empties items and removes every previous row, but leaves
     * heights as it was.
     */
    public void setData(List<Map> data, List height) {
        int lastCount = 0;
        if (items != null) {
            lastCount = items.size();
        }
        if (data == null) {
            items = new ArrayList<>();
            count = 0;
            notifyItemRangeRemoved(0, lastCount);
        } else {
            items = data;
            if (height != null) {
                heights = height;
            }
            count = data.size();
            if (items.size() - lastCount > 0) {
                notifyItemRangeInserted(lastCount, items.size() - lastCount);
            } else {
                notifyItemRangeRemoved(data.size(), lastCount - items.size());
            }
        }
    }


    /**
     * Re-reads __row_count and notifies only the difference at the tail: count 8 to 12 gives
     * offset 4 and inserted(8, 4), count 8 to 5 gives removed(5, 3). Existing rows are not
     * rebound.
     */
    public void reloadData() {
        int newCount = mWaterFallWidget.getInteger(mWaterFallModel.__row_count, null, null);

        if (newCount == count) {
            return;
        }

        int offset = newCount - count;
        count = newCount;

        if (offset > 0) {
            notifyItemRangeInserted(count - offset, offset);
        } else {
            notifyItemRangeRemoved(count, Math.abs(offset));
        }
    }

    /**
     * Builds the cell view, tags it with the template id, creates its widget from uiModel within
     * the page sandbox, creates that widget's view and attaches it to the cell.
     */
    private ListWidgetCell createCell(String identifier, UIModel uiModel) {
        ListWidgetCell wcell = new ListWidgetCell(mContext);
        wcell.setWillNotDraw(true);
        wcell.setAlwaysDrawnWithCacheEnabled(true);
        wcell.setClipChildren(true);
        wcell.identifier = identifier;

        AbstractUIWidget wcellWidget = WidgetFactory.createWidget(uiModel, wcell, mWaterFallWidget.getPageSandbox());
        wcellWidget.createView();
        wcell.setWidget(wcellWidget);
        return wcell;
    }
}
