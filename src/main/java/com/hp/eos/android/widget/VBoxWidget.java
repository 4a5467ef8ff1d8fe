/*
 * Stacks the visible children top to bottom inside the padded content rect and gives each one its
 * rect. Each layout run has two passes. The first sums fixed and percentage heights and margins so
 * that leftover height can be shared among percentage and unset heights. The second places each
 * child below the previous one. Absolute and default layouts differ in which size fixed-height
 * children measure against and what bottom margins resolve against. With visible overflow, a child
 * that measures taller than its fixed height has its model height raised, and the pass runs once
 * more.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

import java.util.ArrayList;
import java.util.List;

public class VBoxWidget extends ViewWidget<VBoxModel> {
	public VBoxWidget(VBoxModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public ERect measureRect(ESize fitSize) {

		// Absolute layout takes its own path; every other layout type uses the default
		// measurement.
		if (model.getLayout() == ViewModel.LayoutType.LayoutTypeAbsolute) {
			return measureRectAbsoluteChildren(fitSize);
		} else {
			return measureRectDefault(fitSize);
		}
	}

	public ERect measureRectAbsoluteChildren(ESize fitSize) {
		final ERect totalRect = super.measureRect(fitSize);
		float maxWidth = fitSize.width;
		float maxHeight = fitSize.height;

		// Vertical padding resolves against the available height and horizontal padding against
		// the width. The resulting contentRect is stored in the inherited field, which the
		// Runnable reads and may enlarge.
		final float paddingTop = this.model.paddingTop.getValue(maxHeight, 0);
		float paddingRight = this.model.paddingRight.getValue(maxWidth, 0);
		final float paddingBottom = this.model.paddingBottom.getValue(maxHeight, 0);
		float paddingLeft = this.model.paddingLeft.getValue(maxWidth, 0);
		contentRect = new ERect(paddingLeft, paddingTop, totalRect.width - paddingLeft - paddingRight, totalRect.height - paddingTop - paddingBottom);

		// Single-element arrays let the anonymous Runnable report results, because captured locals
		// must be final.
		final boolean needMeasureAgain[] = new boolean[] { false };
		final float lastYArray[] = new float[] { 0 };

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				List<AbstractUIWidget> arr = new ArrayList<AbstractUIWidget>();
				// The loop works on a copy of subitems rather than on the live list.
				arr.addAll(subitems);

				float heightTotal = 0;
				float heightTotalPercentage = 0;
				// 先计算是否有高度超出

				for (final AbstractUIWidget widget : arr) {
					if (widget.model.isHidden()) {
						continue;
					}
					PNum height = widget.model.height;

					PNum marginTopPNum = widget.model.marginTop;
					// An auto margin is written back to the model as zero, so the change persists
					// past this measurement.
					if (marginTopPNum.isNotNull() && marginTopPNum.isAuto()) { // auto
						widget.model.marginTop = PNum.ZERO;
						marginTopPNum = PNum.ZERO;
					}
					if (marginTopPNum.isNotNull()) {
						if (marginTopPNum.isFixedValue()) {
							heightTotal += marginTopPNum.value;
						} else if (marginTopPNum.isPercentage()) {
							heightTotalPercentage += marginTopPNum.value;
						}
					}

					PNum marginBottomPNum = widget.model.marginBottom;
					if (marginBottomPNum.isNotNull() && marginBottomPNum.isAuto()) { // auto
						widget.model.marginBottom = PNum.ZERO;
						marginBottomPNum = PNum.ZERO;
					}
					if (marginBottomPNum.isNotNull()) {
						if (marginBottomPNum.isFixedValue()) {
							heightTotal += marginBottomPNum.value;
						} else if (marginBottomPNum.isPercentage()) {
							heightTotalPercentage += marginBottomPNum.value;
						}
					}

					// An unset height counts as a full 100% share. For example, with content
					// height 400 and children of fixed 100, 50% and unset, heightTotal is 100, the
					// percentage total is 150, and the shared height is 300*100/150 = 200, against
					// which each percentage child is measured.
					if (height.isNotNull()) {
						if (height.isPercentage()) {
							heightTotalPercentage += height.value;
						} else {
							heightTotal += height.value;
						}
					} else {
						heightTotalPercentage += 100f;
					}
				}

				// When fixed heights and margins exceed the content height, the content rect and
				// the total rect grow to hold them, and no height is left for percentage children.
				if (heightTotal > contentRect.height) {
					totalRect.height = paddingTop + heightTotal + paddingBottom;
					contentRect.height = heightTotal;
				}

				float fitheight = contentRect.height - heightTotal;
				if (fitheight < 0) {
					fitheight = 0;
				}
				ESize percentageContentSize;
				// With no percentage shares the shared height is zero, which avoids dividing by
				// zero.
				if (heightTotalPercentage > 0) {
					percentageContentSize = new ESize(contentRect.width, fitheight * 100 / heightTotalPercentage);
				} else {
					percentageContentSize = new ESize(contentRect.width, 0);
				}

				float y = 0;
				List<AbstractUIWidget> arr2 = new ArrayList<AbstractUIWidget>();
				arr2.addAll(subitems);
				for (final AbstractUIWidget widget : arr2) {
					if (widget.model.isHidden()) {
						continue;
					}

					ERect rect = new ERect();

					PNum height = widget.model.height;
					rect.x = contentRect.x;
					rect.y = contentRect.y + y;
					rect.width = contentRect.width;

					ERect ermeasure;
					// Children with a fixed height measure against the full content size;
					// percentage and unset heights measure against the shared percentage size.
					if (height.isNotNull() && !height.isPercentage()) {
						// Children with a fixed height measure against the full content size;
						// percentage and unset heights measure against the shared percentage size.
						ermeasure = widget.measureRect(contentRect.getSize(), true);
					} else {
						ermeasure = widget.measureRect(percentageContentSize, true);
					}

					rect.width = ermeasure.width;
					rect.height = ermeasure.height;

					// The measured origin is treated as an offset, such as a top margin, from the
					// stacking position. The cursor then advances past that offset, the child's
					// height and its bottom margin resolved against the content height.
					rect.offset(ermeasure.x, ermeasure.y);

					y += ermeasure.y + ermeasure.height + widget.getModel().marginBottom.getValue(contentRect.height, 0);

					// With visible overflow, a fixed-height child that measured taller has its
					// model height raised, and a second run is requested.
					if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible) {
						if (widget instanceof ViewWidget) {
							if (height.isNotNull() && height.isNotPercentage()) {
								if (height.value < ermeasure.height) {
									widget.model.height = PNum.pnumWith(ermeasure.height, false);
									needMeasureAgain[0] = true;
								}
							}
						}
					}

					widget.setCurrentRect(rect);

					// This ends as paddingTop plus the stacked height plus paddingBottom, which is
					// the total height the visible children need. It stays 0 when no child is
					// visible.
					lastYArray[0] = contentRect.y + y + paddingBottom;
				}
			}
		};

		runnable.run();

		// A container shorter than its content grows to fit. When its own height is fixed and
		// below the measured total, it is set to the content's height instead. For example, a
		// declared 200, a total of 300 and content of 250 give 250.
		if (totalRect.height < lastYArray[0]) {
			totalRect.height = lastYArray[0];// 超出范围
		} else {
			if (!this.model.height.percentage && this.model.height.value < totalRect.height) {
				if (totalRect.height != lastYArray[0]) {
					totalRect.height = lastYArray[0];
				}
			}
		}

		// The rerun repositions the children with their raised heights, but the total rect's
		// height is not adjusted again afterwards.
		if (needMeasureAgain[0]) {
			runnable.run();
		}

		return totalRect;
	}

	/**
	 * Same two-pass stacking as the absolute variant, except that every child measures against the
	 * shared percentage size.
	 */
	public ERect measureRectDefault(ESize fitSize) {
		final ERect totalRect = super.measureRect(fitSize);

		float maxWidth = fitSize.width;
		float maxHeight = fitSize.height;

		final float paddingTop = this.model.paddingTop.getValue(maxHeight, 0);
		float paddingRight = this.model.paddingRight.getValue(maxWidth, 0);
		final float paddingBottom = this.model.paddingBottom.getValue(maxHeight, 0);
		float paddingLeft = this.model.paddingLeft.getValue(maxWidth, 0);
		contentRect = new ERect(paddingLeft, paddingTop, totalRect.width - paddingLeft - paddingRight, totalRect.height - paddingTop - paddingBottom);

		final boolean needMeasureAgain[] = new boolean[] { false };
		final float lastYArray[] = new float[] { 0 };

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				List<AbstractUIWidget> arr = new ArrayList<AbstractUIWidget>();
				arr.addAll(subitems);

				float heightTotal = 0;
				float heightTotalPercentage = 0;
				// 先计算是否有高度超出

				for (final AbstractUIWidget widget : arr) {
					if (widget.model.isHidden()) {
						continue;
					}
					PNum height = widget.model.height;

					PNum marginTopPNum = widget.model.marginTop;
					if (marginTopPNum.isNotNull() && marginTopPNum.isAuto()) { // auto
						widget.model.marginTop = PNum.ZERO;
						marginTopPNum = PNum.ZERO;
					}
					if (marginTopPNum.isNotNull()) {
						if (marginTopPNum.isFixedValue()) {
							heightTotal += marginTopPNum.value;
						} else if (marginTopPNum.isPercentage()) {
							heightTotalPercentage += marginTopPNum.value;
						}
					}

					PNum marginBottomPNum = widget.model.marginBottom;
					if (marginBottomPNum.isNotNull() && marginBottomPNum.isAuto()) { // auto
						widget.model.marginBottom = PNum.ZERO;
						marginBottomPNum = PNum.ZERO;
					}
					if (marginBottomPNum.isNotNull()) {
						if (marginBottomPNum.isFixedValue()) {
							heightTotal += marginBottomPNum.value;
						} else if (marginBottomPNum.isPercentage()) {
							heightTotalPercentage += marginBottomPNum.value;
						}
					}

					if (height.isNotNull()) {
						if (height.isPercentage()) {
							heightTotalPercentage += height.value;
						} else {
							heightTotal += height.value;
						}
					} else {
						heightTotalPercentage += 100f;
					}
				}

				if (heightTotal > contentRect.height) {
					totalRect.height = paddingTop + heightTotal + paddingBottom;
					contentRect.height = heightTotal;
				}

				float fitheight = contentRect.height - heightTotal;
				if (fitheight < 0) {
					fitheight = 0;
				}
				ESize percentageContentSize;
				if (heightTotalPercentage > 0) {
					percentageContentSize = new ESize(contentRect.width, fitheight * 100 / heightTotalPercentage);
				} else {
					percentageContentSize = new ESize(contentRect.width, 0);
				}

				float y = 0;
				List<AbstractUIWidget> arr2 = new ArrayList<AbstractUIWidget>();
				arr2.addAll(subitems);
				for (final AbstractUIWidget widget : arr2) {
					if (widget.model.isHidden()) {
						continue;
					}

					ERect rect = new ERect();

					PNum height = widget.model.height;
					rect.x = contentRect.x;
					rect.y = contentRect.y + y;
					rect.width = contentRect.width;

					// Every child, fixed or not, is measured with the one-argument measureRect
					// against the shared percentage size.
					ERect ermeasure = widget.measureRect(percentageContentSize);
					rect.width = ermeasure.width;
					rect.height = ermeasure.height;

					rect.offset(ermeasure.x, ermeasure.y);

					// Here the bottom margin resolves against the shared percentage height, not
					// the full content height.
					y += ermeasure.y + ermeasure.height + widget.getModel().marginBottom.getValue(percentageContentSize.height, 0);

					if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible) {
						if (widget instanceof ViewWidget) {
							if (height.isNotNull() && height.isNotPercentage()) {
								if (height.value < ermeasure.height) {
									widget.model.height = PNum.pnumWith(ermeasure.height, false);
									needMeasureAgain[0] = true;
								}
							}
						}
					}

					widget.setCurrentRect(rect);

					lastYArray[0] = contentRect.y + y + paddingBottom;
				}
			}
		};

		runnable.run();

		if (totalRect.height < lastYArray[0]) {
			totalRect.height = lastYArray[0];// 超出范围
		} else {
			if (!this.model.height.percentage && this.model.height.value < totalRect.height) {
				if (totalRect.height != lastYArray[0]) {
					totalRect.height = lastYArray[0];
				}
			}
		}

		if (needMeasureAgain[0]) {
			runnable.run();
		}

		return totalRect;
	}

}
