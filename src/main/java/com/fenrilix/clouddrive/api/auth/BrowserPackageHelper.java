/*
 * Picks the package of an installed web browser, favouring one that offers a Custom Tabs service,
 * and keeps the choice in a process-wide singleton. getPackageNameToUse asks the PackageManager
 * for activities that handle a generic http VIEW intent and keeps only those that isFullBrowser
 * accepts. It returns the first of these whose package also declares the Custom Tabs service, and
 * otherwise falls back to the first full browser. A found name is cached in the instance; when
 * nothing qualifies, null is returned and the lookup runs again on the next call.
 */
package com.fenrilix.clouddrive.api.auth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.VisibleForTesting;

import java.util.Iterator;
import java.util.List;

/**
 * Helper class that gives a custom tabs browser package to use.
 */
public class BrowserPackageHelper {
    /**
     * A sample http address, so that queryIntentActivities lists the apps that open ordinary web
     * links.
     */
    @VisibleForTesting
    static final Intent BROWSER_INTENT =
            new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

    /**
     * Service action declared by browsers that support Custom Tabs; hasWarmupService probes each
     * candidate package for it.
     */
    @VisibleForTesting
    static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";

    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";

    private static BrowserPackageHelper sInstance;

    /**
     * Cached result of getPackageNameToUse; while it is null, each call repeats the PackageManager
     * lookup.
     */
    private String mPackageNameToUse;

    /**
     * Gets singleton instance of this class.
     */
    public static synchronized BrowserPackageHelper getInstance() {
        if (sInstance == null) {
            sInstance = new BrowserPackageHelper();
        }
        return sInstance;
    }

    /**
     * Drops the singleton, so the next getInstance builds a fresh instance with an empty cache.
     */
    @VisibleForTesting
    static synchronized void clearInstance() {
        sInstance = null;
    }

    private BrowserPackageHelper() {
        /* no-op */
    }

    public String getPackageNameToUse(Context context) {
        if (mPackageNameToUse != null) return mPackageNameToUse;

        // Get all apps that can handle VIEW intents, along with their intent filters.
        PackageManager pm = context.getPackageManager();
        // GET_RESOLVED_FILTER makes the PackageManager fill ResolveInfo.filter, which
        // isFullBrowser reads.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(BROWSER_INTENT,
                PackageManager.GET_RESOLVED_FILTER);

        ResolveInfo lastResortBrowserInfo = null;
        for (ResolveInfo info : resolvedActivityList) {
            if (!isFullBrowser(info)) continue;

            // Remember the first package that is a full browser.
            if (null == lastResortBrowserInfo) {
                lastResortBrowserInfo = info;
            }

            // Prefer a browser that has custom tabs.
            if (hasWarmupService(pm, info.activityInfo.packageName)) {
                mPackageNameToUse = info.activityInfo.packageName;
                return mPackageNameToUse;
            }
        }

        if (null == lastResortBrowserInfo) {
            mPackageNameToUse = null;
        } else {
            mPackageNameToUse = lastResortBrowserInfo.activityInfo.packageName;
        }

        return mPackageNameToUse;
    }

    /**
     * True when the given package declares a service for the Custom Tabs action.
     */
    private boolean hasWarmupService(PackageManager pm, String packageName) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
        serviceIntent.setPackage(packageName);
        return (pm.resolveService(serviceIntent, 0) != null);
    }

    /**
     * Check if the provided app is a full browser.
     * A full browser responds for both http and https and has no authority.
     */
    public boolean isFullBrowser(ResolveInfo resolveInfo) {
        IntentFilter filter = resolveInfo.filter;
        if (!filter.hasAction(Intent.ACTION_VIEW)
                || !filter.hasCategory(Intent.CATEGORY_BROWSABLE)
                || filter.schemesIterator() == null) {
            return false;
        }

        // A filter restricted to particular hosts opens only some sites, so it does not count as a
        // general browser.
        if (filter.authoritiesIterator() != null) {
            return false;
        }

        boolean supportsHttp = false;
        boolean supportsHttps = false;

        Iterator<String> schemeIter = filter.schemesIterator();
        // Returns as soon as both http and https have been seen; a filter that lists only one of
        // the two ends with false.
        while (schemeIter.hasNext()) {
            String scheme = schemeIter.next();
            supportsHttp |= SCHEME_HTTP.equals(scheme);
            supportsHttps |= SCHEME_HTTPS.equals(scheme);

            if (supportsHttp && supportsHttps) {
                return true;
            }
        }

        return false;
    }
}
