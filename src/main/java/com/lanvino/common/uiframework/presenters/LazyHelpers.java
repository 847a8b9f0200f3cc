package com.lanvino.common.uiframework.presenters;

/**
 * Helpers of a presenter that are made on first use (a presenter's mLazy).
 */
public final class LazyHelpers {
    private final AbstractPresenter presenter;
    private PermissionHelper permissionHelper;

    LazyHelpers(AbstractPresenter presenter) {
        this.presenter = presenter;
    }

    public synchronized PermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(presenter);
        }
        return permissionHelper;
    }

    synchronized PermissionHelper getPermissionHelperIfMade() {
        return permissionHelper;
    }
}
