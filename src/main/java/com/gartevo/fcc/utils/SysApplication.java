/*
 * Keeps two separate groups of activities so each group can be closed at once. Activities are
 * appended with addActivity or addSecActivity. exit calls finish on every non-null entry of the
 * first group, secExit does the same for the second. The single instance comes from the
 * synchronized getInstance through the private constructor.
 */
package com.gartevo.fcc.utils;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class SysApplication extends Application {
    /**
     * Activities registered by addActivity, finished by exit in insertion order.
     */
    private List<Activity> firstList = new LinkedList<Activity>();
    /**
     * Activities registered by addSecActivity, finished by secExit.
     */
    private List<Activity> secondList = new LinkedList<Activity>();
    private static SysApplication instance;

    private SysApplication() {
    }

    // 单例模式中获取唯一的SysApplication 实例
    public static synchronized SysApplication getInstance() {
        if (null == instance) {
            instance = new SysApplication();
        }
        return instance;

    }

    // 添加Activity 到容器中
    public void addActivity(Activity activity) {
        firstList.add(activity);
    }

    public void addSecActivity(Activity activity) {
        secondList.add(activity);
    }

    // 遍历所有Activity 并finish
    public void exit() {
        for (Activity activity : firstList) {
            if (activity != null)
                activity.finish();
        }

    }

    public void secExit() {
        for (Activity activity : secondList) {
            if (activity != null)
                activity.finish();
        }

    }

}
