package com.TorbeRo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Looks up the labels of the app's screens. */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * Returns the manifest label of the activity named at this index of activity_000_classes, or
     * the application's label out of range.
     */
    static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the application's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
