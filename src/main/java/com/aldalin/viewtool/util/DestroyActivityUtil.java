/*
 * Holds every activity that registers itself in one static list, so exit can finish them all and
 * then empty the list.
 */
package com.aldalin.viewtool.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class DestroyActivityUtil {
    private static final List<Activity> activityList = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}
