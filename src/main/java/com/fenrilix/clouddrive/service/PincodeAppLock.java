/*
 * Shows the PIN unlock screen when a protected activity resumes after the app has been inactive
 * for longer than the current timeout. Pausing a protected activity records the time, and resuming
 * one compares the elapsed seconds with the timeout. init creates the singleton, and refresh adds
 * the lifecycle callbacks only while the PIN setting is on, so it needs calling again after that
 * setting changes. An extended timeout applies to the next check only.
 */
package com.fenrilix.clouddrive.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.fenrilix.clouddrive.Settings;
import com.fenrilix.clouddrive.ui.PincodeActivity;
import com.fenrilix.clouddrive.ui.login.LoginActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Module responsible for locking/unlocking the whole app via Pin screen.
 */
public class PincodeAppLock implements Application.ActivityLifecycleCallbacks {

    /**
     * Both values are in seconds and are compared with getSecondsSinceLastActive.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 3;
    private static final int EXTENDED_TIMEOUT_SECONDS = 60;

    /**
     * Null until init is called, so getInstance must not be used before then.
     */
    private static PincodeAppLock instance;
    private Application app;
    private Date lastActiveDate;

    private int currentTimeout;

    private PincodeAppLock(Application app) {
        currentTimeout = DEFAULT_TIMEOUT_SECONDS;
        this.app = app;
    }

    public static PincodeAppLock getInstance() {
        return instance;
    }

    public static void init(Application app) {
        instance = new PincodeAppLock(app);
        instance.refresh();
    }

    public void refresh() {
        // Unregistering first means repeated calls to refresh leave at most one registration, and
        // none when the PIN is off.
        app.unregisterActivityLifecycleCallbacks(this);
        if (Settings.getInstance().isPinActivated()) {
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Public so code outside the lifecycle callbacks can also mark the app as active.
     */
    public void storeLastActiveDate() {
        lastActiveDate = new Date();
    }

    /**
     * Allows up to 60 seconds away for the next resume check only, because shouldShowUnlockScreen
     * puts the default back after reading it.
     */
    public void setExtendedTimeout() {
        setCurrentTimeout(EXTENDED_TIMEOUT_SECONDS);
    }

    /**
     * The PIN and login screens neither record activity nor trigger the lock, so resuming the
     * unlock screen does not start another unlock screen.
     */
    private static final Set<String> IGNORED_ACTIVITY_NAMES = new HashSet<>(Arrays.asList(
            PincodeActivity.class.getName(),
            LoginActivity.class.getName()
    ));


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isProtectedActivity(activity)) {
            storeLastActiveDate();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isProtectedActivity(activity)) {
            if (shouldShowUnlockScreen()) {
                Intent intent = PincodeActivity.createIntent(app, PincodeActivity.Flow.UNLOCK);
                // Needed because the activity is started from the application context, which has
                // no task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    private boolean isProtectedActivity(Activity activity) {
        String name = activity.getClass().getName();
        return !IGNORED_ACTIVITY_NAMES.contains(name);
    }

    private boolean shouldShowUnlockScreen() {
        if (!Settings.getInstance().isUserLogged() || !Settings.getInstance().isPinActivated()) {
            // No need to show the lock screen
            return false;
        }

        // Null before the first protected pause and again after a lock has been shown, so the next
        // protected resume locks in both cases.
        if (lastActiveDate == null) {
            // No recorded activity yet, so lock
            return true;
        }

        // Pin timeout is set up, so we first check if currently set timeout is expired.
        int currentPinTimeout = getCurrentTimeout();

        // Resetting before the comparison uses up an extended timeout on exactly this one check,
        // whether or not it locks.
        setCurrentTimeout(DEFAULT_TIMEOUT_SECONDS);

        // With the default of 3, a resume 2 seconds after the pause passes and one after 5 seconds
        // locks. After setExtendedTimeout, 45 seconds passes. A lock also clears lastActiveDate.
        if (getSecondsSinceLastActive() < currentPinTimeout) {
            // Still within the timeout limit.
            return false;
        }
        // By default show the lock screen.
        lastActiveDate = null;
        return true;
    }

    private int getCurrentTimeout() {
        return currentTimeout;
    }

    private void setCurrentTimeout(int currentTimeout) {
        this.currentTimeout = currentTimeout;
    }


    private int getSecondsSinceLastActive() {
        // The difference in milliseconds is divided to whole seconds, and the absolute value keeps
        // the count positive if the clock moves backwards.
        return Math.abs((int) ((new Date().getTime() - lastActiveDate.getTime()) / 1000));
    }
}
