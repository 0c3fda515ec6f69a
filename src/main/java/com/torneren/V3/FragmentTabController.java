/*
 * Same hide-and-show switching as FragmentSwitcher, but driven by explicit switchTo calls instead
 * of a RadioGroup and starting at a caller-chosen index. The constructor adds the default
 * fragment; switchTo builds one animated transaction that hides the current fragment, shows or
 * adds the target, and commits with state loss allowed.
 */
package com.torneren.V3;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torneren.V3.util.CollectionUtils;

import java.util.List;

public class FragmentTabController {

    private int currentIndex = 0;
    private List<BaseFragment> fragments;
    private FragmentManager fragmentManager;
    private int containerId;


    public FragmentTabController(FragmentManager fm, List<BaseFragment> list, int container, int defaultIndex) {
        this.fragments = list;
        this.fragmentManager = fm;
        this.containerId = container;
        if (!CollectionUtils.isEmpty(fragments)) {
            // defaultIndex must lie within the list, as get throws otherwise; currentIndex becomes
            // defaultIndex only when the fragment is newly added here, so an already attached one
            // leaves it at 0.
            Fragment fragmentToShow = fragments.get(defaultIndex);
            if (!fragmentToShow.isAdded()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(container, fragmentToShow);
                ft.commitAllowingStateLoss();
                currentIndex = defaultIndex;
            }
        }
    }

    public void switchTo(int index) {
        // The animation direction is chosen before showFragment moves currentIndex.
        FragmentTransaction ft = createTransaction(index);
        hideCurrent(ft);
        showFragment(ft, index);
        ft.commitAllowingStateLoss();
    }

    /**
     * 获取索引
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public BaseFragment getCurrentItem() {
        return getFragment(currentIndex);
    }

    private void hideCurrent(FragmentTransaction transaction) {
        Fragment current = getFragment(currentIndex);
        if (current != null) {
            transaction.hide(current);
            current.setUserVisibleHint(false);
        }
    }

    private void showFragment(FragmentTransaction transaction, int index) {
        Fragment fragmentToShow = getFragment(index);
        if (fragmentToShow != null) {
            if (fragmentToShow.isAdded()) {
                transaction.show(fragmentToShow);
            } else {
                transaction.add(containerId, fragmentToShow);
            }
            fragmentToShow.setUserVisibleHint(true);
            // currentIndex moves only when the target fragment exists.
            currentIndex = index;
        }
    }


    private FragmentTransaction createTransaction(int targetIndex) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (targetIndex > currentIndex) {
            ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        return ft;
    }


    /**
     * Returns null for a null list or an index outside 0..size-1, which hideCurrent and
     * showFragment treat as nothing to do.
     */
    private BaseFragment getFragment(int index) {
        return fragments != null && index >= 0 && index < fragments.size() ? fragments.get(index) : null;
    }


}
