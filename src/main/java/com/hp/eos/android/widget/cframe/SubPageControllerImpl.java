/*
 * Page controller that shows each page as a SubNormalFragment tagged by name inside the given
 * layout, keeping one visible at a time by detaching the previous one. oldFragment_tag records the
 * fragment currently shown. It owns its own ApplicationModelManager, which fragments read through
 * getModelManager while they build their page. The transactions it receives are filled in here but
 * committed elsewhere.
 */
package com.hp.eos.android.widget.cframe;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.sandbox.GlobalSandbox;

public class SubPageControllerImpl extends PageControllerImpl{
    public static final String TAG = SubPageControllerImpl.class.getSimpleName();
    private ApplicationModelManager modelManager;
    public SubPageControllerImpl(FragmentManager fragmentManger, GlobalSandbox globalSandbox, int layoutId, SizeManager sizeManager) {
        super(fragmentManger, globalSandbox, layoutId, sizeManager);
        modelManager = new ApplicationModelManager();
    }

    @Override
    public void addFragment(String tag, FragmentTransaction fragmentTransaction) {
        SubNormalFragment fragment = (SubNormalFragment) fragmentManger.findFragmentByTag(tag);
        if (this.oldFragment_tag != null && !tag.equals(this.oldFragment_tag)) {
            SubNormalFragment oldFragment = (SubNormalFragment) fragmentManger.findFragmentByTag(this.oldFragment_tag);
            if (oldFragment != null && !oldFragment.isDetached()) {
                oldFragment.setBackend();
                fragmentTransaction.detach(oldFragment);
            }
        }
        if(fragment!=null){
            if (fragment.isDetached()) {
                this.oldFragment_tag = fragment.getTag();
                fragmentTransaction.attach(fragment);
            }
        }else {
            fragment= new SubNormalFragment();
            this.oldFragment_tag = tag;
            // Built before being added, because onCreateView passes no controller; this call is
            // what gives the fragment the model manager and its page.
            fragment.initLayout(null,globalSandbox,this);
            fragmentTransaction.add(layoutId, fragment, tag);

        }
    }

    @Override
    public void removeFragment(String tag, FragmentTransaction fragmentTransaction, boolean add_to_back) {
        SubNormalFragment fragment = (SubNormalFragment) fragmentManger.findFragmentByTag(tag);
        if(fragment!=null) {
            if (oldFragment_tag!=null&&oldFragment_tag.equals(fragment.getTag())){
                oldFragment_tag=null;
            }
            if(!fragment.isDetached()){
                fragment.setBackend();
            }
            fragmentTransaction.remove(fragment);
        }
    }

    public ApplicationModelManager getModelManager() {
        return this.modelManager;
    }

    @Override
    public void reLoadRect() {
        // Re-lays out only the fragment currently shown.
        SubNormalFragment fragment = (SubNormalFragment) fragmentManger.findFragmentByTag(oldFragment_tag);
        if (fragment != null) {
            fragment.getPagePanel().reLoadRect();
        }
    }
}
