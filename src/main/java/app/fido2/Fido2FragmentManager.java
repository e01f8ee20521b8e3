/*
 * Wraps a FragmentManager to add, show, hide and remove fragments by tag in the IdRes.fg_root
 * container, logging the fragment list before and after each change. The tag-based methods first
 * flush pending transactions, because commitAllowingStateLoss only schedules work and
 * findFragmentByTag would otherwise miss fragments committed a moment earlier. Each change uses
 * its own transaction committed with commitAllowingStateLoss, which does not throw after the host
 * saved its state but lets the change be lost if that state is restored.
 */
package app.fido2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import app.util.FidoLogger;
import resources.IdRes;

/**
 * Every tag-based method logs and returns early when the manager is null or isDestroyed() returns true, so
 * nothing throws in that state.
 */
public class Fido2FragmentManager {

    public final FragmentManager fragmentManager;

    public Fido2FragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void addFragment(Fragment fragment, String tag) {
        // addFragment passes true, so a newly added fragment goes onto the back stack under its
        // tag and back navigation pops it; a fragment already present is only shown.
        addFragmentInternal(fragment, tag, true);
    }

    public void addFragmentInternal(Fragment fragment, String tag, boolean addToBackStack) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            FidoLogger.error("Fido2FragmentManager", "mFragmentManager is null in addFragment");
            return;
        }
        FidoLogger.info("Fido2FragmentManager", "addFragment " + tag);
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            FidoLogger.error("Fido2FragmentManager", "addFragment IllegalStateException");
        }
        logFragments();

        // 开始添加fragment的事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // 避免重复添加
        Fragment prevFragment = fragmentManager.findFragmentByTag(tag);
        // A fragment being removed counts as absent, so a new one is added alongside it; when a
        // live one exists the passed fragment is dropped and the existing one only shown.
        boolean isFragmentExist = prevFragment != null && !prevFragment.isRemoving();
        if (isFragmentExist) {
            FidoLogger.warn("Fido2FragmentManager", "isFragmentExist: " + isFragmentExist);
            // 若存在则只显示
            transaction.show(prevFragment);
        } else {
            // 添加
            transaction.add(IdRes.fg_root, fragment, tag);
            // 放入返回栈
            if (addToBackStack) {
                // The tag doubles as the back-stack entry name, which popBackStack with that name
                // can target.
                transaction.addToBackStack(tag);
            }
        }
        // 提交
        transaction.commitAllowingStateLoss();

        // The commit is applied later, so this listing may not include the change yet.
        logFragments();
    }

    public void removeAllFragments() {
        // No null or isDestroyed() guard here, so this needs a live manager. Each fragment gets its own
        // transaction.
        List<Fragment> fragmentList = fragmentManager.getFragments();
        // Plain commit throws IllegalStateException if the host has already saved its state,
        // unlike the other methods here.
        for (Fragment fragment : fragmentList) {
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    public Fragment getFragment(String tag) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            FidoLogger.error("Fido2FragmentManager", "mFragmentManager is null in hideFragment");
            return null;
        }
        FidoLogger.info("Fido2FragmentManager", "getFragment " + tag);
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            FidoLogger.error("Fido2FragmentManager", "getFragment IllegalStateException");
        }
        // Null both when the manager is unusable and when no fragment has this tag.
        return fragmentManager.findFragmentByTag(tag);
    }

    public void hideFragment(String tag) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            FidoLogger.error("Fido2FragmentManager", "mFragmentManager is null in hideFragment");
            return;
        }
        FidoLogger.info("Fido2FragmentManager", "hideFragment " + tag);

        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            FidoLogger.error("Fido2FragmentManager", "hideFragment IllegalStateException");
        }
        logFragments();
        // Hiding keeps the fragment added and on any back-stack entry; showFragment reverses it.
        Fragment hideFragment = fragmentManager.findFragmentByTag(tag);
        if (hideFragment == null) {
            FidoLogger.error("Fido2FragmentManager", "hideFragment fragment not find");
            return;
        }

        // 开始fragment的事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 隐藏
        transaction.hide(hideFragment);
        // 提交
        transaction.commitAllowingStateLoss();
        logFragments();
    }

    public final void logFragments() {
        // Has no null or destroyed guard of its own, so it relies on the callers' checks; the
        // destroy label prints isRemoving().
        List<Fragment> fragmentList = fragmentManager.getFragments();
        FidoLogger.info("Fido2FragmentManager", "-----PRINT ALL FRAGMENTS: ");
        for (Fragment fragment : fragmentList) {
            if (fragment != null) {
                FidoLogger.info("Fido2FragmentManager", "fragment: " + fragment);
                if (fragment.getTag() != null) {
                    FidoLogger.info("Fido2FragmentManager", fragment.getTag() + " hidden:[" + fragment.isHidden()
                            + "]" + " destroy:[" + fragment.isRemoving() + "]");
                }
            }
        }
        FidoLogger.info("Fido2FragmentManager", "-----");
    }

    public void removeFragment(String tag) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            FidoLogger.error("Fido2FragmentManager", "mFragmentManager is null in removeFragment");
            return;
        }
        FidoLogger.info("Fido2FragmentManager", "removeFragment " + tag);
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            FidoLogger.error("Fido2FragmentManager", "removeFragment IllegalStateException");
        }
        logFragments();
        // A missing tag only logs, so a second remove of the same tag just returns.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            FidoLogger.error("Fido2FragmentManager", "removeFragment fragment not find");
            return;
        }
        // 开始fragment的事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 移除
        transaction.remove(fragment);
        // 提交
        transaction.commitAllowingStateLoss();
        logFragments();
    }

    public void showFragment(String tag) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            FidoLogger.error("Fido2FragmentManager", "mFragmentManager is null in hideFragment");
            return;
        }
        FidoLogger.info("Fido2FragmentManager", "showFragment " + tag);

        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            FidoLogger.error("Fido2FragmentManager", "showFragment IllegalStateException");
        }
        logFragments();
        // Looked up after the flush, so a fragment from a just-committed addFragment is found.
        Fragment showFragment = fragmentManager.findFragmentByTag(tag);
        if (showFragment == null) {
            FidoLogger.error("Fido2FragmentManager", "showFragment fragment not find");
            return;
        }

        // 开始fragment的事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 显示
        transaction.show(showFragment);
        // 提交
        transaction.commitAllowingStateLoss();
        logFragments();
    }
}
