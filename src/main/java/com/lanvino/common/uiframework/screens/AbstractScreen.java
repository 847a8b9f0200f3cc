/*
 * Provides the base for app screens that hold a view binding, a toolbar and a presenter. A
 * ScreenManager drives each screen through prepare, onCreate, onStart, onResume, onPause,
 * onSaveState, onStop and onDestroy, and prepare must run first because getActivity needs the
 * manager. Along that path the screen indexes its views by id, sets the toolbar title, navigation
 * icon and menu, and recolors from branding settings. It keeps its dialogs in an id-keyed map
 * whose ids and bundles survive re-creation. It also sends messages to other screens on the main
 * thread and requests runtime permissions, classifying each denial as automatic or by the user.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.collection.ArraySet;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;
import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.javashims.FlowShimsKt;
import com.lanvino.common.kotlin.SignalFlowWithInitialStateKt;
import com.lanvino.common.metrics.PerfLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.modules.glide.GlideRequests;
import com.lanvino.common.permission.IPermissionExplanationCallback;
import com.lanvino.common.permission.Permission;
import com.lanvino.common.permission.PermissionExplanationDialogBuilder;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.permission.PermissionsResult;
import com.lanvino.common.rx.GenericSignal;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.ui.CreateDialogThreadCheck;
import com.lanvino.common.uiframework.ScopeBuilder;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.branding.Branding;
import com.lanvino.common.uiframework.branding.ColorToolbarImpl;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.keyboard.SoftKeyboard;
import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IColorChangedObserver;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.theme.ETheme;
import com.lanvino.common.uiframework.theme.Theme;
import com.lanvino.common.uireusable.HamburgerMenuBadge;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.OverlayStorageKey;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.StringUtils;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.kotlin.ListUtils;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.FlowableProcessor;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Base class for all screens. A Screen is responsible for displaying and handling a logical set of
 * UI elements. It can be hosted by a {@link ScreenHolderDialog} or a {@link ScreenPagerAdapter}.
 */
