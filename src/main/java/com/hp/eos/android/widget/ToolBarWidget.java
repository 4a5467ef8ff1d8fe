/*
 * Builds a horizontal toolbar from the model's subitems, turning each item through allocItem into
 * an image or text button, a weighted filler or a fixed-width spacer. onCreateView fills the bar
 * once. addChild, update_index, removeChildAt and removeAllChildren change it later through
 * ToolBarWidgetDelegate. Each time a frame is applied, applyViewFrame resizes every StateButton
 * child to the frame height. reloadBackground keeps the decoded background bitmap so that
 * onDestroy can detach and recycle it.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.ToolBarModel.ToolBarItemModel;
import com.hp.eos.android.model.data.MapModelData;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.TextViewUtils;
import com.hp.eos.android.view.StateButton;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ToolBarWidget extends AbstractUIWidget<ToolBarModel> implements ToolBarWidgetDelegate {
	/**
	 * Button tied to one item model. A click runs the item's onclick script through
	 * OSUtils.executeDirect in the widget's pageSandbox. The first two drawables passed to
	 * setBackgroundDrawable are the plain image, and the third lays a translucent dark
	 * ColorDrawable (alpha 100 of 255) over the same image.
	 */
	class ToolBarItemButton extends StateButton {
		private ToolBarItemModel toolBarItemM;

		private ToolBarItemButton(Context context, ToolBarItemModel toolBarItemM, Bitmap image) {
			super(context);
			this.setTextColor(Color.WHITE);
			this.toolBarItemM = toolBarItemM;
			// A null image means a text button, which falls back to the packaged toolbar_button
			// drawable.
			if (image != null) {
				BitmapDrawable bd = new BitmapDrawable(image);
				BitmapDrawable drawable = bd;
				setBackgroundDrawable(drawable, drawable, new LayerDrawable(new Drawable[] {
						bd,
						new ColorDrawable(Color.argb(100, 5, 5, 5)) }));
			} else {
				Drawable d = CAPManager.getResources().getDrawable(R.drawable.toolbar_button);
				setBackgroundDrawable(d, d, new LayerDrawable(new Drawable[] {
						d,
						new ColorDrawable(Color.argb(100, 5, 5, 5)) }));
			}

			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					OSUtils.executeDirect(toolBarItemM.getOnclick(), pageSandbox);
					getWidth();
				}
			});

		}
	}

	public ToolBarWidget(ToolBarModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	private LinearLayout toolBar;
	private Bitmap backgroundImage;

	@Override
	public View innerView() {
		return toolBar;
	}

	@Override
	protected void onCreateView(Context context) {
		toolBar = new LinearLayout(context);
		toolBar.setPadding(0, 0, 0, 0);
		toolBar.setOrientation(LinearLayout.HORIZONTAL);
		toolBar.setGravity(Gravity.CENTER_VERTICAL);

		List<ToolBarItemModel> subitems = model.getSubitems();

		// Items for which allocItem returns null are skipped, so a child view's index can differ
		// from its index in the subitems list.
		for (int i = 0; i < model.getSubitems().size(); i++) {
			ToolBarItemModel itemModel = subitems.get(i);
			View item = allocItem(itemModel);
			if (item != null) {
				toolBar.addView(item);
			}
		}
	}

	@Override
	public void addChild(Object obj) {
		// Only Map children are handled and other objects are ignored. The map is converted into a
		// fresh item model, and only the view is added; the model's subitems list is left
		// unchanged here.
		if (obj instanceof Map) {
			ModelData modeldata = new MapModelData((Map<String, Object>) obj);
			ToolBarItemModel tobj = new ToolBarItemModel();
			ToolBarModel.updateItemModel(tobj, modeldata);
			View iv = allocItem(tobj);
			// allocItem can return null here; such an item is not added.
			if (iv != null) {
				toolBar.addView(iv);
			}
			super.reloadRect();
		}
	}

	@Override
	public void removeAllChildren() {
		// Clears the model list as well as the views, so later update_index calls count from an
		// empty bar.
		model.getSubitems().clear();
		toolBar.removeAllViews();
	}

	@Override
	public void removeChildAt(int index) {
		// Out-of-range indexes return silently. The model's subitems list is not touched.
		if (index < 0 || index >= toolBar.getChildCount()) {
			return;
		}
		toolBar.removeViewAt(index);
	}

	@Override
	protected void applyViewFrame(View view, ERect frame) {
		super.applyViewFrame(view, frame);

		// The cast holds for children that are given LinearLayout.LayoutParams, which are margin
		// params. Only StateButton children are resized, so spacers keep their own params.
		for (int i = 0; i < toolBar.getChildCount(); i++) {
			ViewGroup.MarginLayoutParams tii = (ViewGroup.MarginLayoutParams) toolBar.getChildAt(i).getLayoutParams();

			if (toolBar.getChildAt(i) instanceof StateButton) {
				StateButton button = (StateButton) toolBar.getChildAt(i);

				tii.leftMargin = OSUtils.dip2pix(3);
				tii.topMargin = OSUtils.dip2pix(3);
				tii.rightMargin = OSUtils.dip2pix(3);
				tii.bottomMargin = OSUtils.dip2pix(3);

				// An icon-only button is scaled to 80% of the frame height and keeps its aspect
				// ratio. For example, a frame of 50 and a 20x30 image give ratio 2.5, height 40
				// and width 30*2.5*0.8 = 60. A second call gives ratio 1.25 and width 60 again, so
				// repeated frames do not keep growing the button.
				if (button.getText().toString().trim().equals("")) {
					float ratio = frame.height / tii.height;
					tii.height = (int) (frame.height * 0.8);
					tii.width = (int) (tii.width * ratio * 0.8);
				} else {
					// A text button gets 80% of the frame height and 1.5 times the measured text
					// length, and it is never narrower than it is tall. For example, a frame of 50
					// gives height 40, and a text length of 20 gives width 30, which is raised to
					// 40.
					float wradio = 1.5f;
					float w = TextViewUtils.getTextViewLength(button, button.getText().toString());
					TextViewUtils.getTextViewHeight(button, button.getText().toString());
					tii.height = (int) (frame.height * 0.8);
					tii.width = (int) (w * wradio);
					if (tii.width < tii.height) {
						tii.width = tii.height;
					}
				}
			}
		}
	}

	@Override
	protected void reloadBackground(View view) {
		// The bitmap is held in a field so that onDestroy can recycle it.
		backgroundImage = BitmapFactory.decodeResource(toolBar.getResources(), R.drawable.toolbar_bg);
		toolBar.setBackgroundDrawable(new BitmapDrawable(backgroundImage));
	}

	@Override
	public void release() {

	}

	/**
	 * Returns null for a missing type, for an image button whose bitmap fails to load, and for any
	 * type not listed. A text button wraps its content. An image button is sized to the bitmap's
	 * pixel size. A SpaceFill view takes weight 1, so it absorbs the leftover width. A SpaceFix
	 * view uses the item's width value truncated to int.
	 */
	public View allocItem(ToolBarItemModel item) {
		if (item.getType() == null) {
			return null;
		}
		View itemView = null;
		switch (item.getType()) {
		case ToolBarItemMTypeButton:
			if (!item.isDone()) {
				item.isBorder();
			}

			String imgPath = item.getImage();
			if (StringUtils.isEmpty(imgPath)) {
				itemView = createDefaultItemButton(item);
			} else {
				Bitmap image = pageSandbox.getAppSandbox().loadImage(imgPath);
				if (image != null) {
					itemView = new ToolBarItemButton(toolBar.getContext(), item, image);
					itemView.setLayoutParams(new LayoutParams(image.getWidth(), image.getHeight()));
				}
			}
			break;

		case ToolBarItemMTypeSpaceFill: {
			LinearLayout iv = new LinearLayout(toolBar.getContext());
			itemView = iv;
			LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;
			iv.setLayoutParams(layoutParams);
			break;
		}

		case ToolBarItemMTypeSpaceFix: {
			LinearLayout iv = new LinearLayout(toolBar.getContext());
			itemView = iv;
			iv.setLayoutParams(new LayoutParams((int) item.getWidth().value, LayoutParams.MATCH_PARENT));
			break;
		}
		default:

		}
		return itemView;
	}

	/**
	 * An index at or beyond the child count appends both the model and the view. For example, with
	 * 3 children, index 5 lands at position 3. Otherwise the view at the index is replaced. The
	 * model entry is set when the index is in range and appended when it is not. The frame is
	 * reapplied when one is known, so a new button is sized at once.
	 */
	public void updateItemMap(ModelData modelData, int index) {
		ToolBarItemModel tobj = new ToolBarItemModel();
		ToolBarModel.updateItemModel(tobj, modelData);
		View iv = allocItem(tobj);
		if (iv == null) {
			return;
		}

		if (toolBar.getChildCount() <= index) {
			model.getSubitems().add(tobj);
			toolBar.addView(iv);
		} else {
			if (index < model.getSubitems().size()) {
				model.getSubitems().set(index, tobj);
			} else {
				model.getSubitems().add(tobj);
			}
			toolBar.removeViewAt(index);
			toolBar.addView(iv, index);
		}
		if (currentRect != null) {
			applyViewFrame(toolBar, currentRect);
		}

	}
	
	@Override
	public void update_index(String modelDataString, int index) {
		// Parses the script's string into ModelData before reusing updateItemMap.
		ModelData modelData = ModelDataFactory.parse(modelDataString);
		updateItemMap(modelData, index);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		toolBar.removeAllViews();

		// The background is detached before the bitmap is recycled, so the view never draws a
		// recycled bitmap.
		toolBar.setBackgroundDrawable(null);
		if (backgroundImage != null && !backgroundImage.isRecycled()) {
			backgroundImage.recycle();

		}
	}

	private ToolBarItemButton createDefaultItemButton(ToolBarItemModel item) {
		ToolBarItemButton button = new ToolBarItemButton(toolBar.getContext(), item, null);
		button.setText(item.getLabel());
		button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}
}
