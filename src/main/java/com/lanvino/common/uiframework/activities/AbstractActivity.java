/*
 * Base activity that hosts a screen manager with a coordinator screen and routes lifecycle,
 * intent, key, permission and picture-in-picture callbacks into it. onCreate first converts the
 * intent through the activity resolver; when that names another activity, it launches that one and
 * finishes. Otherwise it inflates the subclass layout, shows the coordinator chosen by
 * determineCoordinatorDescriptor and only then hands the intent to the screen manager. onStart
 * gives the framework bundle built in onCreate to the screen manager once, attaches a keyboard
 * detector and schedules worker-thread setup whose subscriptions onStop clears. A static weak
 * reference tracks the last resumed instance for getFocusedActivity.
 */
package com.lanvino.common.uiframework.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.lanvino.common.R;
import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.metrics.PerfLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionExplanationCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.permission.PermissionsObservable;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Set;

public abstract class AbstractActivity extends AbstractLifecycleActivity
        implements IPermissionExplanationCallback, IPermissionObserver {

    private static final String TAG = "AbstractActivity";
    /**
     * Time of the last back press that reached the exit check; onResume resets it to 0, so the
     * first such press after resuming always shows the exit hint.
     */
    private long mLastBackPressTime = System.currentTimeMillis();
    /**
     * Milliseconds within which a second back press exits; presses at t=1000 and t=3500 differ by
     * 2500, which is not above 3000, so the second one runs the default back handling.
     */
    private static final int BACK_THRESHOLD = 3000;
    /**
     * Built in onCreate from the saved state, or empty, and consumed by the first onStart, which
     * sets it to null; later onStart calls pass null to the screen manager.
     */
    private Bundle mFrameworkBundle;

    /**
     * When true, onCreate keeps going even if the resolved intent names a different activity.
     */
    public static boolean inTests = false;
    private ViewGroup mLayout;
    private ViewGroup mCoordinatorContainer;
    /**
     * Collects subscriptions added by onStartOnWorkerThread; onStopOnWorkerThread clears it, which
     * disposes them but leaves the composite usable for the next start.
     */
    private CompositeDisposable mStartStopWorkerThreadDisposables = new CompositeDisposable();

    private ScreenManager mScreenManager = new ScreenManager(this);

    /**
     * Set when the resolved intent named a different activity; doOnDestroyOperation then skips all
     * screen teardown.
     */
    private boolean mWrongActivity;
    /**
     * Held weakly so a focused activity can still be garbage collected; read through
     * getFocusedActivity, which also checks the lifecycle state.
     */
    private static WeakReference<AbstractActivity> mFocusedActivity;

    protected UndoActionHandler mUndoHandler;

    // get the instance of PermissionsObservable
    private PermissionsObservable getPermissionsObservable() {
        return BriaGraph.INSTANCE.getPermissionsObservable();
    }

    // get the instance of PresenterManager
    private PresenterManager getPresenterManager() {
        return BriaGraph.INSTANCE.getPresenterManager();
    }

    private String getName() {
        return getClass().getSimpleName();
    }

    public ScreenManager getNewScreenManager() {
        return mScreenManager;
    }

    // if not null it'll bring undo action to front, otherwise it returns null
    public UndoActionHandler getUndoAction() {
        // Null when onCreate returned before creating the handler, otherwise whatever bringToFront
        // returns.
        return mUndoHandler == null ? null : mUndoHandler.bringToFront();
    }

    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                // Last known keyboard state, so the screen manager hears only about transitions
                // and not about every layout pass.
                private boolean isKeyboardVisible;

                public void onGlobalLayout() {
                    /*
                      Determine visibility of software keyboard.
                     */
                    if (AndroidUtils.isInPictureInPictureMode(AbstractActivity.this)) {
                        // Layout passes in picture-in-picture mode are ignored, and the recorded
                        // keyboard state stays as it was.
                        return;
                    }
                    int keyboardHeight;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On Android 11 and above the bottom of the IME inset is the keyboard
                        // height.
                        keyboardHeight = getWindow().getDecorView().getRootWindowInsets().getInsets(WindowInsets.Type.ime()).bottom;
                    } else {
                        int statusBarHeight = AndroidUtils.getStatusBarHeight(AbstractActivity.this);
                        int navBarHeight = AndroidUtils.getNavigationBarHeight(AbstractActivity.this);
                        Rect r = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        int visibleHeight = r.height();
                        // Older versions infer it as root height minus status bar, navigation bar
                        // and visible frame: a 2000 px root with 60 px, 120 px and 1200 px gives
                        // 620, which counts as open, while 0 or less counts as closed.
                        keyboardHeight = mLayout.getRootView().getHeight() - (statusBarHeight + navBarHeight + visibleHeight);
                    }
                    Log.d(TAG, "keyboardHeight: " + keyboardHeight);
                    if (keyboardHeight <= 0) {
                        if (isKeyboardVisible) {
                            getNewScreenManager().onSoftKeyboardClosed();
                            isKeyboardVisible = false;
                        }
                    } else {
                        if (!isKeyboardVisible) {
                            getNewScreenManager().onSoftKeyboardOpen(keyboardHeight);
                            isKeyboardVisible = true;
                        }
                    }
                }
            };

    protected void debug(String aMsg) {
        // Logs only in debug mode; String.valueOf turns a null message into the text "null".
        if (BriaGraph.INSTANCE.getClientConfig().isDebugMode())
            Log.d(getName(), String.valueOf(aMsg));
    }

    public String refId() {
        // Hex form of hashCode, used in the lifecycle log lines to tell instances apart.
        return Integer.toHexString(hashCode());
    }

    @Override
    public <T extends View> T findViewById(int resId) {
        View v = super.findViewById(resId);
        ScreenManager newScreenManager= getNewScreenManager();

        // Fall back to the views managed by the screen manager.
        if(null == v && null!=newScreenManager) v = newScreenManager.findViewById(resId);

        // Unchecked cast: a caller that assigns the result to the wrong view type gets a
        // ClassCastException at its own assignment.
        return (T) v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(getName(), "onCreate() called on " + refId());
        super.onCreate(savedInstanceState);
        EntryPointTracker.INSTANCE.track(getName());
        // During application shutdown the activity shows a toast and finishes before any layout or
        // screen is built.
        if(BriaGraph.application.isApplicationShuttingDown()) {
            Log.e(TAG, "onCreate: app is shutting down, finishing activity...");
            Toast.makeText(this, R.string.tStillExiting, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Log.d(getName(), "Intent is " + getIntent());
        Intent currentActivityIntent = BriaGraph.INSTANCE.getActivityResolver().convertIntent(getIntent(),
                savedInstanceState, this);

        // The converted intent must carry ACTIVITY_NAME, or equals is called on null and throws;
        // only the simple class name is compared.
        mWrongActivity = !currentActivityIntent.getStringExtra("ACTIVITY_NAME")
                .equals(getClass().getSimpleName());

        // if this is the wrong activity, finish it and spoonfeed the given activity in its place
        if (!inTests && mWrongActivity) {
            debug("Wrong activity, moving to " + currentActivityIntent.
                    getStringExtra("ACTIVITY_NAME"));
            Log.d(TAG, "Starting activity: " + currentActivityIntent);
            startActivity(currentActivityIntent);
            // The activity finishes without a layout; doOnDestroyOperation later returns early
            // because mWrongActivity is set.
            finish();
            return;
        }

        // Times the rest of onCreate under a trace named after the subclass; it is stopped at the
        // end of the method.
        PerfLog.Trace trace = PerfLog.INSTANCE.startTrace(getName() + "#onCreate");

        Intent intent = getIntent();
        debug(getName() + "Intent is " + intent + ", intent flags are " +
                Integer.toHexString(intent.getFlags())
                + ", intent action is " +
                intent.getAction()
        );

        GoodLibraryWrapper.startGdFragment(this);

        mLayout = (ViewGroup) ViewGroup.inflate(this, getLayoutResourceId(), null);
        // The subclass layout must contain activity_undo_action, the view this handler wraps.
        mUndoHandler = new UndoActionHandler(mLayout.findViewById(R.id.activity_undo_action));

        setContentView(mLayout);
        getNewScreenManager().setScreenBranding(getScreenBranding());
        getNewScreenManager().onActivityCreate(this, savedInstanceState);
        // mFrameworkBundle should be passed to coordinator now
        Bundle frameworkBundle = savedInstanceState == null ?
                new Bundle(1) : savedInstanceState;
        // A copy is kept, so adding or removing keys on it does not change the saved-state bundle;
        // new Bundle(1) only sizes the empty bundle for one entry.
        mFrameworkBundle = new Bundle(frameworkBundle);

        // The coordinator is shown synchronously into activity_container_main, which the layout
        // must provide.
        mCoordinatorContainer = mLayout.findViewById(R.id.activity_container_main);
        IScreenEnum coordinatorDescriptor = determineCoordinatorDescriptor();
        getNewScreenManager().synchronousShow(coordinatorDescriptor, mCoordinatorContainer, null, mFrameworkBundle);
        // it's only after we show the coordinator that we should handle the intent
        mScreenManager.handleIntent(intent);

        Analytics.send("activity_created", "device_type", AndroidUtils.Screen.isTablet(this) ? "tablet" : "phone");

        // Registered here and detached in doOnDestroyOperation.
        PermissionHandler.attachObserver(this);
        trace.stop();
    }

    /**
     * Empty by default; subclasses add work here that runs on a worker thread at each start, and
     * they put its subscriptions into the given composite.
     */
    protected void onStartOnWorkerThread(CompositeDisposable onStartDisposables){
    }

    /**
     * Chooses which coordinator screen onCreate shows.
     */
    protected abstract IScreenEnum determineCoordinatorDescriptor();

    @Override
    protected void onStart() {
        Log.d(getName(), "onStart() called on " + refId());
        super.onStart();
        // mLayout is null if onCreate stopped early or doOnDestroyOperation cleared it; with no
        // layout there is nothing to start, so the activity finishes.
        if (mLayout == null) {
            Log.e(TAG, "onStart: Something's wrong, missing layout.");
            finish();
            return;
        }

        PerfLog.Trace trace = PerfLog.INSTANCE.startTrace(getName() + '#' + "onStart");
        recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog);
        recolorNavigationBar();
        // register onGlobalLayout listener for keyboard open/close detection
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
        getNewScreenManager().onActivityStart(this, mFrameworkBundle);
        // Cleared so the saved state goes to the screen manager only on the first start after
        // creation.
        mFrameworkBundle = null;
        // The worker-thread hook gets the shared composite, so onStopOnWorkerThread can dispose
        // what it subscribed.
        ThreadExecutors.scheduleWork(() -> onStartOnWorkerThread(mStartStopWorkerThreadDisposables));
        trace.stop();
    }

    @Override
    protected void onResume() {
        Log.d(getName(), "onResume() called on " + refId());
        super.onResume();
        PerfLog.Trace trace = PerfLog.INSTANCE.startTrace(getName() + "#onResume");
        mLastBackPressTime = 0;
        // Each resumed instance becomes the focused activity, replacing the previous reference.
        setFocusedActivity(this);

        getNewScreenManager().onActivityResume(this);

        Log.d(TAG, "onResume() finished");
        trace.stop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d(getName(), "onRestart() called on " + refId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(getName(), "onPause() called on " + refId());
        PerfLog.Trace trace = PerfLog.INSTANCE.startTrace(getName() + "#onPause");
        getNewScreenManager().onActivityPause(this);
        trace.stop();
    }

    @Override
    public void doOnStopOperation() {
        debug("doOnStopOperation() called on " + refId());
        PerfLog.Trace trace = PerfLog.INSTANCE.startTrace(getName() + "#onStop");
        // Removes the keyboard listener that onStart adds, so a stopped activity gets no layout
        // callbacks; the null check covers an activity whose onCreate returned early.
        if (mLayout != null) {
            mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
        }
        // isFinishing tells the screen manager whether this stop ends the activity or is only a
        // pause in visibility.
        getNewScreenManager().onActivityStop(this, isFinishing());
        trace.stop();
    }

    @Override
    protected void onStop() {
        Log.d(getName(), "onStop() called on " + refId());
        Analytics.send("lifecycle_normal_stop");

        // Clearing is scheduled as worker work, like the start work in onStart.
        ThreadExecutors.scheduleWork(this::onStopOnWorkerThread);

        super.onStop();
    }

    // clears the subscriptions made in onStartOnWorkerThread
    protected void onStopOnWorkerThread() {
        mStartStopWorkerThreadDisposables.clear();
    }

    @Override
    public void doOnDestroyOperation() {
        debug("doOnDestroyOperation() called on " + refId());
        // Detaching comes before the early return, so it runs on every path.
        PermissionHandler.detachObserver(this);
        if (mWrongActivity) {
            debug("Not continuing with onDestroy()");
            return;
        }

        if (mUndoHandler != null) {
            mUndoHandler.onDestroy();
        }

        boolean usesFragmentManagers = getNewScreenManager() != null;
        if (usesFragmentManagers) {
            getNewScreenManager().onActivityDestroy(this, isFinishing());

            // remove all children
            AbstractScreen coordinator = (AbstractScreen) getNewScreenManager().getCoordinator();
            if (coordinator != null) {
                getNewScreenManager().synchronousHide(coordinator, mCoordinatorContainer);
            }
            getNewScreenManager().endLifecycle();
            mLayout = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(getName(), "onDestroy() called on " + refId());

        Analytics.send("lifecycle_normal_destroy");

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // persistent state is not saved
        Log.i(TAG, "onSaveInstanceState: Ignoring persistent state save...");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // persistent state is not restored
        Log.i(TAG, "onRestoreInstanceState: Ignoring persistent state restore...");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The screen manager writes its state into outState before the framework saves its own.
        getNewScreenManager().onActivitySavingState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The class loader is set before any parcelled values are read, so the app's own
        // Parcelable classes in the bundle can be unmarshalled.
        savedInstanceState.setClassLoader(getClassLoader());
        super.onRestoreInstanceState(savedInstanceState);
        getNewScreenManager().onActivityRestoringState(savedInstanceState);
    }

    @SuppressWarnings("HardcodedFileSeparator")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult() called on " + refId() + ", requestCode: " + requestCode
                + ", resultCode: " + resultCode + ", data: " + data);
        super.onActivityResult(requestCode, resultCode, data);
        getNewScreenManager().onActivityResult(this, requestCode, resultCode, data);
        // Results also go to the billing controller, but only when billing is available.
        if (BillingUtils.isBillingAvailable())
            BriaGraph.INSTANCE.getBillingCtrl().handleActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("HardcodedFileSeparator")
    @Override
    protected void onNewIntent(Intent intent) {
        debug("onNewIntent() called on " + refId());
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent before the screen manager
        // handles it.
        setIntent(intent);
        Log.i(TAG, "Incoming intent " + intent);

        mScreenManager.handleIntent(intent);
    }

    public abstract IScreenBranding getScreenBranding();

    protected abstract int getLayoutResourceId();

    @SuppressWarnings("OverlyBroadCatchBlock")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Analytics.send("key_pressed", "keycode", String.valueOf(keyCode));
        debug("onKeyDown() called on " + refId());
        // Back gets the default handling, which ends in onBackPressed; other keys go to the screen
        // manager first and fall through to the default only when it returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            debug("Not forwarding the BACK press, it's handled in #onBackPressed()");
            return super.onKeyDown(keyCode, event);
        } else {
            return mScreenManager.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        Analytics.send("back_pressed");

        //Give back to screen manager first, see if visible unlock window, dialog, etc needs to
        //be dismissed for the back press
        if (mScreenManager.onBackPressed()) {
            return;
        }

        // double press back to close the app
        if (System.currentTimeMillis() - mLastBackPressTime > BACK_THRESHOLD) {
            String message = getString(R.string.tPressAgainToExit);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
        mLastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onLowMemory() {
        Log.d(getName(), "onLowMemory() called");
        super.onLowMemory();
        Analytics.send("memory_low");
        LogUtils.logMemoryInfo(this);
        Log.d(TAG, "Low memory.. clearing overhead");
        // Low-memory handling is handed to the presenter manager after the memory state is logged.
        getPresenterManager().onLowMemory();
    }

    // check PermissionHandler for more details on this flow
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        try {
            Log.i(TAG, "Request code: " + requestCode + ", permissions: " + Arrays.toString(permissions) + ", grant results: " +
                    Arrays.toString(results));
            // any time permissions are granted or denied, we store the decision in the settings
            // each permission is stored with its own grant result
            if (results.length > 0) {
                // Only index pairs present in both arrays are saved, so arrays of unequal length
                // cannot overrun; the flag passed is true when the result is PERMISSION_DENIED.
                for (int i = 0; i < Math.min(permissions.length, results.length); i++) {
                    PermissionHandler.savePermissionSetting(this, permissions[i], results[i] == PackageManager.PERMISSION_DENIED, Settings.get(getApplicationContext()));
                }
            }
            // the PresenterManager is responsible to notify the correct Presenter
            getPresenterManager().onRequestPermissionsResult(requestCode, permissions, results);
            getNewScreenManager().onRequestPermissionsResult(requestCode, permissions, results);
            // last but not least, notify the PermissionsObservable
            // we do NOT forward request code, permissions or results
            getPermissionsObservable().onRequestPermissionsResult();
        } catch (Exception e) {
            // Any exception is logged rather than thrown, so once one step throws, the
            // notifications after it are skipped.
            Log.fail(getName(), e);
        }
    }

    // call this to act on the explanation dialog being cancelled
    @Override
    public void explanationDialogCancelled(int requestCode) {
        // the PresenterManager is responsible to notify the correct Presenter
        getPresenterManager().explanationDialogCancelled(requestCode);
        // The presenter manager and then the screen manager hear of the cancellation.
        getNewScreenManager().explanationDialogCancelled(requestCode);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        debug("onPictureInPictureModeChanged() called with: isInPictureInPictureMode = ["
                + isInPictureInPictureMode + "], newConfig = [" + newConfig + "]");
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        getNewScreenManager().onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    @Override
    public boolean onPictureInPictureRequested() {
        Log.d(TAG, "onPictureInPictureRequested ");
        return super.onPictureInPictureRequested();
    }

    @Override
    protected void onUserLeaveHint() {
        debug("onUserLeaveHint");
        super.onUserLeaveHint();
        getNewScreenManager().onUserLeaveHint();
    }

    public void recolorStatusBar(int label, int icon) {
        Coloring coloring = BriaGraph.INSTANCE.getColoring();
        ESetting color = ESetting.ColorNavBar;
        // Call and wizard activities are matched by simple class name; the wizard check runs last,
        // so its color wins if both names match.
        if (getClass().getSimpleName().equals(ModuleClassFinder.instance.getCallActivityClass().getSimpleName())) {
            color = ESetting.ColorCallNavBar;
        }
        if (getClass().getSimpleName().equals(ModuleClassFinder.instance.getWizardActivityClass().getSimpleName())) {
            color = ESetting.ColorBrandDefault;
        }
        int statusBarColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(color));
        // The status bar takes a darkened version of the chosen setting color.
        getWindow().setStatusBarColor(Coloring.darkenColor(statusBarColor));

        String task = getString(label); // Activity title in Recents task manager
        // Holds the color from the chosen setting, the same value as statusBarColor before
        // darkening.
        int colorBrandDefault = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(color));
        int colorBrandDefaultContrast = Coloring.getContrastColor(colorBrandDefault);

        ActivityManager.TaskDescription taskDescription;
        // Chromebooks get a label-only task description; API 28 and up pass the icon resource id;
        // older versions need a Bitmap.
        if (Utils.System.isChromebook(getApplicationContext())) {
            taskDescription = new ActivityManager.TaskDescription(task);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            taskDescription = new ActivityManager.TaskDescription(task, icon, colorBrandDefault);
        } else {
            // The bitmap is either the raw resource or the drawable tinted with the contrast
            // color; the tinted branch casts to BitmapDrawable, so it throws ClassCastException if
            // colorDrawable returns another type.
            Bitmap icon2 = Settings.get(getApplicationContext()).getBool(ESetting.UseRawLogoImages) ?
                    BitmapFactory.decodeResource(getApplicationContext().getResources(), icon) :
                    ((BitmapDrawable) coloring.colorDrawable(
                            ContextCompat.getDrawable(getApplicationContext(), icon),
                            colorBrandDefaultContrast)
                    ).getBitmap();
            taskDescription = new ActivityManager.TaskDescription(task, icon2, colorBrandDefault);
        }
        setTaskDescription(taskDescription);
    }

    private void recolorNavigationBar() {
        // Unlike the status bar, navigation bar recoloring is skipped unless
        // FeatureRecolorNavigationBar is on; the color choice matches recolorStatusBar.
        boolean enabled = Settings.get(getApplicationContext()).getBool(ESetting.FeatureRecolorNavigationBar);
        if (!enabled) {
            return;
        }
        ESetting color = ESetting.ColorNavBar;
        if (getClass().getSimpleName().equals(ModuleClassFinder.instance.getCallActivityClass().getSimpleName())) {
            color = ESetting.ColorCallNavBar;
        }
        if (getClass().getSimpleName().equals(ModuleClassFinder.instance.getWizardActivityClass().getSimpleName())) {
            color = ESetting.ColorBrandDefault;
        }
        int navColor = Coloring.decodeColor(Settings.get(getApplicationContext()).getStr(color));
        getWindow().setNavigationBarColor(Coloring.darkenColor(navColor));
    }

    public static void setFocusedActivity(AbstractActivity activity) {
        mFocusedActivity = new WeakReference<>(activity);
    }

    public static AbstractActivity getFocusedActivity() {
        // Null when no activity was ever focused, when the referenced one was collected, or when
        // it is neither started nor resumed; a focused activity that has been stopped, in state
        // CREATED, yields null.
        if (mFocusedActivity == null) {
            return null;
        }
        AbstractActivity activity = mFocusedActivity.get();
        if (activity == null) {
            return null;
        }
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (state == Lifecycle.State.RESUMED || state == Lifecycle.State.STARTED) {
            return activity;
        }
        return null;
    }

    @Override
    public void onPermissionRequest(@NonNull String aPermission,
                                    int aRequestCode, @NonNull String aExplanation) {
        Log.d(getName(), "onPermissionRequest() called on " + refId());
        // A backgrounded app first brings this activity to the front with REORDER_TO_FRONT; the
        // coordinator then makes the request, and with no coordinator the request is dropped.
        if (BriaGraph.INSTANCE.getBackgroundOrForegroundObservable().getCurrentState()
                == BackgroundOrForegroundState.Background) {
            Intent intent = new Intent(this, this.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        AbstractScreen coordinator = (AbstractScreen) mScreenManager.getCoordinator();
        if (coordinator != null) {
            coordinator.requestPermission(aPermission, aRequestCode, aExplanation);
        }
    }

    @Override
    public void onMultiplePermissionRequest(@NonNull Set<String> permissions, int aRequestCode,
                                            @NonNull String aExplanation) {
        Log.d(getName(), "onMultiplePermissionRequest() called on " + refId());
        // Same flow as onPermissionRequest, for a set of permissions.
        if (BriaGraph.INSTANCE.getBackgroundOrForegroundObservable().getCurrentState() == BackgroundOrForegroundState.Background) {
            Intent intent = new Intent(this, this.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        AbstractScreen coordinator = (AbstractScreen) mScreenManager.getCoordinator();
        if (coordinator != null) {
            coordinator.requestMultiplePermissions(permissions, aRequestCode, aExplanation);
        }
    }
}
