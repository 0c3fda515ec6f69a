/*
 * Switches fragments in one container in step with a RadioGroup of tabs, pairing each radio
 * child's position with the fragment at the same list index. The constructor adds the first
 * fragment and registers itself as the group's listener. Each checked change then hides the
 * current fragment and shows or adds the target in one animated transaction, updates currentIndex,
 * and tells the optional OnTabSelectedListener.
 */
package com.torneren.V3;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.torneren.V3.util.CollectionUtils;

import java.util.List;

public class FragmentSwitcher implements RadioGroup.OnCheckedChangeListener {

    private int currentIndex = 0;
    private List<BaseFragment> fragments;
    private FragmentManager fragmentManager;
    private RadioGroup tabGroup;
    private int containerId;
    private OnTabSelectedListener listener;

    public FragmentSwitcher(FragmentManager fm, List<BaseFragment> list, int container, RadioGroup bottomTabs) {
        this.fragments = list;
        this.tabGroup = bottomTabs;
        this.fragmentManager = fm;
        this.containerId = container;
        if (!CollectionUtils.isEmpty(fragments)) {
            Fragment firstFragment = fragments.get(0);
            // Skipped when the fragment is already attached, so the first page is never added
            // twice.
            if (!firstFragment.isAdded()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(container, firstFragment);
                ft.commitAllowingStateLoss();
            }
        }
        tabGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked id becomes an index through its child position, e.g. checking the third
        // radio button selects fragment 2.
        for (int i = 0, count = tabGroup.getChildCount(); i < count; i++) {
            if (tabGroup.getChildAt(i).getId() == checkedId) {
                // The transaction is built before currentIndex changes, since the slide direction
                // compares the target with the old index.
                FragmentTransaction ft = createTransaction(i);

                hideCurrent(ft);
                showFragment(ft, i);

                // Commits allowing state loss so a tab change after the activity state is saved
                // does not throw.
                ft.commitAllowingStateLoss();
                currentIndex = i;

                if (listener != null) {
                    listener.onTabChanged(group, checkedId, i);
                }
            }
        }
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
        }
    }

    private FragmentTransaction createTransaction(int targetIndex) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Moving to a higher index slides left; any other move, including re-selecting the same
        // index, slides right.
        if (targetIndex > currentIndex) {
            ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        return ft;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public BaseFragment getFragment(int index) {
        return fragments != null && index >= 0 && index < fragments.size() ? fragments.get(index) : null;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public static interface OnTabSelectedListener {
        void onTabChanged(RadioGroup group, int checkId, int checkIndex);
    }


}
