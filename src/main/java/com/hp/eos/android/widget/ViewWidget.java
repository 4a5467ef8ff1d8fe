/*
 * Builds a container widget that turns its model's child models into child widgets and hosts their
 * Android views inside an EOSLayout. Children live in a synchronized list that a fair read-write
 * lock also guards: traversals take the read lock and structural changes take the write lock.
 * Lifecycle, data, mark/reset and layout-suspension calls pass down to the children. Adding or
 * removing a child changes the list on the calling thread, then posts the view attach or detach
 * and a relayout to the UI thread through CAPManager. Layout places children inside the padded
 * content box and, with visible overflow, can grow this widget's own rect to enclose them.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;

/**
 * 使用ViewModel创建View。
 */
public class ViewWidget<T extends ViewModel> extends AbstractUIWidget<T> implements ViewWidgetDelegate {


    long start = System.currentTimeMillis();

    /**
     * Padded inner box in this widget's coordinates, set on each measureRect pass; the add-child
     * paths measure new children against its size.
     */
    protected ERect contentRect;

    /**
     * Set when a relayout is requested while layout is suspended; onReload then runs doLayout,
     * which clears it.
     */
    protected boolean needReLayout;

    /**
     * Taken from the app sandbox in onCreateView; stays null if the view is created without one.
     */
    protected ScreenScale scale;

    /**
     * Either supplied by the caller or created lazily in onCreateView; child views are added to
     * it.
     */
    protected EOSLayout view;

    /**
     * Live child list in display order; its indexes match the child indexes used by the
     * view-insertion paths.
     */
    protected List<AbstractUIWidget<?>> subitems;

    /**
     * Fair lock: readers walk subitems, writers add or remove entries.
     */
    ReadWriteLock lock;

    public ViewWidget(T model, PageSandbox pageSandbox) {
        this(model, null, pageSandbox);
    }

    /**
     * The lock is created before createSubItems runs, because addWidget takes its write lock; the
     * reverse order would fail on the first child.
     */
    public ViewWidget(T model, EOSLayout view, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        this.view = view;
        this.subitems = Collections.synchronizedList(new ArrayList<AbstractUIWidget<?>>(2));

        lock = new ReentrantReadWriteLock(true);
        createSubItems();

        this.pageSandbox = pageSandbox;
    }

    @Override
    public String getXml() {
        // fillSelfMap supplies this node's attributes only; children are appended as nested
        // elements below, so the attribute order follows HashMap iteration.
        HashMap<String, Object> map = new HashMap<String, Object>();
        ((ViewModel) model).fillSelfMap(map);

        StringBuilder sb = new StringBuilder();
        sb.append("<").append(((ViewModel) model).qName);
        Set<Map.Entry<String, Object>> enset = map.entrySet();
        for (Map.Entry<String, Object> en : enset) {
            sb.append(String.format(" %s=\"%s\"", en.getKey(), en.getValue()));
        }
        // A childless node is written self-closing, e.g. <View a="1" />; otherwise the children's
        // XML is written between the open and close tags.
        if (subitems.size() == 0) {
            sb.append(" />");
        } else {
            sb.append(" >");
            for (AbstractUIWidget<?> widget : subitems) {
                sb.append(widget.getXml());
            }
            sb.append(String.format("</%s>", ((ViewModel) model).qName));
        }

        return sb.toString();
    }

    @Override
    public Object _LUA_getModel() {
        // Recursive: each child contributes its own map, so the result mirrors the widget tree
        // under the "subitems" key.
        HashMap<String, Object> map = new HashMap<String, Object>();
        ((ViewModel) model).fillMap(map);
        List<Object> list = new ArrayList<Object>();
        for (AbstractUIWidget<?> widget : subitems) {
            list.add(widget._LUA_getModel());
        }
        map.put("subitems", list);
        return map;
    }

