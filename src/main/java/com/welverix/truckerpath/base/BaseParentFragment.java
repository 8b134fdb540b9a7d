/*
 * Forwards its own hide and show changes to every child fragment that implements
 * OnParentHiddenChangedListener; children that don't implement it are left alone.
 */
package com.welverix.truckerpath.base;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Outer fragment of a tabbed section. MainActivity hides and shows whole sections, which does not
 * reach the inner tab fragments, so the hidden state is handed on to them here.
 */
public class BaseParentFragment extends Fragment {

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Detached tabs are told as well; each of them checks isDetached itself.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // The child list can be null before any child fragment has been added.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof OnParentHiddenChangedListener) {
                    ((OnParentHiddenChangedListener) fragment).onParentHiddenChanged(hidden);
                }
            }
        }
    }
}
