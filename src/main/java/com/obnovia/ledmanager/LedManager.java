package com.obnovia.ledmanager;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Thin wrapper that keeps no LED or beep state of its own. Every call is forwarded to the
 * ActivityManager fetched in the constructor, so each result reflects whatever that service
 * reports at the time of the call.
 */
public class LedManager {

    private ActivityManager mActivityManager;//服务管理器
    private Context context;

    /**
     * The system service is looked up once. Each method then dereferences it, so a null result
     * from getSystemService would surface only on the first LED or beep call.
     */
    public LedManager(Context ctx) {
        this.context = ctx;
        mActivityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

    }

    /**
     * 红灯
     *
     * @param whether true 打开，false 关闭
     */
    public void showRed(boolean whether) {
        mActivityManager.showRed(whether);
    }

    /**
     * 蓝灯
     *
     * @param whether true 打开，false 关闭
     */
    public void showBlue(boolean whether) {
        mActivityManager.showBlue(whether);
    }

    /**
     * 绿灯
     *
     * @param whether true 打开，false 关闭
     */
    public void showGreen(boolean whether) {
        mActivityManager.showGreen(whether);
    }

    /**
     * 黄灯
     *
     * @param whether true 打开，false 关闭
     */
    public void showYellow(boolean whether) {
        mActivityManager.showYellow(whether);
    }

    /**
     * 播放蜂鸣声
     *
     * @param start true 打开， false 关闭
     * @param mode  蜂鸣模式
     * @param time  鸣叫时间
     */
    public void playBeep(boolean start, int mode, int time) {
        // Arguments are passed through unchanged, with no range check on mode or time in this
        // class.
        mActivityManager.playBeep(start, mode, time);
    }

    /**
     * 红灯是否亮着
     */
    public boolean isRedLedShow() {
        return mActivityManager.isRedLedShow();
    }

    /**
     * 蓝灯是否亮着
     */
    public boolean isBlueLedShow() {
        return mActivityManager.isBlueLedShow();
    }

    /**
     * 绿灯是否亮着
     */
    public boolean isGreenLedShow() {
        return mActivityManager.isGreenLedShow();
    }

    /**
     * 黄灯是否亮着
     */
    public boolean isYellowLedShow() {
        return mActivityManager.isYellowLedShow();
    }

    /**
     * 灯是否全灭
     */
    public boolean isAllLedHide() {
        // Answered by the service, not derived from the four single-colour queries.
        return mActivityManager.isAllLedHide();
    }

    /**
     * 灯是否全亮
     */
    public boolean isAllLedShow() {
        return mActivityManager.isAllLedShow();
    }

}
