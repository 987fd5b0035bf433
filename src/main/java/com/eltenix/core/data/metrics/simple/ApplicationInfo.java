/*
 * Records the package name and, when the package manager can look it up, the version name, under
 * the code applicationInfo.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.content.pm.PackageManager;

import com.eltenix.core.data.metrics.Metric;

/**
 * The application's package and version
 */
public final class ApplicationInfo extends Metric {

    private static final long serialVersionUID = 1L;

    public ApplicationInfo(final Context context) {
        super("applicationInfo");
        put("package", context.getPackageName());
        try {
            put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
