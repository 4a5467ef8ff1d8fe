/*
 * Holds the widget's settings merged from ModelData. Each field is overwritten only when its key
 * is present, so absent keys keep earlier values.
 */
package com.pelroria.widget.moveup.model;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;

public class MoveUpModel extends ViewModel{

	public Object keepHeader;
   public Object header;
   /**
    * Unscaled lengths; the widget scales them. They stay null until their keys are merged.
    */
   public Float headerHeight;
   public Float headerKeep;
   public Object onchange;
   public Object onWillChange;
   public Object swipe;

   @Override
   public void mergeFromModelData(ModelData modeData) {
      super.mergeFromModelData(modeData);
      if (modeData.has("header"))
         this.header = (Object) modeData.getObject("header");
      if (modeData.has("headerHeight"))
         this.headerHeight = (Float) modeData.getFloat("headerHeight");
      if (modeData.has("headerKeep"))
         this.headerKeep = (Float) modeData.getFloat("headerKeep");
      
      if (modeData.has("onchange"))
         this.onchange = (Object) modeData.getObject("onchange");
      // This callback is read from the key "willchange".
      if (modeData.has("willchange"))
         this.onWillChange = (Object) modeData.getObject("willchange");
      if(modeData.has("swipe"))
          this.swipe = (Object) modeData.getObject("swipe");
      if(modeData.has("keepHeader"))
          this.keepHeader = (Object) modeData.getObject("keepHeader");
   }

}