public abstract class AbstractScreen<Presenter extends AbstractPresenter, Binding extends ViewBinding>
        implements IPresenterObserver,
        PopupMenu.OnMenuItemClickListener,
        View.OnClickListener,
        View.OnLongClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        IPermissionExplanationCallback,
        IColorChangedObserver {

    private static final String TAG = "AbstractScreen";
    // DONT CHANGE THE VALUES!!! The keys are used in persisting Dialogs, if their values changes,
    // then there is no way to know which was the dialog we showed before the change on configuration..!
    protected static final int DIALOG_SCREEN_FOR_RESULT = 0x00DDD001;
    /**
     * These ids are both the keys of mDialogs and the suffix of getDialogPersistenceKey, and
     * createDialog switches on them, so a subclass defining its own dialog ids must pick values
     * that differ from these.
     */
    protected static final int DIALOG_PERMISSIONS_EXPLANATION = 0x00DDD002;
    protected static final int DIALOG_WIFI_WARNING = 0x00DDD003;
    protected static final int DIALOG_ADDITIONAL_PERMISSION_DIALOG = 0x00DDD004;
    protected static final int DIALOG_LOCATION_PERMISSIONS_EXPLANATION = 0x00DDD005;

    /**
     * Menu inflation identifiers passed through inflateMenu to ScreenManager.inflateMenu; onCreate
     * always inflates with MENU_INFLATION_NORMAL.
     */
    protected static final String MENU_INFLATION_NORMAL = "MENU_INFLATION_NORMAL";
    protected static final String MENU_INFLATION_UPDATE = "MENU_INFLATION_UPDATE";
    /**
     * Boolean key read from the creation bundle in onCreate into mIgnoreUpButton and then removed
     * from that bundle, so it affects only this one creation.
     */
    public static final String IGNORE_UP_BUTTON = "IGNORE_UP_BUTTON";

    /**
     * Bundle key under which storePersistentDialogIds writes, and showPersistentDialogs reads, the
     * list of OverlayStorageKey entries for open dialogs.
     */
    protected static final String KEY_DIALOG_IDS = "KEY_DIALOG_IDS";
    /**
     * Always prefixed with getName() when used, so several screens can save toolbar state into the
     * same outState bundle without overwriting each other.
     */
    private static final String KEY_TOOLBAR_STATE = "KEY_TOOLBAR_STATE";
    /**
     * Keys filled by showScreenForResult and read by createDialog for DIALOG_SCREEN_FOR_RESULT; a
     * missing ui type reads back as the sentinel -2.
     */
    private static final String KEY_RESULT_SCREEN = "KEY_RESULT_SCREEN";
    private static final String KEY_RESULT_SCREEN_UI_TYPE = "KEY_RESULT_SCREEN_UI_TYPE";

    //Wi-Fi warning should not appear too frequently.
    private static final int SHOW_WI_FI_WARNING_WINDOW = 5000;
    /**
     * Static, so the Wi-Fi warning throttle is shared by every screen instance; it holds
     * milliseconds since the epoch of the last warning, and its initial 0 makes the first check
     * always pass.
     */
    private static long mPreviousShowTime = 0;

    /**
     * Set through setDescriptor; used as the presenter lookup key, as the sender id of messages
     * and as a dialog's result destination.
     */
    protected IScreenEnum mDescriptor;
    /**
     * Null until setDescriptor runs; getName falls back to the class simple name, but equals reads
     * this field directly.
     */
    protected String mName;
    protected ViewGroup mLayout;
    /**
     * Looked up by R.id.screen_toolbar_left and may be null when a layout has no toolbar, which is
     * why every toolbar method checks it first.
     */
    protected Toolbar mToolbar;
    /**
     * Holds the popup last shown by showPopupMenu so dismissPopup can close it on pause.
     */
    protected PopupMenu mPopupMenu;
    /**
     * Taken from the ScreenManager in prepare; post and removeCallbacks go through it.
     */
    protected Handler mHandler;
    protected ScreenManager mScreenManager;
    protected PresenterManager mPresenterManager;
    /**
     * In the Default navigation action, a non-null parent is what makes the up or close icon
     * appear.
     */
    protected IScreenEnum mParent;

    /**
     * scope lives from onCreate to onDestroy, startStopScope from onStart to onStop, and
     * startStopWorkerThreadScope is created on a worker thread in onStart and cancelled in
     * onStopOnWorkerThread.
     */
    protected CoroutineScope scope;
    protected CoroutineScope startStopScope;
    protected CoroutineScope startStopWorkerThreadScope;

    /**
     * Computed once in onCreate; it decides whether the Menu navigation action wires up the
     * drawer.
     */
    private boolean mTabletMode;
    private boolean mIsStateRestored;
    protected boolean mIgnoreUpButton;

    /**
     * prepare sets at most one of these two from the holder's type; both stay null for a screen
     * with no holder, and isInsideDialog and isInsidePager test them.
     */
    private ScreenHolderDialog mScreenHolderDialog;
    private ScreenPagerAdapter mScreenHolderPager;

    /**
     * When true, recolorAll is moved from onStart to onResume; onCreate sets it for saved state in
     * multi-window mode.
     */
    private boolean mDelayedColoring;

    /**
     * Cleared, not disposed, in onStop, so the same container can take new subscriptions on the
     * next start.
     */
    protected CompositeDisposable mStartStopDisposables = new CompositeDisposable();
    /**
     * Handed to onStartOnWorkerThread and cleared on the worker thread in onStopOnWorkerThread.
     */
    private CompositeDisposable mStartStopWorkerThreadDisposables = new CompositeDisposable();
    /**
     * View id to view index filled by getChildrenFlatted in prepare and emptied in onDestroy;
     * getView reads it.
     */
    protected SparseArray<View> mInjectedViews = new SparseArray<>();
    /**
     * At most one dialog per id: showDialog refuses an id that is already present, and
     * onDialogDismissed removes the entry when the dialog closes.
     */
    protected SparseArray<Dialog> mDialogs = new SparseArray<>();
    /**
     * Every runnable posted through post is added here so removeCallbacks() can cancel all of them
     * in onDestroy; as a set, a runnable posted twice is stored once.
     */
    protected Set<Runnable> mScheduledTasks = new ArraySet<>();

    /**
     * Read from the creation bundle in onCreate, set to true by onSaveState and reset on every
     * onPause.
     */
    private boolean mHasSavedState; // true if saved state, false if restored
    private Binding mViewBinding;
    /**
     * Starts at NONE and changes only through setState; EScreenState.canTransitionTo describes the
     * legal moves.
     */
    protected EScreenState mScreenState = EScreenState.NONE;

    /**
     * Disposed at the start of each updateUpNavigation so repeated calls do not stack badge
     * subscriptions.
     */
    private Disposable settingsBadgeDisposable = null;

    /**
     * Attached in onResume and detached in onPause.
     */
    protected SoftKeyboard keyboard = new SoftKeyboard(this);
    // Timestamp from when the permission was requested, this is to check if the permissions was auto-denied.
    private Instant permissionRequestedAtTime = Instant.EPOCH;

    /**
     * A BehaviorProcessor seeded with a signal, so each new subscriber gets one signal at once;
     * toSerialized makes onNext safe to call from any thread.
     */
    private FlowableProcessor<GenericSignal> mMenuUpdateProcessor = BehaviorProcessor.<GenericSignal>createDefault(GenericSignal.INSTANCE).toSerialized();
    /**
     * Kotlin Flow counterpart of mMenuUpdateProcessor; updateMenuItems emits to both.
     */
    private MutableSharedFlow<GenericSignal> mMenuUpdateSignalFlow = SignalFlowWithInitialStateKt.SignalFlowWithInitialValue();

    /**
     * Registered with the presenter in onStart and removed in onStop, so a presenter can ask for
     * permissions only while the screen is started.
     */
    private AbstractPresenter.IPermissionsRequestObserver mPermissionsRequestObserver = new AbstractPresenter.IPermissionsRequestObserver() {
        @Override
        public void requestOnePermission(String permission, int requestCodeTag, String rationale) {
            requestPermission(permission, requestCodeTag, rationale);
        }

        @Override
        public void requestMultiplePermissions(Set<String> permissions, int requestCodeTag, String rationale) {
            // Qualified with AbstractScreen.this because this anonymous class declares a method of
            // the same name, and an unqualified call would recurse into itself.
            AbstractScreen.this.requestMultiplePermissions(permissions, requestCodeTag, rationale);
        }
    };

    // BriaGraph injections
    protected UiStorage mCache = BriaGraph.INSTANCE.getUiStorage();

    /**
     * These accessors query the graph singleton on every call instead of caching the result in a
     * field.
     */
    private Branding getBranding() {
        return BriaGraph.INSTANCE.getBranding();
    }

    private HamburgerMenuBadge getHamburgerMenuBadge() {
        return BriaGraph.INSTANCE.getHamburgerMenuBadge();
    }

    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private Theme getTheme() {
        return BriaGraph.INSTANCE.getTheme();
    }

    /**
     * Combined with mDescriptor to fetch or create the presenter from the PresenterManager on each
     * getPresenter call.
     */
    public abstract Class<? extends Presenter> getPresenterClass();

    protected AbstractScreen() {
    }

    /*
     *  SCREEN LIFECYCLE
     */

    public void prepare(ScreenManager screenManager, PresenterManager presenterManager, ScreenHolder holder) {
        // Stores the managers before anything else, because getActivity below and every later
        // lifecycle call reach the activity through mScreenManager.
        mScreenManager = screenManager;
        mPresenterManager = presenterManager;
        mHandler = screenManager.getHandler();

        // A null holder is allowed for screens hosted directly by the activity; any holder that is
        // neither a dialog nor a pager adapter throws.
        if (holder instanceof ScreenHolderDialog) {
            // setScreenHolderDialog also calls updateTitle; mToolbar has not been looked up yet at
            // this point, so only the dialog title is set here.
            setScreenHolderDialog((ScreenHolderDialog) holder);
        } else if (holder instanceof ScreenPagerAdapter) {
            setScreenHolderPager((ScreenPagerAdapter) holder);
        } else if (holder != null) {
            throw new InvalidParameterException(
                    "You can't send any other types of objects but ScreenHolderDialog and ScreenPagerAdapter here."
            );
        }

        PerfLog.Trace traceInflate = PerfLog.INSTANCE.startTrace(getName() + "#inflate layout");
        // getActivity throws IllegalStateException if the manager has no activity, so inflation
        // fails loudly instead of with a null inflater.
        mViewBinding = inflateLayoutAndGetBinding(getActivity().getLayoutInflater());
        mLayout = (ViewGroup) mViewBinding.getRoot();
        traceInflate.stop();
        // The toolbar is optional; a null result leaves all toolbar features inactive.
        mToolbar = (Toolbar) mLayout.findViewById(R.id.screen_toolbar_left);

        // A fresh index replaces any earlier one, so calling prepare again does not keep views
        // from a previous layout.
        mInjectedViews = new SparseArray<>();
        getChildrenFlatted(mLayout, mInjectedViews);
    }

    @Nullable
    protected abstract String getTitle();

    public abstract Binding inflateLayoutAndGetBinding(LayoutInflater inflater);

    // Collects all views with an id, descending only into view groups that have an id
    private void getChildrenFlatted(ViewGroup vg,
                                    SparseArray<View> childrenFlatted) {
        // Only direct children are visited and the root itself is skipped; a child without an id
        // is ignored together with its whole subtree. Example: root > LinearLayout(no id) >
        // Button(id=b) leaves b out, while root > FrameLayout(id=f) > Button(id=b) stores both f
        // and b. With duplicate ids the later view overwrites the earlier.
        for (int i = 0; i < vg.getChildCount(); i++) {
            final View child = vg.getChildAt(i);
            if (child.getId() != 0) {
                childrenFlatted.put(child.getId(), child);

                if (child instanceof ViewGroup) {
                    getChildrenFlatted((ViewGroup) child, childrenFlatted);
                }
            }
        }
    }

    public AbstractActivity getActivity() {
        // Throwing instead of returning null makes helpers such as getString, toasts and
        // permission requests fail at once when the screen is detached from its activity.
        AbstractActivity activity = mScreenManager != null ? mScreenManager.getActivity() : null;
        if (activity == null) {
            throw new IllegalStateException("Activity reference is unavailable");
        }
        return activity;
    }

    public Binding getBinding() {
        return mViewBinding;
    }

    /**
     * Recolors through the overridable recolorViews and then calls the onRecolorComplete hook; it
     * runs from onStart or onResume and on every non-empty color change.
     */
    protected void recolorAll() {
        // View recolor if needed
        recolorViews(getBranding());
        onRecolorComplete();
    }

    /**
     * Subclasses override this to recolor their own views and should call super to keep the
     * toolbar colored.
     */
    protected void recolorViews(Branding branding) {
        // Subclasses recolor their own views; the base only recolors the toolbar
        recolorToolbar(new ArrayList<>());
    }

    /**
     * Returns null for ids that getChildrenFlatted did not index, for example a view whose parent
     * group has no id, and for every id after onDestroy.
     */
    protected View getView(int id) {
        return mInjectedViews.get(id);
    }

    /**
     * SparseArray keeps keys in ascending order, so this list and getInjectedViews line up index
     * by index.
     */
    protected List<Integer> getInjectedViewIds() {
        List<Integer> ids = new ArrayList<>(mInjectedViews.size());
        for (int i = 0; i < mInjectedViews.size(); i++) {
            ids.add(mInjectedViews.keyAt(i));
        }
        return ids;
    }

    protected List<View> getInjectedViews() {
        List<View> views = new ArrayList<>(mInjectedViews.size());
        for (int i = 0; i < mInjectedViews.size(); i++) {
            views.add(mInjectedViews.valueAt(i));
        }
        return views;
    }

    protected void onRecolorComplete() {
        debug("Recoloring complete.");
    }

    /**
     * Recolors the toolbar's menu icons with no items excluded; the null check makes it a no-op
     * for layouts without a toolbar.
     */
    protected void recolorMenuItems() {
        if (mToolbar != null) {
            recolorToolbar(new ArrayList<>());
        }
    }

    protected void recolorToolbar(ArrayList<Integer> excludeMenuItemIds) {
        if (mToolbar != null) {
            recolorToolbar(mToolbar, excludeMenuItemIds);
        }
    }

    /**
     * Builds a new ColorToolbarImpl on each call and colors from the ColorNavBar setting with no
     * optional override; menu item ids in excludeMenuItemIds are passed through to it.
     */
    protected void recolorToolbar(androidx.appcompat.widget.Toolbar toolbar, ArrayList<Integer> excludeMenuItemIds) {
        Preconditions.checkNotNull(toolbar, "Can't use a [null] toolbar");
        new ColorToolbarImpl(
                getActivity(),
                BriaGraph.INSTANCE.getSettings(),
                BriaGraph.INSTANCE.getColoring()
        ).colorToolbar(toolbar, ESetting.ColorNavBar, Optional.missing(), excludeMenuItemIds);
    }

    @Override
    public void onColorsChanged(Set<ESetting> colorSettings) {
        // An empty set of changed settings is ignored, so no recolor work is done for it.
        if (!colorSettings.isEmpty()) {
            recolorAll();
        }
    }

    /*
     * BUSINESS LOGIC ACCESS
     */

    public final Presenter getPresenter() {
        // After destruction it only logs a bug and still returns the presenter from the manager,
        // keyed by presenter class and descriptor.
        if (getState() == EScreenState.DESTROYED) {
            Log.bug(getName(), "Can't use presenter after being destroyed");
        }
        return mPresenterManager.getPresenter(getPresenterClass(), mDescriptor);
    }

    /**
     * Returns the PresenterManager's result; later getPresenter calls with the same descriptor go
     * back to the manager.
     */
    protected final boolean destroyPresenter() {
        return mPresenterManager.destroyPresenter(mDescriptor);
    }

    protected final ScreenManager getScreenManager() {
        return mScreenManager;
    }

    /*
     * FRAMEWORK INTERACTION
     */

    @Override
    public void onClick(View v) {
        // Only logs when a click arrives outside RESUMED; it never blocks the click, and
        // subclasses handle the click after calling super.
        if (getState() != EScreenState.RESUMED) {
            Log.e(getName(),
                    "Screen state is " + getState().name() + " but it's handing click events.. View = " + v.toString());
            Log.e(getName(), "Screen is " + (AndroidUtils.isInMultiWindowMode(getActivity()) ? "" : "not") + " in multi-window mode");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed unless a subclass override returns
        // true.
        if (getState() != EScreenState.RESUMED) {
            Log.e(getName(),
                    "Screen state is " + getState().name() + " but it's handing long-click events.. View = " + v.toString());
            Log.e(getName(), "Screen is " + (AndroidUtils.isInMultiWindowMode(getActivity()) ? "" : "not") + " in multi-window mode");
        }
        return false;
    }

    public boolean onBackPressed(boolean fromOnBackPressed) {
        // Back is offered first to each ScreenHolderDialog this screen hosts, and the first one
        // that consumes it ends the search; otherwise the screen returns false so its caller can
        // handle back.
        for (int i = 0; i < mDialogs.size(); i++) {
            Dialog dialog = mDialogs.valueAt(i);
            if (dialog instanceof ScreenHolderDialog) {
                if (((ScreenHolderDialog) dialog).onBackPressed(fromOnBackPressed)) {
                    return true;
                }
            }
        }
        if (getState() != EScreenState.RESUMED) {
            String error = "Screen state is " + getState().name() + " but it's handing 'back' press!";
            Log.bug(getName(), error);
        }
        return false;
    }

    /**
     * Default message handlers only log; subclasses override them to receive bundles from
     * sendMessage and objects from sendMessageObject.
     */
    public void onNewMessage(Bundle bundle, IScreenEnum from) {
        debug("Message sent to " + mName + " from " + from.name());
    }

    public void onNewMessageObject(Object who, IScreenEnum sender) {
        debug("Message sent to " + mName + " from " + sender.name());
    }

    /**
     * save and restore go through the shared UiStorage; showDialog saves dialog bundles here so
     * showPersistentDialogs can restore them after re-creation.
     */
    protected void save(String key, Object object) {
        mCache.save(key, object);
    }

    protected Object restore(String key) {
        return mCache.restore(key);
    }

    public String getName() {
        return mName == null ? getClass().getSimpleName() : mName;
    }

    public final ICoordinator getCoordinator() {
        return mScreenManager.getCoordinator();
    }

    public IScreenEnum getDescriptor() {
        return mDescriptor;
    }

    public void setDescriptor(IScreenEnum mDescriptor) {
        // The descriptor must be non-null, because its name() becomes mName, which equals and
        // getName rely on.
        this.mDescriptor = mDescriptor;
        mName = mDescriptor.name();
    }

    public IScreenEnum getParent() {
        return mParent;
    }

    public void setParent(IScreenEnum parent) {
        this.mParent = parent;
    }

    public boolean isStateRestored() {
        return mIsStateRestored;
    }

    public void setStateRestored(boolean mIsStateRestored) {
        this.mIsStateRestored = mIsStateRestored;
    }

    public boolean isVisible() {
        // A screen hosted in a dialog always counts as visible; otherwise it is visible only if
        // the coordinator lists its descriptor among the visible screens.
        if (isInsideDialog()) {
            return true;
        }
        if (getCoordinator() == null) {
            return false;
        }
        return getCoordinator().getVisibleScreens().contains(mDescriptor);
    }

    public void setState(EScreenState screenState) {
        // In debug mode the title is refreshed on every state change except DESTROYED.
        mScreenState = screenState;
        // in debug mode refresh the title on every state change, unless destroyed
        if (screenState != EScreenState.DESTROYED
                && BriaGraph.INSTANCE.getClientConfig().isDebugMode()) {
            updateTitle();
        }
    }

    public EScreenState getState() {
        return mScreenState;
    }

    public UndoActionHandler getUndoAction() {
        return getActivity().getUndoAction();
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    protected void setDelayedColoring(boolean desiredValue) {
        mDelayedColoring = desiredValue;
    }

    protected final void sendMessage(final Bundle msg, final IScreenEnum target) {
        // The target is resolved through the ScreenManager; if it is not alive, the message is
        // dropped with a warning.
        final AbstractScreen screen = mScreenManager.getScreen(target);
        if (screen == null) {
            Log.w(mName, "Cannot send message to " + target.name() + ". Screen is not alive.");
            return;
        }

        // The lambda calls getDescriptor when it runs, so a posted message reports the sender's
        // descriptor at delivery time.
        Runnable messager = () -> screen.onNewMessage(msg, getDescriptor());
        // On the main thread delivery is synchronous; from other threads it is posted to the
        // handler and tracked in mScheduledTasks, so onDestroy cancels undelivered messages.
        if (AndroidUtils.isThisMainThread()) {
            messager.run(); // synchronize the UI
        } else {
            post(messager);
        }
    }

    /**
     * Same delivery path as sendMessage; the result is false only when the target was not alive at
     * call time.
     */
    protected final boolean sendMessageObject(final Object msg, final IScreenEnum target) {
        final AbstractScreen screen = mScreenManager.getScreen(target);
        if (screen == null) {
            Log.w(mName, "Cannot send message to " + target.name() + ". Screen is not alive.");
            return false;
        }

        Runnable messager = () -> screen.onNewMessageObject(msg, getDescriptor());
        if (AndroidUtils.isThisMainThread()) {
            messager.run(); // synchronize the UI
        } else {
            post(messager);
        }
        return true; // We cannot be sure if it was delivered becaue the screen may be already dead, so we
        // return true.
    }

    public final Toolbar getToolbar() {
        // Before prepare there is no layout and null is returned; otherwise the toolbar is looked
        // up once and cached.
        if (mLayout == null) {
            return null;
        }
        if (mToolbar == null) {
            mToolbar = (Toolbar) mLayout.findViewById(R.id.screen_toolbar_left);
        }
        return mToolbar;
    }

    protected Drawable recolorForToolbar(Drawable drawable) {
        // Tints the drawable with getToolbarIconColor, which requires a presenter to exist.
        return BriaGraph.INSTANCE.getColoring().colorDrawable(drawable, getToolbarIconColor());
    }

    /**
     * Returns the icon color to use for this screen that is shown on a toolbar of
     * the selected presenter color.
     */
    private int getToolbarIconColor() {
        // Decodes the presenter's toolbar color and takes its contrast color, so icons stay
        // visible whatever toolbar color the presenter reports.
        return Coloring.getContrastColor(Coloring.decodeColor(getPresenter().getToolbarColor()));
    }

    /**
     * This method syncs the title of the screen with it's holder (the toolbar, and
     * the HolderDialog in case it's in dialog)
     */
    protected final void updateTitle() {
        // getTitle is evaluated twice here; a null title becomes an empty string for both the
        // toolbar and the holder dialog.
        String title = getTitle() == null ? "" : getTitle();
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }

        if (isInsideDialog()) {
            mScreenHolderDialog.setTitle(title);
        }

    }

    /**
     * Without a toolbar nothing is inflated; inflation is delegated to the ScreenManager with the
     * given id, and the click listener is installed again on each call.
     */
    private void inflateMenu(final String id) {
        if (mToolbar != null) {
            final Menu menu = mToolbar.getMenu();
            final MenuInflater inflater = getActivity().getMenuInflater();

            mScreenManager.inflateMenu(inflater, menu, this, id);
            // Menu clicks go to ScreenManager.onMenuItemClick; any exception there is logged,
            // shown as a toast and reported as consumed (true) so it does not propagate.
            mToolbar.setOnMenuItemClickListener(item -> {
                try {
                    return mScreenManager.onMenuItemClick(item, this);
                } catch (Exception e) {
                    Log.fail(getName(), e);
                    Toast.makeText(getActivity(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
    }

    /**
     * Chosen by getToolbarNavigationAction and applied by updateUpNavigation.
     */
    public enum ToolbarNavigationAction {
        Default,
        Menu,
        TabletMenu,
        Up
    }

    protected final Flowable<GenericSignal> getMenuUpdateFlowable() {
        return mMenuUpdateProcessor;
    }

    protected final Flow<GenericSignal> getMenuUpdateStateFlow() {
        return mMenuUpdateSignalFlow;
    }

    /**
     * It simply notifies {@link #getMenuUpdateFlowable()} and {@link #getMenuUpdateStateFlow()}.
     */
    public void updateMenuItems(Menu menu, String menuInflationType) {
        // Both signals fire whatever menu and inflation type are passed; the flow emission uses
        // the screen scope created in onCreate.
        mMenuUpdateProcessor.onNext(GenericSignal.INSTANCE);
        ScopeBuilder.INSTANCE.emit(scope, mMenuUpdateSignalFlow);
    }

    /**
     * Subclasses override to pick the navigation behavior; Default depends on the parent and on
     * mIgnoreUpButton.
     */
    protected ToolbarNavigationAction getToolbarNavigationAction() {

        return ToolbarNavigationAction.Default;
    }

    protected void updateUpNavigation()
    {
        // Dropping the previous badge subscription first keeps a switch away from a Menu action
        // from leaving a stale badge updater running.
        dispose(settingsBadgeDisposable);

        if (mToolbar == null) {
            return;
        }

        // Default shows a close icon inside a dialog or a back arrow otherwise, and clears
        // navigation when there is no parent or up is ignored. Menu opens the drawer only in
        // push-to-talk-only mode or off tablets. TabletMenu always opens it. Up shows the icon
        // whatever the parent is.
        switch (getToolbarNavigationAction()) {
            case Default:
                if (getParent() != null && !mIgnoreUpButton) {
                    Drawable upDrawable = AndroidUtils.getDrawable(getActivity(), isInsideDialog() ? R.drawable.ic_navigation_close : R.drawable.ic_arrow_back_48dp);
                    mToolbar.setNavigationIcon(recolorForToolbar(upDrawable));
                    mToolbar.setNavigationOnClickListener(this::onUpNavigationClicked);
                } else {
                    mToolbar.setNavigationOnClickListener(null);
                    mToolbar.setNavigationIcon(null);
                }
                break;
            case Menu:
                if (BriaGraph.INSTANCE.getPushToTalk().getPttOnly() || !isInTabletMode()) {
                    // The Menu and TabletMenu cases set no icon themselves;
                    // subscribeHamburgerToBadge sets it on each badge emission.
                    mToolbar.setNavigationOnClickListener(v -> openDrawer());
                    subscribeHamburgerToBadge();
                }
                break;
            case TabletMenu:
                mToolbar.setNavigationOnClickListener(v -> openDrawer());
                subscribeHamburgerToBadge();
                break;
            case Up:
                Drawable upDrawable = AndroidUtils.getDrawable(getActivity(), isInsideDialog() ? R.drawable.ic_navigation_close : R.drawable.ic_arrow_back_48dp);
                mToolbar.setNavigationIcon(recolorForToolbar(upDrawable));
                mToolbar.setNavigationOnClickListener(this::onUpNavigationClicked);
                break;
        }
    }

    private void subscribeHamburgerToBadge() {
        // The Kotlin badge flow becomes a Flowable that keeps only the latest state under
        // backpressure and is observed on the main thread, because the toolbar is changed in the
        // callback.
        Drawable hamburgerDrawable = AndroidUtils.getDrawable(getActivity(), R.drawable.ic_baseline_menu_24);
        settingsBadgeDisposable = FlowShimsKt.flowToFlowable(getHamburgerMenuBadge().getFlow())
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        hamburgerBadgeState -> {
                            // None shows the tinted plain menu icon; every other state is treated
                            // as Descriptor.Some, gets the badge icon for the current settings and
                            // theme without tinting, and uses its content description.
                            if (hamburgerBadgeState instanceof HamburgerMenuBadge.Descriptor.None) {
                                mToolbar.setNavigationIcon(recolorForToolbar(hamburgerDrawable));
                                mToolbar.setNavigationContentDescription(R.string.tContentDescriptionMenu);
                            } else {
                                int badgeId = HamburgerMenuBadge.Companion.getIconWithBadge(getSettings(), isDarkTheme());
                                mToolbar.setNavigationIcon(badgeId);
                                mToolbar.setNavigationContentDescription(((HamburgerMenuBadge.Descriptor.Some)hamburgerBadgeState).getContentDescription());
                            }
                        },
                        e -> Log.fail(AbstractScreen.class.getSimpleName(), e)
                );
        // Adding the subscription to mStartStopDisposables ends it in onStop, in addition to the
        // dispose in updateUpNavigation.
        mStartStopDisposables.add(settingsBadgeDisposable);

    }

    private void openDrawer() {
        getCoordinator().openDrawer();
    }

    protected void onUpNavigationClicked(View view) {
        // Analytics is sent before the guards, so it is recorded even when navigation is refused
        // for a missing coordinator or a finishing activity.
        Analytics.send("up_pressed");

        if (getCoordinator() == null) {
            Log.e(getName(), "Coordinator is {null}. Cannot flow from here.", new Exception("Cannot transition screens"));
            return;
        } else if (getActivity().isFinishing()) {
            Log.e(getName(), "Not transitioning, activity is finishing");
            return;
        }
        // A dialog-hosted screen closes its holder dialog; other screens ask the coordinator's
        // flow to go up.
        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        } else {
            getCoordinator().flow(null).goUp();
        }
    }

    public void invalidateMenu() {
        // The empty id is handed to ScreenManager.inflateMenu like any other inflation id.
        invalidateMenu("");
    }

    public void invalidateMenu(final String id) {
        if (mToolbar != null) {
            // Clearing before inflating keeps items from being added twice by the re-inflation.
            mToolbar.getMenu().clear();
        }
        inflateMenu(id);
    }

    public void postInvalidateMenu(final String id) {
        // Deferred through post, so it runs after the current call stack and is cancelled if the
        // screen is destroyed first.
        post(() -> invalidateMenu(id));
    }

    protected void showPopupMenu(PopupMenu popupMenu) {
        // A menu without visible items is not shown and does not replace mPopupMenu.
        if (!popupMenu.getMenu().hasVisibleItems()) {
            return;
        }
        mPopupMenu = popupMenu;
        mPopupMenu.show();
    }

    protected void dismissPopup() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * Default popup item handler that consumes nothing; subclasses showing popups override it.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /*
     * DIALOGS
     */

    protected final boolean showDialog(int dialogId) {
        // Shows a dialog with no bundle; createDialog decides whether the id needs one.
        return showDialog(dialogId, null);
    }

    public final boolean showDialog(int dialogId, Bundle bundle) {

        // A second request for an id already in mDialogs is refused and returns false, which is
        // how the "only one at a time" rule per id is kept.
        if (mDialogs.indexOfKey(dialogId) >= 0) {
            debug("Dialog with id [" + dialogId + "] already shown!");
            return false;
        }

        // each screen should do this but we can only force it on the "new architecture" screens
        CreateDialogThreadCheck.check();

        // A null dialog means no subclass or base case handles the id; the id is logged in hex,
        // for example id 255 as "0xFF".
        Dialog dialog = createDialog(dialogId, bundle);
        if (dialog == null) {
            String error = "You forgot to create a dialog for ID 0x"
                    + Integer.toHexString(dialogId).toUpperCase(AndroidUtils.getCurrentLocale(
                    getActivity()))
                    + " in screen " + getDescriptor().name();
            Log.bug(getName(), error);
            return false;
        }

        // The bundle is saved under the screen-specific key before showing, so
        // showPersistentDialogs can rebuild the dialog with the same arguments after re-creation.
        save(getDialogPersistenceKey(dialogId), bundle);

        // The dismiss listener lets onDialogDismissed remove the map entry and clear the saved
        // bundle when the user closes the dialog.
        dialog.setOnDismissListener(dialog1 -> onDialogDismissed(dialogId, dialog1));
        // The dialog is registered before show, so it is already in mDialogs for back handling,
        // hiding and state saving once visible.
        mDialogs.put(dialogId, dialog);
        dialog.show();

        Bundle data = new Bundle(2);
        data.putString("screen_name", getName());
        data.putString("dialog_name", getDialogPersistenceKey(dialogId));
        Analytics.send("dialog_open", data);

        return true;

    }

    protected final void dismissDialog(int dialogId) {
        // The entry is removed even when the dialog is not showing, so the id can be shown again
        // afterwards.
        Dialog dialogInstance = mDialogs.get(dialogId);
        if (dialogInstance != null && dialogInstance.isShowing()) {
            dialogInstance.dismiss();
        }
        mDialogs.remove(dialogId);
    }

    public boolean dismissDialogs() {
        // Returns true only if every entry was showing, which includes an empty map; one hidden
        // entry out of two gives false. The map is always emptied.
        boolean dismissed = true;
        for (int i = 0; i < mDialogs.size(); i++) {
            int id = mDialogs.keyAt(i);
            Dialog dialogInstance = mDialogs.get(id);
            if (dialogInstance != null && dialogInstance.isShowing()) {
                dialogInstance.dismiss();
            } else {
                dismissed = false;
            }
        }
        mDialogs.clear();
        return dismissed;
    }

    /**
     * Hides the dialogs without saving their state.
     */
    private void hideDialogs() {
        // hide() keeps the Dialog object so reopenDialogs can show it again. Entries not showing
        // are dropped; for example, showing A and non-showing B leave only A, hidden. Ids are
        // collected first because removing while walking by index would skip entries.
        List<Integer> toRemove = new ArrayList<>();
        for (int i = 0; i < mDialogs.size(); i++) {
            int id = mDialogs.keyAt(i);
            Dialog dialogInstance = mDialogs.get(id);
            if (dialogInstance != null && dialogInstance.isShowing()) {
                try {
                    dialogInstance.hide();
                } catch (Exception e) {
                    // A failure to hide one dialog is logged and the loop continues with the
                    // others.
                    Log.fail(getName(), e);
                }
            } else {
                toRemove.add(id);
            }
        }

        for (Integer id : toRemove) {
            mDialogs.remove(id);
        }
    }

    private void reopenDialogs() {
        // Shows every retained dialog again, including ones that were hidden in onPause or onStop.
        for (int i = 0; i < mDialogs.size(); i++) {
            int id = mDialogs.keyAt(i);
            Dialog dialogInstance = mDialogs.get(id);
            if (dialogInstance != null) {
                dialogInstance.show();
            }
        }
    }

    protected Dialog createDialog(int id, Bundle fromDialogFactory) {
        // Subclasses override this for their own ids and call super for these base ids; unknown
        // ids return null, which showDialog reports as a bug.
        switch (id) {
            case DIALOG_SCREEN_FOR_RESULT:
                // Requires a bundle and no existing entry for the id; otherwise a bug is logged
                // and null returned.
                if (mDialogs.get(id) == null && fromDialogFactory != null) {
                    IScreenEnum screenEnum
                            = (IScreenEnum) fromDialogFactory.getSerializable(
                            KEY_RESULT_SCREEN);
                    // -2 is the value used when the bundle has no ui type; then the subclass's
                    // createDialogForResult builds the holder, otherwise
                    // ScreenHolderDialog.createDialog does. Either way the result destination is
                    // this screen's descriptor, so publishResult in the hosted screen reaches this
                    // screen.
                    int uiType = fromDialogFactory.getInt(KEY_RESULT_SCREEN_UI_TYPE, -2);
                    // uiType -2 means no ui type was given, so the subclass creates the dialog
                    if (uiType == -2) {
                        if (screenEnum != null) {
                            ScreenHolderDialog dialog = createDialogForResult(
                                    screenEnum, fromDialogFactory);
                            if (dialog != null) {
                                dialog.setResultDestination(mDescriptor);
                            }
                            return dialog;
                        } else {
                            Log.bug(getName(), "You can't pass in a null screen enum to create a Dialog.");
                            return null;
                        }
                    } else {
                        ScreenHolderDialog dialog
                                = ScreenHolderDialog.createDialog(getActivity(), uiType, false);
                        dialog.setResultDestination(mDescriptor);
                        return dialog.putScreen(screenEnum, fromDialogFactory);
                    }
                }
                Log.bug(getName(), "Only one non-null dialog for result can be shown at a time from one screen");
                return null;
            case DIALOG_PERMISSIONS_EXPLANATION:
                if (mDialogs.get(id) == null && fromDialogFactory != null) {
                    // The builder reads the explanation contents from the bundle written by
                    // showPermissionsExplanationDialog.
                    return PermissionExplanationDialogBuilder.INSTANCE.build(getActivity(), fromDialogFactory);
                }
                Log.bug(getName(), "Only one permission explanation dialog can be shown at a time.");
                return null;

            case DIALOG_WIFI_WARNING :
                // A plain alert with one OK button; repeats are limited by showDialog's per-id
                // check and by checkWiFiWarning's time window.
                return new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.tNotConnectedToWiFi))
                        .setMessage(LocalString.getBrandedString(getActivity(), getString(R.string.tWiFiWarning)))
                        .setCancelable(true)
                        .setPositiveButton(R.string.tOk, null)
                        .create();

            case DIALOG_LOCATION_PERMISSIONS_EXPLANATION:
                if (mDialogs.get(id) == null && fromDialogFactory != null) {
                    // Permissions and request code come from showLocationExplanationDialog's
                    // bundle; OK starts the system request with them, Cancel dismisses, and the
                    // dialog is not cancelable so one of the two must be chosen.
                    final String[] permissions = fromDialogFactory.getStringArray("PERMISSIONS_TO_REQUEST");
                    final int requestCode = fromDialogFactory.getInt("REQUEST_CODE");
                    final int stringId;
                    // The explanation text differs between devices on Android 11 (API R) and above
                    // and older devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        stringId = R.string.tLocationPermissionDescription911;
                    } else {
                        stringId = R.string.tLocationPermissionDescription911LessThan11;
                    }
                    String permssionDescription = getString(stringId);
                    return new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.tPermissionLocation))
                            .setMessage(permssionDescription)
                            .setCancelable(false)
                            .setPositiveButton(R.string.tOk, (dialog, which) ->
                                    ActivityCompat.requestPermissions(getActivity(), permissions, requestCode))
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(DIALOG_LOCATION_PERMISSIONS_EXPLANATION))
                            .create();
                } else {
                    Log.bug(getName(), "Only one permission explanation dialog can be shown at a time.");
                    return null;
                }
        }

        // Ids not handled above return null, so showDialog logs a bug and shows nothing.
        return null;
    }

    private void showLocationExplanationDialog(final String[] permissionsToExplain, final String[] permissionsToRequest, final int requestCode) {
        // Unlike the general explanation, the location bundle carries no rationale message,
        // because its text comes from resources.
        final Bundle bundle = new Bundle();
        bundle.putStringArray("PERMISSIONS_TO_EXPLAIN", permissionsToExplain);
        bundle.putStringArray("PERMISSIONS_TO_REQUEST", permissionsToRequest);
        bundle.putInt("REQUEST_CODE", requestCode);
        showDialog(DIALOG_LOCATION_PERMISSIONS_EXPLANATION, bundle);
    }

    private void showPermissionsExplanationDialog(final String[] permissionsToExplain, final String[] permissionsToRequest, final String message, final int requestCode) {
        // Bundle layout consumed by PermissionExplanationDialogBuilder; the rationale goes under
        // "MESSAGE".
        final Bundle bundle = new Bundle();
        bundle.putStringArray("PERMISSIONS_TO_EXPLAIN", permissionsToExplain);
        bundle.putStringArray("PERMISSIONS_TO_REQUEST", permissionsToRequest);
        bundle.putString("MESSAGE", message);
        bundle.putInt("REQUEST_CODE", requestCode);
        showDialog(DIALOG_PERMISSIONS_EXPLANATION, bundle);
    }

    protected void onDialogDismissed(int id, DialogInterface dialog) {
        // The entry is found by reference identity, so only the exact dialog instance is removed,
        // and its saved bundle is cleared so it will not be restored later.
        for (int i = 0; i < mDialogs.size(); i++) {
            int key = mDialogs.keyAt(i);
            Dialog dialogInstance = mDialogs.get(key);
            // The casting & references should be equals, we are simply messing with the keyset
            if (dialogInstance != null && dialogInstance == dialog) {
                mDialogs.remove(key);
                save(getDialogPersistenceKey(key), null);
                Log.inDebug(TAG, "Removing dialog [" + id + "] " + dialogInstance);
                break;
            }
        }
        // The analytics event uses the id passed in, and it is sent even if no matching entry was
        // found.
        Bundle data = new Bundle(2);
        data.putString("screen_name", getName());
        data.putString("dialog_name", getDialogPersistenceKey(id));
        Analytics.send("dialog_closed", data);
    }

    /**
     * Shows the given screen in a dialog for result, using the given ui type.
     */
    @Deprecated
    protected void showScreenForResult(IScreenEnum screenEnum, int screenUiType) {
        // Same as the three-argument form with no extra arguments.
        showScreenForResult(screenEnum, screenUiType, null);
    }

    protected void showScreenForResult(IScreenEnum screenEnum, int screenUiType, Bundle args) {
        // Extra args are added after the screen and ui type, so a same-named key in args overrides
        // them.
        Bundle bundle = new Bundle(3);
        bundle.putSerializable(KEY_RESULT_SCREEN, screenEnum);
        bundle.putInt(KEY_RESULT_SCREEN_UI_TYPE, screenUiType);

        if (args != null) {
            bundle.putAll(args);
        }
        showDialog(DIALOG_SCREEN_FOR_RESULT, bundle);
    }

    protected void showScreenForResult(IScreenEnum screenEnum) {
        // Shows the screen with no ui type, which sends createDialog to the subclass's
        // createDialogForResult.
        showScreenForResult(screenEnum, (Bundle) null);
    }

    protected void showScreenForResult(IScreenEnum screenEnum, Bundle args) {
        // No ui type is stored, so createDialog reads -2 and delegates to createDialogForResult.
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_RESULT_SCREEN, screenEnum);
        if (args != null) {
            bundle.putAll(args);
        }
        showDialog(DIALOG_SCREEN_FOR_RESULT, bundle);
    }

    protected final void publishResult(Bundle bundle) {
        // Works only in a screen hosted by a dialog opened for result; the bundle reaches the
        // destination's onNewMessage through sendMessage, and each failed step logs a bug.
        if (mScreenHolderDialog != null) {
            IScreenEnum result = mScreenHolderDialog.getResultDestination();
            if (result != null) {
                AbstractScreen screenOnTop = mScreenManager.getScreen(result);
                if (screenOnTop != null) {
                    Log.d(getName(), "Sending message to " + result);
                    sendMessage(bundle, screenOnTop.getDescriptor());
                } else {
                    Log.bug(getName(), "Screen not found " + result);
                }

            } else {
                Log.bug(getName(), "Check if you #shouldPublishResult() before this call");
            }
        } else {
            Log.bug(getName(), "Can't publish, not in a dialog");
        }
    }

    protected final void publishResultObject(Object object) {
        // Object counterpart of publishResult, delivered to the destination's onNewMessageObject.
        if (mScreenHolderDialog != null) {
            IScreenEnum result = mScreenHolderDialog.getResultDestination();
            if (result != null) {
                AbstractScreen screenOnTop = mScreenManager.getScreen(result);
                if (screenOnTop != null) {
                    Log.d(getName(), "Sending message to " + result);
                    sendMessageObject(object, screenOnTop.getDescriptor());
                } else {
                    Log.bug(getName(), "Screen not found " + result);
                }

            } else {
                Log.bug(getName(), "Check if you #shouldPublishResult() before this call");
            }
        } else {
            Log.bug(getName(), "Can't publish, not in a dialog");
        }
    }

    /**
     * ONLY FOR INTERNAL USE!
     */
    private void setScreenHolderDialog(ScreenHolderDialog screenHolderDialog) {
        // Called from prepare; setting the holder also pushes the current title to the dialog.
        mScreenHolderDialog = screenHolderDialog;
        updateTitle();
    }

    protected final ScreenHolderDialog getScreenHolderDialog() {
        return mScreenHolderDialog;
    }

    public boolean isInsideDialog() {
        return mScreenHolderDialog != null;
    }

    protected final boolean isInsideOfPopup() {
        // False for screens not hosted in a dialog, without calling into the holder.
        return mScreenHolderDialog != null && mScreenHolderDialog.isPopupStyle();
    }

    protected final void dismissScreenHolderDialog() {
        // Dismisses only a showing holder dialog; pager-hosted and activity-hosted screens are
        // left as they are.
        if (isInsideDialog()) {
            if (mScreenHolderDialog.isShowing()) {
                mScreenHolderDialog.dismiss();
            }
        }
    }

    protected final void dismissWithObjectResult(Object result) {
        // Dismissing first does not clear mScreenHolderDialog, so publishResultObject can still
        // read the result destination.
        if (mScreenHolderDialog != null && mScreenHolderDialog.isShowing()) {
            mScreenHolderDialog.dismiss();
        }
        publishResultObject(result);
    }

    /**
     * ONLY FOR INTERNAL USE!
     */
    private void setScreenHolderPager(ScreenPagerAdapter screenHolderPager) {
        // Called from prepare when the holder is a ScreenPagerAdapter; isInsidePager tests it.
        mScreenHolderPager = screenHolderPager;
    }

    public boolean isInsidePager() {
        return mScreenHolderPager != null;
    }

    protected final boolean isInTabletMode() {
        return mTabletMode;
    }

    /*
     * HELPERS to communicate with other entities by implementing the adapter pattern
     */

    protected void toastShort(int stringId) {
        // Toast and string helpers all go through getActivity and throw when the screen has no
        // activity.
        toastShort(getString(stringId));
    }

    protected void toastShort(String text) {
        Log.d(TAG, "Toasting: " + text);

        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    protected void toastLong(int stringId) {
        toastLong(getString(stringId));
    }

    public void toastLong(String text) {
        Log.d(TAG, "Toasting: " + text);

        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    protected void showSnack(int stringId) {
        // Snackbars anchor to mLayout, which exists only after prepare.
        Snackbar.make(mLayout, stringId, Snackbar.LENGTH_SHORT).show();
    }

    protected void showSnack(String text) {
        Snackbar.make(mLayout, text, Snackbar.LENGTH_SHORT).show();
    }

    protected void debug(String log) {
        // Debug logging is written only when the client config is in debug mode.
        if (BriaGraph.INSTANCE.getClientConfig().isDebugMode()) {
            Log.d(getName(), log);
        }
    }

    protected boolean hasSavedState() {
        return mHasSavedState;
    }

    protected Resources getResources() {
        return getActivity().getResources();
    }

    public String getString(int stringId) {
        return getActivity().getString(stringId);
    }

    protected String getString(int stringId, Object... formatArgs) {
        return getActivity().getString(stringId, formatArgs);
    }

    protected boolean post(Runnable run) {

        // Recording the runnable lets removeCallbacks() cancel it in onDestroy, so posted work
        // does not run on a destroyed screen.
        mScheduledTasks.add(run);
        return mHandler.post(run);
    }

    protected boolean post(Runnable run, int delay) {

        // The delay is in milliseconds, as for Handler.postDelayed.
        mScheduledTasks.add(run);
        return mHandler.postDelayed(run, delay);
    }

    protected void removeCallbacks() {

        // Cancels every tracked runnable with the handler and forgets all of them.
        for (Runnable task : mScheduledTasks) {
            mHandler.removeCallbacks(task);
        }
        mScheduledTasks.clear();
    }

    protected void removeCallbacks(Runnable run) {

        // Only cancels with the handler; the runnable stays in mScheduledTasks until
        // removeCallbacks() clears the set.
        mHandler.removeCallbacks(run);
    }

    protected void dispose(@Nullable Disposable disposable) {
        // Null-tolerant, so callers can pass fields that were never assigned, as
        // updateUpNavigation does.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    protected final boolean hideKeyboard() {
        Log.d(TAG, mName + " Hiding keyboard.");

        // Any exception while getting the service or hiding the keyboard is logged and turned into
        // a false result.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(getLayout().getApplicationWindowToken(), 0);
            return true;
        } catch (Exception e) {
            Log.e(mName, "Hiding keyboard failed", e);
        }

        return false;
    }

    /**
     * Default key is the screen name; every dialog persistence key and dialog id list entry is
     * built from it.
     */
    protected String getPersistenceKey() {
        return getName();
    }

    protected String getDialogPersistenceKey(int dialogId) {
        // Example: a screen named "Main" with dialog id 5 gives "DIALOG_OWNER_Main-5".
        return "DIALOG_OWNER_" + getPersistenceKey() + "-" + dialogId;
    }

    /*
     * LIFECYCLE methods (hookable)
     */

    public void onActivityResult(Activity activity, int requestCode, int resultCode,
                                 Intent timestamps) {
        // Default only logs; subclasses override to handle results of activities they started.
        debug(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s",
                activity, requestCode, resultCode, timestamps));
    }

    public void onNewConfig(Bundle configuration) {
        debug("Screen config changed: " + configuration);
    }

    public void onCreate(Bundle data) {
        debug("Screen creating... Bundle is " + data);
        // Created first, so updateMenuItems and subclass code can use it for the whole created
        // lifetime; onDestroy cancels it.
        scope = ScopeBuilder.INSTANCE.getScreenScope(getName());

        // When restoring saved state while in (or coming from) multi-window mode,
        // coloring is delayed until the screen resumes.
        boolean isInMultiWindowMode = mScreenManager.isMultiWindowState() || mScreenManager.wasMultiWindowState();

        // hasSavedState() here still returns the flag left by earlier onSaveState or onPause calls
        // on this instance, because the bundle's value is read into it only below.
        if (hasSavedState() && isInMultiWindowMode) {
            setDelayedColoring(true);
        }

        // Up is ignored only when the bundle explicitly asks for it; a null bundle leaves the up
        // button active.
        mIgnoreUpButton = data != null && data.getBoolean(IGNORE_UP_BUTTON, false);
        mTabletMode = AndroidUtils.Screen.isTablet(getActivity());
        mHasSavedState = data != null && data.getBoolean("KEY_SAVED_STATE", false);

        PerfLog.Trace traceMenu = PerfLog.INSTANCE.startTrace(getName() + "#inflate menu");
        inflateMenu(MENU_INFLATION_NORMAL);
        traceMenu.stop();

        // The key includes the screen name, matching how onSaveState stored it, so state is
        // restored only into the same screen.
        if (mToolbar != null && data != null && data.containsKey(getName() + KEY_TOOLBAR_STATE)) {
            mToolbar.onRestoreInstanceState(data.getParcelable(getName() + KEY_TOOLBAR_STATE));
        }

        if (data != null) {
            // Removing the flag keeps later uses of the same bundle from carrying it over.
            data.remove(IGNORE_UP_BUTTON);
        }

        // show persistent dialogs after onCreate() is done
        post(() -> showPersistentDialogs(data));

    }

    public void onStart(Bundle data) {
        debug("Screen starting... Bundle is " + data);
        // Title and navigation are refreshed on each start, so parent or action changes take
        // effect when the screen comes back.
        updateTitle();
        updateUpNavigation();

        // In multi-window a paused screen stays visible, so dialogs are hidden in onStop and
        // reopened here; in full screen onPause and onResume do this instead.
        if (AndroidUtils.isInMultiWindowMode(getActivity())) {
            reopenDialogs();
        }
        if (!mDelayedColoring) {
            recolorAll();
        }
        // Observers registered here are removed in onStop, so color changes and permission
        // requests from the presenter arrive only while started.
        getPresenter().subscribeColorObserver(this);
        getPresenter().subscribePermissionsRequestObserver(mPermissionsRequestObserver);

        startStopScope = ScopeBuilder.INSTANCE.getScreenScope(getName());

        // The worker scope is built on the worker thread before the hook runs, so
        // onStartOnWorkerThread always gets a live scope and the disposables cleared in
        // onStopOnWorkerThread.
        ThreadExecutors.scheduleWork(() -> {
            startStopWorkerThreadScope = ScopeBuilder.INSTANCE.getScreenScope(getName());

            onStartOnWorkerThread(mStartStopWorkerThreadDisposables, startStopWorkerThreadScope);
        });
    }

    /**
     * Runs on a worker thread after each onStart; work added to the given container or scope is
     * stopped in onStopOnWorkerThread.
     */
    protected void onStartOnWorkerThread(CompositeDisposable disposable, CoroutineScope lifecycleScope) {
    }

    public void onRestoreState(Bundle data) {
        debug("Screen restore requested with " + data);
    }

    public void onResume() {
        // Coordinator screens do not report themselves as the current analytics screen.
        if (!(this instanceof ICoordinator)) {
            Analytics.setCurrentScreen(this.getName(), this.getClass().toString());
        }

        debug("Screen resuming...");
        if (mDelayedColoring) {
            recolorAll();
        }
        // In case we are going from single to multi window mode.
        if (!AndroidUtils.isInMultiWindowMode(getActivity())) {
            // Outside multi-window, dialogs hidden in onPause come back here.
            reopenDialogs();
        }
        keyboard.attach();
    }

    public void onPause(boolean activityFinishing) {
        debug("Screen pausing, activity is " + (activityFinishing ? "" : "not ")
                + "finishing...");

        // Reset on every pause; only onSaveState sets it to true again.
        mHasSavedState = false;
        dismissPopup();
        // Outside multi-window, dialogs are hidden on pause and kept in mDialogs so onResume can
        // reopen them.
        if (!AndroidUtils.isInMultiWindowMode(getActivity())) {
            hideDialogs();
        }
        keyboard.detach();
        // Keyboard hiding is scheduled as foreground work instead of being done inside onPause.
        ThreadExecutors.scheduleForegroundWork(this::hideKeyboard);
    }

    public void onSaveState(Bundle outState) {
        debug("Screen save requested with " + outState);
        if (mToolbar != null) {
            // Saved under a name-prefixed key so onCreate of the same screen restores it from a
            // shared bundle.
            outState.putParcelable(getName() + KEY_TOOLBAR_STATE, mToolbar.onSaveInstanceState());
        }
        mHasSavedState = true;
        // Only dialog ids are written to the bundle; their arguments were already saved in
        // UiStorage by showDialog.
        storePersistentDialogIds(outState);
    }

    public void onStop(boolean activityFinishing) {
        debug("Screen stopping, activity is " + (activityFinishing ? "" : "not ")
                + "finishing...");
        // In multi-window the screen stays visible while paused, so dialogs are hidden here
        // instead of in onPause.
        if (AndroidUtils.isInMultiWindowMode(getActivity())) {
            hideDialogs();
        }
        getPresenter().unsubscribeColorObserver(this);
        getPresenter().unsubscribePermissionsRequestObserver(mPermissionsRequestObserver);
        // Ends every start/stop subscription, including the hamburger badge updater.
        mStartStopDisposables.clear();

        // Allow child classes to implement
        ThreadExecutors.scheduleWork(this::onStopOnWorkerThread);

        if (startStopScope != null) {
            // Cancels coroutines launched in the start/stop scope; a new scope is made on the next
            // onStart.
            CoroutineScopeKt.cancel(startStopScope, null);
        }
    }

    protected void onStopOnWorkerThread() {
        // Runs on a worker thread; subclasses overriding this must call super, or the disposables
        // and scope given to onStartOnWorkerThread stay alive.
        mStartStopWorkerThreadDisposables.clear();

        if (startStopWorkerThreadScope != null) {
            CoroutineScopeKt.cancel(startStopWorkerThreadScope, null);
        }
    }

    public void handleExplicitUserNavigation() {
    }

    public void onDestroy(boolean activityFinishing) {
        debug("Screen destroying, activity is " + (activityFinishing ? "" : "not ")
                + "finishing...");
        // The creation scope is cancelled before the remaining cleanup, so coroutines launched by
        // the screen stop first.
        CoroutineScopeKt.cancel(scope, null);

        // Cancels all runnables queued through post, including pending messages and persistent
        // dialog restores.
        removeCallbacks();
        dismissDialogs();
        if (mToolbar != null) {
            mToolbar.setOnMenuItemClickListener(null);
        }
        // After this getView returns null for every id.
        mInjectedViews.clear();
    }

    /*
     * INTERNALS
     */

    @Override
    public String toString() {
        // toString, hashCode and equals are all based on the screen name, so two screens with the
        // same name are equal and share a hash.
        return getName();
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    protected final boolean checkPermission(final String permission) {
        // When the permission is held, the permission setting is stored through PermissionHandler
        // before returning true.
        final AbstractActivity activity = getActivity();
        final boolean hasPermission = PermissionHandler.checkPermission(activity, permission);
        if (hasPermission) {
            PermissionHandler.savePermissionSetting(activity, permission, false, Settings.get(activity.getApplicationContext()));
        }
        return hasPermission;
    }

    protected final boolean isPermissionNeverAskChecked(final String permission) {
        return PermissionHandler.isPermissionNeverAskChecked(getActivity(), permission);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void requestPermission(String permission, int requestCode, String rationale) {
        // Wraps the single permission in a set and uses the multi-permission path.
        final Set<String> permissions = new HashSet<>();
        permissions.add(permission);
        requestMultiplePermissions(permissions, requestCode, rationale);
    }

    /**
     * Will request given permission set.
     *
     * @param permissions Set of permissions to request
     * @param requestCode Integer specifying the code that will be passed with the callback.
     * @param rationale   String specifying rationale for this specific set of permissions.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void requestMultiplePermissions(Set<String> permissions, int requestCode, String rationale) {
        // A destroyed activity or an empty set only logs a bug and requests nothing.
        if (getActivity().getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            Log.bug(getName(), "Activity is destroyed");
        } else if (permissions == null || permissions.size() == 0) {
            Log.bug(getName(), "No permissions to request.");
        } else {
            // The time is recorded before filtering; onRequestPermissionsResult compares against
            // it to spot denials that came back too fast for a user decision.
            permissionRequestedAtTime = Instant.now();

            // filter out all permissions that we already have or don't need
            final Set<String> requestedPermissions = PermissionHandler.checkMultiplePermissions(getActivity(), permissions);

            // When every permission is already held nothing is requested and no analytics event is
            // sent.
            if (requestedPermissions.isEmpty()) {
                return;
            }

            // collect all permissions that need explanation
            final List<String> permissionsToExplain = ListUtils.filter(requestedPermissions,
                    p -> ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), p));

            final String[] allRequested = requestedPermissions.toArray(new String[requestedPermissions.size()]);

            if (!permissionsToExplain.isEmpty()) {
                Log.i(getName(), "Showing permission explanation dialog. Code: " + requestCode + ". Permissions: " + Arrays.toString(allRequested));
                Log.d(TAG, "Showing permission explanation dialog.");
                // The location explanation dialog is used only when the FeatureAddGpsSipHeader
                // setting is on and the request code is 127; any other case uses the general
                // explanation.
                if (getSettings().getBool(ESetting.FeatureAddGpsSipHeader) &&
                        requestCode == 127) {
                    showLocationExplanationDialog((String[]) permissionsToExplain.toArray(new String[permissionsToExplain.size()]), allRequested, requestCode);
                } else {
                    showPermissionsExplanationDialog((String[]) permissionsToExplain.toArray(new String[permissionsToExplain.size()]), allRequested, rationale, requestCode);
                }
            } else {
                Log.d(TAG, "Requesting permissions.");
                Log.i(getName(), "Requesting permissions. Code: " + requestCode + ". Permissions: " + Arrays.toString(allRequested));
                // Without a rationale the system request starts at once with the filtered set.
                ActivityCompat.requestPermissions(getActivity(), allRequested, requestCode);
            }

            final Bundle bundle = new Bundle(2);
            bundle.putString("screen_name", getName());
            // The analytics event lists the original set, including permissions that were filtered
            // out as already held.
            bundle.putString("permission_name", StringUtils.join(", ", permissions.toArray(new String[0])));
            Analytics.send("permission_request", bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(getName(), String.format("Permission result ready! RequestCode = %s, permissions = %s, grantResults = %s",
                requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));

        // Results are built from the two parallel arrays; a cancelled request, which the platform
        // reports with empty arrays, gives an empty list.
        List<PermissionsResult> result = new ArrayList<>();
        for (int i=0; i < permissions.length; i++) {
            Permission permission = Permission.Companion.fromCode(permissions[i]);
            PermissionsResult.Result permissionResult;
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Duration autoReturnDuration = Duration.ofMillis(200);
                // A denial within 200 ms of the request counts as automatic. Example: requested at
                // t, denial handled at t+150 ms gives DeniedAutomatically; at t+500 ms it gives
                // DeniedByUser.
                if (permissionRequestedAtTime.plus(autoReturnDuration).isAfter(Instant.now())) {
                    permissionResult = PermissionsResult.Result.DeniedAutomatically;
                } else {
                    permissionResult = PermissionsResult.Result.DeniedByUser;
                }
            } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionResult = PermissionsResult.Result.Granted;
            } else {
                // An unexpected grant code is logged as a bug and treated as a denial by the user.
                Log.bug(TAG, "Unexpected value: " + grantResults[i]);
                permissionResult = PermissionsResult.Result.DeniedByUser;
            }
            result.add(new PermissionsResult(permission, permissionResult));
        }
        onRequestPermissionsResultExtended(requestCode, result);

        final Bundle bundle = new Bundle(2);
        bundle.putString("screen_name", getName());
        // Only the first permission name is sent, or "unknown" for an empty result.
        bundle.putString("permission_name", permissions.length == 0 ? "unknown" : permissions[0]);
        Analytics.send("permission_result", bundle);
    }

    /**
     * Similar to the original onRequestPermissionsResult(), except that each result is a
     * {@link PermissionsResult} telling whether the permission was granted, denied by the user
     * or denied automatically.
     */
    public void onRequestPermissionsResultExtended(int requestCode, List<PermissionsResult> grantResultsExtended) {
        // Subclasses override to act on results; the base only logs them.
        Log.d(TAG, "onRequestPermissionsResultExtended: requestCode:" + requestCode + " grantResultsExtended: " + grantResultsExtended.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AbstractScreen))
            return false;
        AbstractScreen other = (AbstractScreen) obj;
        // Relies on mName being set by setDescriptor; equality is by name only, matching hashCode.
        return mName.equals(other.mName);
    }

    /**
     * No-op hook called when a permission explanation dialog is cancelled.
     */
    @Override
    public void explanationDialogCancelled(int requestCode) {
    }

    private void showPersistentDialogs(@Nullable Bundle bundle) {

        // Runs posted after onCreate; without a saved id list there is nothing to restore.
        ArrayList<OverlayStorageKey> dialogIds = null;
        if (bundle != null) {
            dialogIds = bundle.getParcelableArrayList(KEY_DIALOG_IDS);
        }

        if (dialogIds == null) {
            return;
        }

        String key = getPersistenceKey();
        for (OverlayStorageKey storageKey : dialogIds) {
            String storedKey = storageKey.getScreenPersistenceKey();
            int overlayId = storageKey.getOverlayId();
            // The id list may hold entries from several screens, because storePersistentDialogIds
            // appends to a shared list, so only entries with this screen's persistence key are
            // shown.
            if (key.equals(storedKey)) {
                Bundle dialogBundle = (Bundle) restore(getDialogPersistenceKey(overlayId));
                if (dialogBundle != null) {
                    // The saved dialog bundle is merged with the whole creation bundle, whose keys
                    // win on collision; without a saved bundle the creation bundle is used alone.
                    dialogBundle.putAll(bundle);
                } else {
                    dialogBundle = bundle;
                }
                // showDialog builds the dialog again through createDialog and saves the merged
                // bundle for the next re-creation.
                showDialog(overlayId, dialogBundle);
            }
        }

    }

    private void storePersistentDialogIds(Bundle bundle) {
        // Appends to any list already in the bundle, so several screens saving into one bundle add
        // up. Example: screen A saves [A-1], then screen B makes it [A-1, B-3].
        ArrayList<OverlayStorageKey> dialogIds = bundle.getParcelableArrayList(KEY_DIALOG_IDS);

        if (dialogIds == null) {
            dialogIds = new ArrayList<>();
        }

        for (int i = 0, size = mDialogs.size(); i < size; i++) {
            OverlayStorageKey key = new OverlayStorageKey(getPersistenceKey(), mDialogs.keyAt(i));
            dialogIds.add(key);
        }

        bundle.putParcelableArrayList(KEY_DIALOG_IDS, dialogIds);
    }

    /**
     * Checks whether the Wi-Fi warning needs to be shown: only if the user has enabled
     * registration over Wi-Fi only and there is no Wi-Fi connectivity.
     */
    protected void checkWiFiWarning() {
        // The warning appears only with Wi-Fi-only registration and no Wi-Fi connectivity, and
        // then at most once per 5000 ms across all screens.
        if (getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
            long currentTime = new Date().getTime();
            // Example: last shown at 10000 ms; a check at 14000 gives 4000 and is skipped, one at
            // 15001 gives 5001 and shows again.
            if (currentTime - mPreviousShowTime > SHOW_WI_FI_WARNING_WINDOW) {
                mPreviousShowTime = currentTime;
                showDialog(DIALOG_WIFI_WARNING);
            }
        }
    }

    protected void abortScreenCreation() {
        Log.w(TAG, "Aborting screen creation.");
        // Posted so it runs after the current lifecycle call returns; a dialog-hosted screen
        // closes its holder, others navigate up.
        post(() -> {
            if (isInsideDialog()) {
                dismissScreenHolderDialog();
            } else {
                getCoordinator().flow().goUp();
            }
        });
    }

    @Override
    public void onPresenterEventReceived(PresenterEvent event) {
        Log.inDebug(TAG, "Got event " + event);

        // Events for a destroyed activity or a destroyed screen are dropped before reaching
        // onPresenterEvent.
        if (getActivity().isDestroyed()) {
            Log.bug(getName(), "Got event, but activity is destroyed " + mName + " " + event);
            return;
        }

        if (getState() == EScreenState.DESTROYED) {
            Log.w(TAG, "Got event " + event + ", but screen " + getName() + " already destroyed.");
            return;
        }

        // Each event is timed in a trace named after the screen and the event type.
        PerfLog.Trace traceEvent = PerfLog.INSTANCE.startTrace(getName() + "#" + event.getType());
        onPresenterEvent(event);
        traceEvent.stop();
    }

    public int getMenuId() {
        // -1 is the default value when a subclass does not override this.
        return -1;
    }

    protected GlideRequests getGlideSafe() {
        // getActivity throws when the screen has no activity; in that case the request manager is
        // bound to the application instead, so it is not tied to an activity lifecycle.
        try {
            return GlideApp.with(getActivity());
        } catch (Exception e) {
            // Maybe there is no activity in this moment
            Log.fail(getName(), e);

            // do not allow the exception to propagate further
            return GlideApp.with(BriaGraph.application);
        }
    }

    protected boolean isDarkTheme() {
        // Compares the theme active for this activity with ETheme.Dark; the badge icon choice
        // depends on it.
        return getTheme().getActiveTheme(getActivity()) == ETheme.Dark;
    }

    public abstract void onPresenterEvent(PresenterEvent event);

    /**
     * Returning false reports the key as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Override to handle keys!
        return false;
    }

    /**
     * Override to create the dialog hosting a screen for result; may return null.
     */
    protected ScreenHolderDialog createDialogForResult(IScreenEnum screenEnum, Bundle arg) {
        // Returning null makes the DIALOG_SCREEN_FOR_RESULT case without a ui type produce no
        // dialog, which showDialog logs as a bug.
        return null;
    }

    /**
     * Keyboard, leave-hint and picture-in-picture hooks do nothing here; subclasses override the
     * ones they need.
     */
    public void onSoftKeyboardOpen(int height) {
    }

    public void onSoftKeyboardClosed() {
    }

    public boolean shouldStayUnderKeyboard() {
        return false;
    }

    public void onUserLeaveHint() {
    }

    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    }

    /**
     * Declaration order matters: PAUSED, STOPPED and DESTROYED compare ordinals, so NONE, being
     * last, can never reach them.
     */
    public enum EScreenState {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED,
        NONE;

        /**
         * Checks if a screen can transition to the next state.
         */
        public boolean canTransitionTo(EScreenState nextScreenState, EActivityState hintState, boolean neverContradict) {
            switch (nextScreenState) {
                // Only NONE can become CREATED, and it is refused only when neverContradict is
                // false and the activity hint is NONE. Example: NONE with hint CREATED and
                // neverContradict false gives true.
                case CREATED:
                    // BEWARE ! Hint state matters (should never contradict, only used sensibly when dealing with Manager during onSaveInstanceState)
                    return (this == NONE) && !(neverContradict == false && hintState == EActivityState.NONE);
                // From CREATED or STOPPED only; unless neverContradict, the activity must be
                // STARTED, RESUMED or PAUSED.
                case STARTED:
                    // BEWARE ! Hint state matters (should never contradict, only used sensibly when dealing with Manager during onSaveInstanceState)
                    return (this == STOPPED || this == CREATED) && (neverContradict || hintState == EActivityState.STARTED || hintState == EActivityState.RESUMED || hintState == EActivityState.PAUSED);
                // From STARTED or PAUSED only; unless neverContradict, the activity must be
                // RESUMED.
                case RESUMED:
                    // BEWARE ! Hint state matters (should never contradict, only used sensibly when dealing with Manager during onSaveInstanceState)
                    return (this == PAUSED || this == STARTED) && (neverContradict || hintState == EActivityState.RESUMED);
                // The ordinal check allows only STARTED and RESUMED, since CREATED is excluded
                // explicitly and PAUSED is not below itself; example: RESUMED (2) < PAUSED (3)
                // passes.
                case PAUSED:
                    return !(this == CREATED) && this.ordinal() < nextScreenState.ordinal()
                            && (neverContradict || hintState == EActivityState.CREATED || hintState == EActivityState.STARTED || hintState == EActivityState.RESUMED || hintState == EActivityState.PAUSED);
                // STARTED, RESUMED or PAUSED can stop, while CREATED is excluded explicitly even
                // though its ordinal is lower.
                case STOPPED:
                    return !(this == CREATED) && this.ordinal() < nextScreenState.ordinal()
                            && (neverContradict || hintState == EActivityState.CREATED || hintState == EActivityState.STARTED || hintState == EActivityState.RESUMED || hintState == EActivityState.PAUSED || hintState == EActivityState.STOPPED);
                // Any state with a lower ordinal, including CREATED, can be destroyed; DESTROYED
                // itself and NONE cannot, and the hint must not be NONE unless neverContradict.
                case DESTROYED:
                    return this.ordinal() < nextScreenState.ordinal()
                            && (neverContradict || hintState == EActivityState.CREATED || hintState == EActivityState.STARTED || hintState == EActivityState.RESUMED || hintState == EActivityState.PAUSED || hintState == EActivityState.STOPPED || hintState == EActivityState.DESTROYED);
                // NONE as a target is never allowed.
                default:
                    return false;
            }
        }

    }

}
