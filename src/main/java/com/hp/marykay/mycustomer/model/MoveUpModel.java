/*
 * Deprecated view model with the same header, scroll and swipe fields as MoveUpHeaderModel plus
 * keepHeader; each field is replaced only when its key appears in the merged data.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;

@Deprecated
public class MoveUpModel extends ViewModel {

	private static final long serialVersionUID = 1L;

	public Object header;
    
    public Float headerHeight;
    
    public Float headerKeep;
    
    /**
     * Untyped, unlike the Float headerKeep, and read from its own "keepHeader" key.
     */
    public Object keepHeader;
    
    /**
     * 滚动改变
     */
    public Object onchange;
    
    /**
     * 滚动改变之前
     */
    public Object onWillChange;
    
    /**
     * 手指滑动事件
     */
    public Object swipe;
    
	
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);

        if (data.has("header"))
            this.header = data.getObject("header");
        
        if (data.has("headerHeight"))
            this.headerHeight = data.getFloat("headerHeight");
        
        if (data.has("headerKeep"))
            this.headerKeep = data.getFloat("headerKeep");
        
        if (data.has("onchange"))
            this.onchange = data.getObject("onchange");
        
        if (data.has("willchange"))
            this.onWillChange = data.getObject("willchange");
        
        if (data.has("swipe"))
            this.swipe = data.getObject("swipe");
        
        if (data.has("keepHeader"))
            this.keepHeader = data.getObject("keepHeader");
    }

}
