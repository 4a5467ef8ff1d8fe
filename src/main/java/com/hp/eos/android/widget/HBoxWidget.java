/*
 * Measures a horizontal box and places its visible children left to right inside the padded
 * content area. measureRect picks one of two passes by layout type; both resolve padding, sum the
 * children's fixed and percentage widths, derive a shared base width, then measure each child,
 * store its frame through setCurrentRect and widen the box to fit. Both passes may change child
 * models: auto horizontal margins become zero, and under visible overflow a fixed width smaller
 * than the measured width is raised, which makes the pass run once more. The contentRect field is
 * written at the start of each pass and read by the child loop.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.HBoxModel;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

public class HBoxWidget extends ViewWidget<HBoxModel> {

    public HBoxWidget(HBoxModel hboxModel, PageSandbox pageSandbox) {
        super(hboxModel, pageSandbox);
    }

    @Override
    public ERect measureRect(ESize size) {
        // The absolute layout type still lays children out in a row; it differs from the default
        // pass only in how children are measured and in the base used for right margins.
        if (model.getLayout() == ViewModel.LayoutType.LayoutTypeAbsolute) {
            return this.measureRectAbsoluteChildren(size);
        } else {
            return this.measureRectDefault(size);
        }
    }

    public ERect measureRectAbsoluteChildren(ESize size) {
        // The box's own rect comes from the superclass; top and bottom padding resolve against the
        // offered height, left and right padding against the offered width, and the content box is
        // what remains.
        ERect rect = super.measureRect(size);

        float width = size.width;
        float height = size.height;

        float paddingTop = model.paddingTop.getValue(height, 0);
        float paddingRight = model.paddingRight.getValue(width, 0);
        float paddingBottom = model.paddingBottom.getValue(height, 0);
        float paddingLeft = model.paddingLeft.getValue(width, 0);

        // The content box starts at the left and top padding, so child positions are relative to
        // this box's origin.
        contentRect = new ERect(paddingLeft, paddingTop, rect.width - paddingLeft - paddingRight, rect.height - paddingTop - paddingBottom);


        // Single-element arrays let the anonymous Runnable write results that are read after it
        // returns, since captured locals cannot be reassigned; the Runnable form lets the same
        // pass run twice.
        final boolean[] measureAgain = {false};
        final float[] measuerWidth = {0};


        Runnable runnable = new Runnable() {
            public void run() {
                final int size = subitems.size();
                float fixedWidth = 0;
                float percentage = 0;
                for (int i = 0; i < size; i++) {
                    AbstractUIWidget item = subitems.get(i);
                    if (item.model.isHidden()) continue;

                    PNum width = item.model.width;
                    PNum ml = item.model.marginLeft;
                    // An auto left margin is replaced by zero in the child's own model, so later
                    // passes and other readers see zero, not auto.
                    if (ml.isNotNull() && ml.isAuto()) {
                        item.model.marginLeft = PNum.ZERO;
                        ml = PNum.ZERO;
                    }
                    // Margins count toward either the fixed total or the percentage total, so they
                    // take part in the same width split as the widths.
                    if (ml.isNotNull()) {
                        if (ml.isFixedValue()) {
                            fixedWidth += ml.value;
                        } else if (ml.isPercentage()) {
                            percentage += ml.value;
                        }
                    }

                    PNum mr = item.model.marginRight;
                    if (mr.isNotNull() && mr.isAuto()) {
                        item.model.marginRight = PNum.ZERO;
                        mr = PNum.ZERO;
                    }
                    if (mr.isNotNull()) {
                        if (mr.isFixedValue()) {
                            fixedWidth += mr.value;
                        } else if (mr.isPercentage()) {
                            percentage += mr.value;
                        }
                    }
                    if (width.isNotNull()) {
                        if (!width.isPercentage()) {
                            fixedWidth += width.value;
                        } else {
                            percentage += width.value;
                        }
                    } else {
                        // A child with no width counts as 100 percentage points, so width-less
                        // children share the free space equally.
                        percentage += 100;
                    }
                }
                // Fixed content wider than the content box grows the box: with padding 10 on each
                // side, content 200 and fixed 250, rect.width becomes 270, the content width
                // becomes 250 and the free width becomes 0.
                if (fixedWidth > contentRect.width) {
                    rect.width = paddingLeft + fixedWidth + paddingRight;
                    contentRect.width = fixedWidth;
                }
                float availableWidth = contentRect.width - fixedWidth;
                if (availableWidth < 0) availableWidth = 0;


                ESize iSize = null;
                if (percentage > 0) {
                    // The base is scaled so the children's percentages of it add up to the free
                    // width. For example, content 300 with one fixed child of 100 and two
                    // width-less children gives percentage 200, free 200 and a base of 200*100/200
                    // = 100 for each flexible child.
                    float avgWidth = availableWidth * 100 / percentage;
                    // This sizes flexible children against the content height, as the default
                    // layout does.
                    iSize = new ESize(avgWidth, contentRect.height);
                } else {
                    // With no flexible children the base width is 0.
                    iSize = new ESize(0, contentRect.height);
                }


                float offsetX = 0;
                for (int i = 0; i < size; i++) {
                    AbstractUIWidget item = subitems.get(i);
                    if (item.model.isHidden()) continue;
                    ERect rectItem = new ERect();
                    PNum width = item.model.width;


                    rectItem.x = contentRect.x + offsetX;
                    rectItem.y = contentRect.y;
                    rectItem.height = contentRect.height - rectItem.y;
                    ERect rect;
                    if (width.isNotNull() && !width.isPercentage()) {
                        // A child with a fixed width is measured against the whole content box;
                        // percentage and width-less children get the shared size.
                        rect = item.measureRect(contentRect.getSize(), true);
                    } else {
                        rect = item.measureRect(iSize, true);
                    }
                    rectItem.height = rect.height;
                    // The child's own returned x and y shift its frame, and its x also advances
                    // the running offset below.
                    rectItem.offset(rect.x, rect.y);
                    rectItem.width = rect.width;

                    // The offset advances by the child's x, its width and its right margin. Here
                    // the margin is resolved against the content width, while the default pass
                    // uses the base width.
                    offsetX = offsetX + rect.x + rectItem.width + item.model.getMarginRight().getValue(contentRect.width, 0);
                    // Only ViewWidget children under visible overflow are widened. When a fixed
                    // width is smaller than what the child measured, the model width is raised to
                    // the measured width and a second pass is requested, so the fixed total is
                    // recomputed with the larger value.
                    if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible && item instanceof ViewWidget) {
                        if (width.isNotNull() && width.isNotPercentage() && width.value < rect.width) {
                            item.model.width = PNum.pnumWith(rect.width, false);
                            measureAgain[0] = true;
                        }
                    }
                    item.setCurrentRect(rectItem);
                    // This is rewritten for each visible child, so it ends as the right edge of
                    // the last visible child plus right padding; it stays 0 when every child is
                    // hidden.
                    measuerWidth[0] = contentRect.x + offsetX + paddingRight;
                }
            }
        };

        try {
            runnable.run();

            // The box grows when the laid-out children reach past it. Otherwise, if the box's own
            // fixed width is below the current rect width, for example after the growth above, the
            // width snaps to the measured extent.
            if (rect.width < measuerWidth[0]) {
                rect.width = measuerWidth[0];
            } else if (!model.width.percentage
                    && model.width.value < rect.width
                    && rect.width != measuerWidth[0]) {
                rect.width = measuerWidth[0];
            }

            // The second run re-measures and repositions the children with their widened widths;
            // rect width is not compared with its result again.
            if (measureAgain[0]) {
                runnable.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rect;
    }

    /**
     * Follows the same steps as the absolute variant, except that every visible child is measured
     * with the shared base size through the one-argument measureRect.
     */
    public ERect measureRectDefault(ESize size) {
        ERect rect = super.measureRect(size);

        float width = size.width;
        float height = size.height;

        float paddingTop = model.paddingTop.getValue(height, 0);
        float paddingRight = model.paddingRight.getValue(width, 0);
        float paddingBottom = model.paddingBottom.getValue(height, 0);
        float paddingLeft = model.paddingLeft.getValue(width, 0);

        contentRect = new ERect(paddingLeft, paddingTop, rect.width - paddingLeft - paddingRight, rect.height - paddingTop - paddingBottom);


        // Same single-element holders as above, written by the Runnable and read after it returns.
        final boolean[] measureAgain = {false};
        final float[] measuerWidth = {0};


        Runnable runnable = new Runnable() {
            public void run() {
                final int size = subitems.size();
                float fixedWidth = 0;
                float percentage = 0;
                for (int i = 0; i < size; i++) {
                    AbstractUIWidget item = subitems.get(i);
                    if (item.model.isHidden()) continue;

                    PNum width = item.model.width;
                    PNum ml = item.model.marginLeft;
                    if (ml.isNotNull() && ml.isAuto()) {
                        item.model.marginLeft = PNum.ZERO;
                        ml = PNum.ZERO;
                    }
                    if (ml.isNotNull()) {
                        if (ml.isFixedValue()) {
                            fixedWidth += ml.value;
                        } else if (ml.isPercentage()) {
                            percentage += ml.value;
                        }
                    }

                    PNum mr = item.model.marginRight;
                    if (mr.isNotNull() && mr.isAuto()) {
                        item.model.marginRight = PNum.ZERO;
                        mr = PNum.ZERO;
                    }
                    if (mr.isNotNull()) {
                        if (mr.isFixedValue()) {
                            fixedWidth += mr.value;
                        } else if (mr.isPercentage()) {
                            percentage += mr.value;
                        }
                    }
                    if (width.isNotNull()) {
                        if (!width.isPercentage()) {
                            fixedWidth += width.value;
                        } else {
                            percentage += width.value;
                        }
                    } else {
                        // Width-less children again count as 100 percentage points toward the
                        // split.
                        percentage += 100;
                    }
                }
                if (fixedWidth > contentRect.width) {
                    rect.width = paddingLeft + fixedWidth + paddingRight;
                    contentRect.width = fixedWidth;
                }
                float availableWidth = contentRect.width - fixedWidth;
                if (availableWidth < 0) availableWidth = 0;


                ESize iSize = null;
                if (percentage > 0) {
                    // The free width is spread in the same way, so two width-less children on 200
                    // free width each get a base of 100.
                    float avgWidth = availableWidth * 100 / percentage;
                    iSize = new ESize(avgWidth, contentRect.height);
                } else {
                    iSize = new ESize(0, contentRect.height);
                }


                float offsetX = 0;
                for (int i = 0; i < size; i++) {
                    AbstractUIWidget item = subitems.get(i);
                    if (item.model.isHidden()) continue;
                    ERect rectItem = new ERect();
                    PNum width = item.model.width;


                    rectItem.x = contentRect.x + offsetX;
                    rectItem.y = contentRect.y;
                    // Fixed-width children are also measured against the shared base size here,
                    // not against the whole content box.
                    ERect rect = item.measureRect(iSize);
                    rectItem.height = rect.height;
                    rectItem.offset(rect.x, rect.y);
                    rectItem.width = rect.width;

                    // The right margin resolves against the base width, so a 10% margin with a
                    // base of 100 adds 10 to the offset.
                    offsetX = offsetX + rect.x + rect.width + item.model.getMarginRight().getValue(iSize.width, 0);
                    // Same widening rule as the absolute pass, with a single rerun through
                    // measureAgain.
                    if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible && item instanceof ViewWidget) {
                        if (width.isNotNull() && width.isNotPercentage() && width.value < rect.width) {
                            item.model.width = PNum.pnumWith(rect.width, false);
                            measureAgain[0] = true;

                        }
                    }
                    item.setCurrentRect(rectItem);
                    measuerWidth[0] = contentRect.x + offsetX + paddingRight;
                }
            }
        };

        try {
            runnable.run();

            // Same width adjustment as the absolute pass, based on the first run's extent.
            if (rect.width < measuerWidth[0]) {
                rect.width = measuerWidth[0];
            } else if (!model.width.percentage
                    && model.width.value < rect.width
                    && rect.width != measuerWidth[0]) {
                rect.width = measuerWidth[0];
            }

            if (measureAgain[0]) {
                runnable.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rect;
    }

}
