/*
 * Page panel for a sub page that renders the page's layout model into an EOSLayout root view. The
 * constructor records the current orientation and the container size; onCreated loads scripts,
 * builds the root widget, registers it as a script global, runs the script's onCreated and sizes
 * it. Later size changes go through reloadSize, and the front flag guards onFront and onBackend so
 * each takes effect once per transition.
 */
package com.hp.eos.android.widget.cframe;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.page.AbstractPagePanel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.ViewWidget;

public class SubPage extends AbstractPagePanel{
    private EOSLayout root;
    private ESize contentSize;
    public ViewGroup group;
    private ESize eSize;
    protected ViewWidget<ViewModel> rootWidget; 
    private int orientation;
    public SubPage(PageModel pageModel, PageSandbox pageSandbox) {
        super(pageModel, pageSandbox);
        root = new EOSLayout(pageSandbox.getGlobalSandbox().getContext());
        // Snapshot used later to tell whether the orientation changed since construction.
        orientation = root.getResources().getConfiguration().orientation;
        eSize = pageSandbox.getPageController().getPageContainerSize().getSize();
    }

    @Override
    public void setContentSize(ESize size){
        contentSize = size;
        // Before creation the size is only stored, since rootWidget does not exist until
        // onCreated.
        if (created)
            reloadSize(size);
    }

    /**
     * Measures for the given size but keeps only width and height, pinning the root at (0,0)
     * before reloadRect applies it; rootWidget must already exist.
     */
    public void reloadSize(ESize size){
        ERect rect = rootWidget.measureRect(size);
        rootWidget.setCurrentRect(new ERect(0,0,rect.width,rect.height));
        rootWidget.reloadRect();
    }


    @Override
    public void onCreated() {
        if (!created) {
            Log.d(TAG,"subpage:create - new log" + this);
            System.currentTimeMillis();
            if (pageSandbox != null){
                pageSandbox.loadScripts();
            }
            // Taken while onCreated runs, so it is the container the view was added to, if any.
            group = (ViewGroup)root.getParent();
            if (rootWidget == null){
                ViewModel root = pageModel.getLayout();
                // A page without a layout still gets an empty root widget.
                if (root == null){
                    root = new ViewModel();
                }
                rootWidget = new ViewWidget<ViewModel>(root,this.root,pageSandbox);
                // Scripts find the root widget under its itemId, or under "_root" when it has
                // none.
                if (root.itemId != null){
                    pageSandbox.pushGlobalObject(root.itemId,rootWidget);
                } else {
                    pageSandbox.pushGlobalObject("_root",rootWidget);
                }
                contentSize = pageSandbox.getAppSandbox().scale.getRefSize(eSize);
                // The rect is set before createView so the views are created with a size.
                reloadSize(contentSize);
                rootWidget.createView();
            }
            if (rootWidget == null){
                return;
            }
            if (pageSandbox != null){
                try {
                    // A script error in onCreated is swallowed so creation still finishes and
                    // created becomes true.
                    pageSandbox.lifecycle.onCreated(context);
                }catch (LuaErrorException e){}
            }
            // Recomputed from the stored container size only when the orientation is unchanged;
            // otherwise the contentSize already held is used.
            if (orientation == root.getResources().getConfiguration().orientation) {
                contentSize = pageSandbox.getAppSandbox().scale.getRefSize(eSize);
            }
            reloadSize(contentSize);
            created = true;
        }
    }

    public void onConfigurationChanged(){
        // The container size is re-read only on an orientation change, but the root is re-laid out
        // every time.
        if (orientation != root.getResources().getConfiguration().orientation){
            eSize = pageSandbox.getPageController().getPageContainerSize().getSize();
            contentSize = pageSandbox.getAppSandbox().scale.getRefSize(eSize);
            orientation = root.getResources().getConfiguration().orientation;
        }
        reloadSize(contentSize);
    }

    @Override
    public void reLoadRect() {
        // Unlike onConfigurationChanged, this re-reads the container size unconditionally.
        if (pageSandbox != null){
            eSize = pageSandbox.getPageController().getPageContainerSize().getSize();
            contentSize = pageSandbox.getAppSandbox().scale.getRefSize(eSize);
            reloadSize(contentSize);
        }
    }

    public boolean  isFront(){
        return front;
    }

    @Override
    public void onFront() {
        // Repeated calls are no-ops; the root widget is notified before the base class.
        if (front != true) {
            long currentTimeMillis = System.currentTimeMillis();
            if (rootWidget != null) {
                rootWidget.onFront();
            }
            super.onFront();
            front = true;
            Log.d(TAG, "subpage:onFront - use time new log "+"----" + (System.currentTimeMillis() - currentTimeMillis) + "===" + this);
        }
    }

    @Override
    public void onBackend() {
        if (isFront()) {
            Log.d(TAG, "subpage:backend - " + this );
            if (rootWidget != null) {
                rootWidget.onBackend();
            }
            super.onBackend();
            front = false;
        }
    }

    @Override
    public void onDestroy() {
        // The root widget is torn down only if the page was created, but the base class is always
        // destroyed.
        if (isCreated()){
            Log.d(TAG,"subpage:destory - " + this);
            if (rootWidget != null){
                rootWidget.onDestroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public View getView() {
        return root;
    }

    public String toString() {
        return "<"+SubPage.class.getName()+" model="+pageModel+">";
    }
}