    @Override
    public void mark() {
        super.mark();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.mark();
        }
    }

    @Override
    public void reset() {
        super.reset();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.reset();
        }
    }

    @Override
    public void doResetBeforeDataProvider() {
        super.doResetBeforeDataProvider();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.doResetBeforeDataProvider();
        }
    }

    @Override
    public View innerView() {
        return view;
    }


    @Override
    public void setDataProvider(Map<?, ?> data) {
        super.setDataProvider(data);
        // A hidden container stops the data from reaching its children, so their bindings keep
        // their earlier values.
        if (!((ViewModel) model).hidden) {
            for (AbstractUIWidget<?> widget : subitems) {
                widget.setDataProvider(data);
            }
        }
    }

    @Override
    protected void onReload() {
        // Only runs the deferred layout that reLayoutChildren recorded while layout was suspended.
        if (needReLayout) {
            doLayout();
        }
    }

    private void createSubItems() {
        List<UIModel> subitems = ((ViewModel) model).getSubitems();
        for (UIModel m : subitems) {
            // Models that the factory cannot turn into a widget are skipped, so the widget list
            // can be shorter than the model list.
            AbstractUIWidget subview = WidgetFactory.createWidget(m, pageSandbox);
            if (subview != null) {
                addWidget(subview);
            }
        }
    }

    @Override
    protected void onCreateView(Context c) {
        // The view is created even when the sandbox check below returns early, so innerView is not
        // null after this call.
        if (view == null) {
            view = new EOSLayout(c);
        }
        // Without an app sandbox, no scale, focus, click or child views are set up.
        if (pageSandbox == null || pageSandbox.getAppSandbox() == null) {
            return;
        }

        start = System.currentTimeMillis();
        scale = pageSandbox.getAppSandbox().scale;

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        // An explicit touchDisabled setting wins; otherwise the container is always clickable.
        if (((ViewModel) model).isHasTouchDisabled()) {
            view.setClickable(!((ViewModel) model).isTouchDisabled());
        } else {
            view.setClickable(true);
        }

        // setMotionEventSplittingEnabled exists only from API level 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 11) {
            view.setMotionEventSplittingEnabled(((ViewModel) model).isSplitMotionEvents());
        }

        // A copy is iterated so that child createView calls do not walk the live list.
        ArrayList<AbstractUIWidget<?>> copy;
        lock.readLock().lock();
        {
            copy = new ArrayList<AbstractUIWidget<?>>(subitems);
            //add subviews to this view.
            for (AbstractUIWidget subView : copy) {
                // Children whose view is already attached are left alone; only new or detached
                // views are created and added, which lets a later onCreateView pick up children
                // added before the view existed.
                if (subView.innerView() == null || subView.innerView().getParent() == null) {
                    subView.createView();
                    view.addView(subView.innerView());
                }
            }
        }
        lock.readLock().unlock();
        //设置自动绑定的touch事件。
        autoMountTouchListener();


        // The flag is parsed from the value's text with new Boolean(String), so only "true" in any
        // case enables clipping; any other text disables it.
        if (((ViewModel) model).clipChild != null && innerView() instanceof ViewGroup) {
            ((ViewGroup) innerView()).setClipChildren(new Boolean(((ViewModel) model).clipChild.toString()));
        }
    }

    @Override
    protected void onHiddenChanged() {
        super.onHiddenChanged();
    }

    public Object _LUA_getClipChild() {
        return ((ViewModel) model).clipChild;
    }

    /**
     * Stores the flag even when no view exists yet; onCreateView applies it later.
     */
    @UIThread
    public void _LUA_setClipChild(Object clip) {
        ((ViewModel) model).clipChild = clip;
        if (((ViewModel) model).clipChild != null && innerView() instanceof ViewGroup) {
            ((ViewGroup) innerView()).setClipChildren(new Boolean(((ViewModel) model).clipChild.toString()));
        }
    }

    public void _LUA_setSplitMotionEvents(boolean splitEvents) {
        ((ViewModel) model).setSplitMotionEvents(splitEvents);
        // With no view yet, only the model changes; onCreateView applies the value when the view
        // is built.
        if (view != null && Build.VERSION.SDK_INT >= 11) {
            view.setMotionEventSplittingEnabled(((ViewModel) model).isSplitMotionEvents());
        }
    }

    public boolean _LUA_setSplitMotionEvents() {
        return ((ViewModel) model).isSplitMotionEvents();
    }

    @Override
    protected void onCreated() {
        super.onCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown runs on the UI thread: children are destroyed under the read lock, then their
        // views and list entries are dropped.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lock.readLock().lock();
                {
                    for (AbstractUIWidget<?> widget : subitems) {
                        widget.onDestroy();
                    }
                }
                lock.readLock().unlock();
                if (view != null)
                    view.removeAllViews();
                // Runs outside the lock; the synchronized list still makes the clear itself
                // atomic.
                subitems.clear();
            }
        });
    }

    @Override
    public void onFront() {
        super.onFront();
        lock.readLock().lock();
        {
            for (AbstractUIWidget<?> widget : subitems) {
                widget.onFront();
            }
        }
        lock.readLock().unlock();
    }

    @Override
    public void onBackend() {
        super.onBackend();
        lock.readLock().lock();
        {
            for (AbstractUIWidget<?> widget : subitems) {
                widget.onBackend();
            }
        }
        lock.readLock().unlock();
    }

    public void addWidget(AbstractUIWidget<?> widget) {
        // A child added while this widget is suspended is suspended too, so it cannot lay out
        // before the parent resumes.
        widget.setParent(this);
        if (isLayoutSuspended()) {
            widget.suspendLayout();
        }
        lock.writeLock().lock();
        {
            subitems.add(widget);
        }
        lock.writeLock().unlock();
    }

    /**
     * Index form used by the insert-at paths; idx must be within 0..size, as for List.add.
     */
    private void addWidget(AbstractUIWidget<?> widget, int idx) {
        widget.setParent(this);

        if (isLayoutSuspended()) {
            widget.suspendLayout();
        }
        lock.writeLock().lock();
        {
            subitems.add(idx, widget);
        }
        lock.writeLock().unlock();
    }

    @Override
    public void resumeLayout(Object url) {
        // The size is read under the lock, so no child can be removed between reading it and
        // iterating.
        lock.readLock().lock();
        {
            int size = subitems.size();
            for (int i = 0; i < size; i++) {
                AbstractUIWidget<?> subView = subitems.get(i);
                subView.resumeLayout(url);
            }
        }
        lock.readLock().unlock();
        super.resumeLayout(url);
    }

    @Override
    public void resumeLayout(Object url, Object anims) {
        lock.readLock().lock();
        {
            for (AbstractUIWidget<?> subview : subitems) {
                subview.resumeLayout(url, anims);
            }
        }
        lock.readLock().unlock();
        super.resumeLayout(url, anims);
    }

    @Override
    public void resumeLayout() {
        lock.readLock().lock();
        {
            for (AbstractUIWidget<?> subItem : subitems) {
                subItem.resumeLayout();
            }
        }
        lock.readLock().unlock();
        super.resumeLayout();
    }

    @Override
    public void suspendLayout() {
        super.suspendLayout();
        lock.readLock().lock();
        {
            for (AbstractUIWidget<?> subItem : subitems) {
                // Children already suspended are skipped, so their suspension is not repeated.
                if (!subItem.isLayoutSuspended()) {
                    subItem.suspendLayout();
                }
            }
        }
        lock.readLock().unlock();
        // needAnim is set after the children are suspended, so the later resume can animate.
        needAnim = true;
    }

    @Override
    public void reloadRect() {
        lock.readLock().lock();
        {
            for (AbstractUIWidget<?> subItem : subitems) {
                // Suspended children are skipped here and refresh when they resume.
                if (!subItem.isLayoutSuspended()) {
                    subItem.reloadRect();
                }
            }
        }
        lock.readLock().unlock();
        super.reloadRect();
    }

    protected void doLayout() {
        // Both values are set by earlier measuring; before the first measure this does nothing but
        // clear the flag.
        if (lastParentContentSize != null && currentRect != null) {
            // Re-measures against the last parent size but applies only the size; the position
            // stays where the parent last placed it.
            ERect rect = measureRect(lastParentContentSize);
            ESize size = rect.getSize();
            currentRect.setSize(size);
            reloadRect();
        }
        needReLayout = false;
    }


    public void removeAllChildren() {
        // Snapshot taken before the list is emptied, so the UI thread can still reach the removed
        // views.
        final List<AbstractUIWidget<?>> items = new ArrayList<AbstractUIWidget<?>>(subitems);
        lock.writeLock().lock();
        {
            for (int i = subitems.size() - 1; i >= 0; i--) {
                AbstractUIWidget<?> w = subitems.get(i);
                // onRemove is called here under the write lock on the calling thread, unlike
                // _LUA_removeAllChildren, which calls it on the UI thread.
                w.onRemove();
                subitems.remove(i);
            }
        }
        lock.writeLock().unlock();

        // View detachment is deferred to the UI thread; the list is already empty by then, so the
        // relayout sees no children.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = items.size() - 1; i >= 0; i--) {
                    AbstractUIWidget<?> w = items.get(i);
                    if (w.innerView() != null && w.innerView().getParent() != null) {
                        ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                    }
                    items.remove(i);
                }
                reLayoutChildren();
            }
        });
    }


    @Override
    public ERect measureRect(ESize contSize) {

        // The base rect is the starting size; the runnable below may enlarge it in place, which is
        // why it is final and mutated rather than replaced.
        final ERect myRect = super.measureRect(contSize);

        final float fcw = contSize.width;
        final float fch = contSize.height;

        // Vertical padding resolves against the container height and horizontal padding against
        // its width; e.g. a 100x80 rect with 10 left/right and 5 top/bottom padding gives
        // contentRect (10, 5, 80, 70).
        final float paddingTop = ((ViewModel) model).paddingTop.getValue(fch, 0.0f);
        final float paddingRight = ((ViewModel) model).paddingRight.getValue(fcw, 0.0f);
        final float paddingBottom = ((ViewModel) model).paddingBottom.getValue(fch, 0.0f);
        final float paddingLeft = ((ViewModel) model).paddingLeft.getValue(fcw, 0.0f);

        // One-element array so the anonymous runnable can report back that a second pass is
        // needed.
        final boolean[] needMeasureAgain = new boolean[]{false};

        // Each pass recomputes contentRect from the current myRect, so after myRect grows,
        // children are measured again in the larger box.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                //全部子视图
                contentRect = new ERect(paddingLeft, paddingTop,
                        myRect.width - paddingLeft - paddingRight, myRect.height - paddingTop - paddingBottom);
                lock.readLock().lock();
                {
                    int count = subitems.size();
                    //计算每个子视图的frame
                    for (int i = 0; i < count; i++) {
                        AbstractUIWidget subView = subitems.get(i);
                        // Children measure in content-box space and are then shifted by the
                        // padding offset, so a child at (0, 0) lands at (10, 5) in the example
                        // above.
                        ERect childRect = subView.measureRect(contentRect.getSize());
                        childRect.offset(contentRect.x, contentRect.y);
                        subView.currentRect = childRect;
                        if (!subView.model.isHidden()) {
                            // Only visible overflow lets children enlarge the parent; hidden
                            // children and other overflow types never change myRect.
                            if (((ViewModel) model).overflow == ViewModel.OverflowType.OverflowTypeVisible) {
                                // The margin-expanded child box, moved into the parent's
                                // coordinate space so it can be unioned with myRect.
                                ERect targetRect = childRect.offsetCopy(myRect.x, myRect.y);
                                PNum pmargin_left = subView.model.marginLeft;
                                PNum pmargin_right = subView.model.marginRight;
                                PNum pmargin_top = subView.model.marginTop;
                                PNum pmargin_bottom = subView.model.marginBottom;
                                // Null or auto margins add nothing; a set left margin moves the
                                // box left and widens it by the same amount, keeping its right
                                // edge fixed.
                                if (pmargin_left.isNotNull() && !pmargin_left.isAuto()) {
                                    targetRect.x -= pmargin_left.getValue(contentRect.width);
                                    targetRect.width += (pmargin_left.getValue(contentRect.width));
                                }
                                if (pmargin_right.isNotNull() && !pmargin_right.isAuto()) {
                                    targetRect.width += (pmargin_right.getValue(contentRect.width));
                                }
                                if (pmargin_top.isNotNull() && !pmargin_top.isAuto()) {
                                    targetRect.y -= pmargin_top.getValue(contentRect.height);
                                    targetRect.height += (pmargin_top.getValue(contentRect.height));
                                }
                                if (pmargin_bottom.isNotNull() && !pmargin_bottom.isAuto()) {
                                    targetRect.height += (pmargin_bottom.getValue(contentRect.height));
                                }
                                // E.g. myRect (0, 0, 100, 80) and a child box spanning x 90..120
                                // give a union 120 wide, so myRect grows and a second pass is
                                // requested.
                                ERect outUnion = myRect.union(targetRect);
                                if (!outUnion.equals(myRect)) {
                                    myRect.setRect(outUnion);
                                    needMeasureAgain[0] = true;
                                }
                            }
                        }
                    }
                }
                lock.readLock().unlock();
            }
        };
        //run first
        runnable.run();
        // Snapshot after the first pass; a second pass that changes myRect again means the size
        // did not settle after one enlargement.
        ERect oradate = new ERect(myRect);
        // At most one extra pass runs, so any further growth is only logged, not applied.
        if (needMeasureAgain[0]) {
            //change-> run again
            runnable.run();
        }

        if (!oradate.equals(myRect)) {
            Log.e(TAG, "error on layout auto resize, please check your layout.");
        }

        return myRect;
    }


    @Override
    public void reLayoutChildren() {
        // Suspension of this widget or its direct parent only defers the work; onReload finishes
        // it later through needReLayout.
        boolean bildingLayoutMode = isLayoutSuspended() ||
                (getParent() != null && getParent().isLayoutSuspended());
        if (bildingLayoutMode) {
            layoutDirty = true;
            needReLayout = true;
        } else {
            doLayout();
        }
    }


    /**
     * Returns the live list, not a copy; callers see and affect later additions and removals.
     */
    public List<AbstractUIWidget<?>> getSubitems() {
        return subitems;
    }

    public List<UIModel> _lua_getSubitems() {
        Log.i("i", "------------------------:subitems进来");
        return ((ViewModel) this.model).getSubitems();
    }

    /**
     * Only the model gains the new entries; no widgets or views are created here.
     */
    public void _lua_setSubitems(List<UIModel> subitems) {
        Log.i("i", "------------------------:set subitems进来");
        for (final UIModel widget : subitems) {
            ((ViewModel) model).addSubItem(widget);
        }
    }

    @Override
    public Delegate addChild(Object child, int idx) {
        // A Map is parsed into a model and turned into a new widget; an existing widget is
        // inserted as is; any other type returns null.
        if (child instanceof Map) {
            return addChildMap_at((Map) child, idx);
        } else if (child instanceof AbstractUIWidget) {
            addChildWidget((AbstractUIWidget) child, idx);
            return (Delegate) child;
        }
        return null;
    }

    @Override
    public Delegate addChild_at(Object item, int idx) {
        return addChild(item, idx);
    }

    public Delegate addChildJSON_at(String json, int idx) {
        return addChildMap_at(JSONUtil.toHashMap(json), idx);
    }

    @Override
    @Deprecated
    public void removeChildById(String itemId) {
        // Null or empty ids are ignored.
        if (StringUtils.isEmpty(itemId)) {
            return;
        }
        // One-element holder so the posted runnable can read the found widget and clear it
        // afterwards.
        final AbstractUIWidget[] widget = new AbstractUIWidget[1];
        List<AbstractUIWidget<?>> subitems = getSubitems();
        lock.readLock().lock();
        {
            int size = subitems.size();
            for (int i = 0; i < size; i++) {
                AbstractUIWidget<?> w = subitems.get(i);
                UIModel m = w.model;
                if (m != null && StringUtils.equals(m.getItemId(), itemId)) {
                    widget[0] = w;
                    break;
                }
            }
        }
        lock.readLock().unlock();
        // The search and the removal take separate locks, so the list is unlocked briefly between
        // them.
        if (widget[0] != null) {
            lock.writeLock().lock();
            {
                subitems.remove(widget[0]);
            }
            lock.writeLock().unlock();
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View innerView = widget[0].innerView();
                    widget[0].onRemove();
                    if (innerView != null && innerView.getParent() != null) {
                        ((ViewGroup) innerView.getParent()).removeView(innerView);
                    }
                    // After removal the relayout is asked of this widget's parent rather than of
                    // this widget.
                    ViewWidget parent = (ViewWidget) getParent();
                    if (parent != null) {
                        parent.reLayoutChildren();
                    }
                    widget[0] = null;
                }
            });
        }
    }

    public ViewModel.OverflowType getOverflow() {
        return ((ViewModel) model).getOverflow();
    }

    public void setOverflow(String strOverflow) {
        ViewModel.OverflowType overflow;
        // Matching ignores case; null or any unknown text falls back to visible.
        if ("visible".equalsIgnoreCase(strOverflow)) {
            overflow = ViewModel.OverflowType.OverflowTypeVisible;
        } else if ("hidden".equalsIgnoreCase(strOverflow)) {
            overflow = ViewModel.OverflowType.OverflowTypeHidden;
        } else if ("scroll".equalsIgnoreCase(strOverflow)) {
            overflow = ViewModel.OverflowType.OverflowTypeScroll;
        } else {
            overflow = ViewModel.OverflowType.OverflowTypeVisible;
        }
        ((ViewModel) model).setOverflow(overflow);
    }

    @Override
    public void _LUA_removeAllChildren() {
        // An empty list does nothing, so no relayout is posted.
        if (!subitems.isEmpty()) {
            final List<AbstractUIWidget<?>> items;
            items = new ArrayList<AbstractUIWidget<?>>(subitems);
            lock.writeLock().lock();
            {
                for (int i = subitems.size() - 1; i >= 0; i--) {
                    subitems.remove(i);
                }
            }
            lock.writeLock().unlock();

            // Detach, onRemove and relayout all happen later on the UI thread; the list was
            // emptied immediately.
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = items.size() - 1; i >= 0; i--) {
                        AbstractUIWidget<?> w = items.get(i);
                        if (w.innerView() != null && w.innerView().getParent() != null) {
                            ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                        }
                        // onRemove runs after the view is detached, the reverse of removeChildAt
                        // and removeChild.
                        w.onRemove();
                        items.remove(i);
                    }
                    reLayoutChildren();
                }
            });
        }
    }

    @Override
    public void removeChild(Object item) {
        if (item == null) {
            return;
        }
        AbstractUIWidget<?> foundWidget = null;
        // A widget argument matches by identity, a String by item id; any other type finds nothing
        // and the call returns silently.
        if(item instanceof AbstractUIWidget){
            AbstractUIWidget<?> widgetF= (AbstractUIWidget)item;
            lock.readLock().lock();
            {
                for (AbstractUIWidget<?> widget : subitems) {
                    if (widgetF == widget) {
                        foundWidget = widget;
                        break;
                    }
                }
            }
            lock.readLock().unlock();
        }else if(item instanceof String){
            String foundId = (String)item;
            lock.readLock().lock();
            {
                for (AbstractUIWidget<?> widget : subitems) {
                    UIModel m = widget.model;
                    if (m != null && StringUtils.equals(foundId, m.getItemId())) {
                        foundWidget = widget;
                        break;
                    }
                }
            }
            lock.readLock().unlock();
        }
        if (foundWidget != null) {
            lock.writeLock().lock();
            {
                subitems.remove(foundWidget);
            }
            lock.writeLock().unlock();
            final AbstractUIWidget foundf = foundWidget;

            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    foundf.onRemove();
                    if (foundf.innerView() != null && foundf.innerView().getParent() != null) {
                        ((ViewGroup) foundf.innerView().getParent()).removeView(foundf.innerView());
                    }
                    reLayoutChildren();
                }
            });
        }
    }

    @Override
    public void removeChildAt(int idx) {
        // An index at or past the end is ignored.
        if (subitems.size() <= idx) {
            return;
        }
        lock.writeLock().lock();
        // The removed widget is captured so the UI runnable can detach its view after the list has
        // changed.
        final AbstractUIWidget w = subitems.remove(idx);
        lock.writeLock().unlock();
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                w.onRemove();
                if (w.innerView() != null && w.innerView().getParent() != null) {
                    ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                }
                reLayoutChildren();
            }
        });
    }

    @Override
    public List<AbstractUIWidget<?>> listChildren() {
        return subitems;
    }


    @Override
    public Delegate addChild(Object child) {
        if (child instanceof Map) {
            return addChildMap((Map) child);
        } else if (child instanceof AbstractUIWidget) {
            addChildWidget((AbstractUIWidget) child);
            return (Delegate) child;
        }
        return null;
    }

    private Delegate addChildMap_at(Map<String, Object> item, final int idx) {
        if (item == null)
            return null;
        // The widget is built from the parsed model with this widget's sandbox; a null result is
        // returned without changing anything.
        final AbstractUIWidget w = WidgetFactory.createWidget(ModelDataFactory.parse(item), this.getPageSandbox());
        if (w == null) {
            return w;
        }
        addWidget(w, idx);
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new child is measured against the current content box before its view
                // exists, so it has a rect when created.
                ERect rect = w.measureRect(contentRect.getSize());
                w.currentRect = rect;
                w.createView();
                w.reloadRect();
                if (w.innerView() != null && w.innerView().getParent() != null) {
                    ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                }
                // Inserting at idx keeps the view order matching the list order set by addWidget.
                view.addView(w.innerView(), idx);
                reLayoutChildren();
            }
        });
        return w;
    }

    @UIThread
    public Delegate addChildMap(Map<String, Object> newItem) {
        if (newItem == null)
            return null;
        final AbstractUIWidget w = WidgetFactory.createWidget(ModelDataFactory.parse(newItem), pageSandbox);
        if (w == null) {
            return w;
        }
        addWidget(w);
        // On the main thread the view work runs right away; from other threads it is posted to the
        // UI thread.
        if (!CAPManager.isMainThread()) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no container view yet, the child stays only in the list; onCreateView
                    // attaches it later because its view has no parent.
                    if (view == null) {
                        return;
                    }
                    ERect rect = w.measureRect(contentRect.getSize());
                    w.currentRect = rect;
                    w.createView();
                    w.reloadRect();
                    if (w.innerView().getParent() != null) {
                        ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                    }
                    view.addView(w.innerView());
                    reLayoutChildren();
                }
            });
        } else {
            // Same steps as the posted path: measure, create, apply rect, detach from any old
            // parent, add, relayout.
            w.currentRect = w.measureRect(contentRect.getSize());
            w.createView();
            w.reloadRect();
            if (w.innerView().getParent() != null) {
                ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
            }
            view.addView(w.innerView());
            reLayoutChildren();
        }
        return w;
    }

    /**
     * Null is ignored. The widget's view is attached only if it already exists; a view-less widget
     * is still added to the list and waits for onCreateView.
     */
    public void addChildWidget(final AbstractUIWidget w) {
        if(w != null){
            addWidget(w);
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An Android view can have only one parent, so any existing parent releases it
                    // before this container adds it.
                    if (w.innerView() != null) {
                        if (w.innerView().getParent() != null) {
                            ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                        }
                        view.addView(w.innerView());
                    }
                    reLayoutChildren();
                }
            });
        }
    }

    /**
     * Index form of addChildWidget; the same idx is used for the list and the view so both orders
     * agree.
     */
    public void addChildWidget(final AbstractUIWidget w, final int idx) {
        if(w != null){
            addWidget(w,idx);
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (w.innerView() != null) {
                        if (w.innerView().getParent() != null) {
                            ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                        }
                        view.addView(w.innerView(),idx);
                    }
                    reLayoutChildren();
                }
            });
        }
    }
}
