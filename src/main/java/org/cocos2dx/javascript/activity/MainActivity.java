/*
 * Keeps the system clipboard service in a static field for static callers, and hands the
 * application context to DeviceUtil when the activity is created.
 */
package org.cocos2dx.javascript.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import org.cocos2dx.javascript.util.DeviceUtil;

/**
 * 游戏主界面
 * 启动时保存剪贴板服务并初始化设备信息工具类
 */
public class MainActivity extends Activity {
    /**
     * Shared by all instances. Each onCreate overwrites it, and it stays null until the first one
     * runs.
     */
    private static ClipboardManager mClipboardManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        DeviceUtil.init(getApplicationContext());
    }

    /**
     * 获取剪贴板服务，onCreate之前为null
     *
     * @return 剪贴板服务
     */
    public static ClipboardManager getClipboardManager() {
        return mClipboardManager;
    }
}
