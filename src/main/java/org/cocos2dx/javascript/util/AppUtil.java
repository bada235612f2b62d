/*
 * Static helpers that read the clipboard, manifest metadata and version info, check for and launch
 * other installed apps, and test whether this app is in the foreground or background. Clipboard
 * reads and writes go through the manager held by MainActivity, so they do nothing, or return
 * empty, while that manager is null. getInviteCode combines a first-launch flag in private
 * preferences with getClipboardText to pull an invite code from the clipboard, and returns empty
 * once that flag has been cleared. launchApp and openUrlByApp call isAppInstalled first and build
 * their intent from its answer. Most failures are logged and turned into fallbacks such as an
 * empty string, 0 or a default version.
 */
package org.cocos2dx.javascript.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.cocos2dx.javascript.activity.MainActivity;

/**
 * 应用工具类
 * 提供应用相关的常用功能，包括应用信息获取、安装检测、版本管理、
 * 剪贴板操作、邀请码处理等功能
 *
 */
public class AppUtil {
    private static final String TAG = "AppUtil";
    
    // SharedPreferences相关常量
    private static final String PREF_NAME = "app_preferences";
    /**
     * Preference key for the first-launch flag; getInviteCode reads it with true as the default
     * and then sets it false.
     */
    private static final String KEY_FIRST_LAUNCH = "is_first_launch";
    /**
     * Fallback returned by several of the String getters when a value can't be read.
     */
    private static final String DEFAULT_VALUE = "";

    // 默认的租户名称
    private static final String DEFAULT_TENANT = "8793736476019527347";
    // 渠道号元数据键
    private static final String META_KEY_CHANNEL = "app_channel";
    // 初始版本号
    private static final String META_KEY_INIT_VERSION = "app_init_version";

    /**
     * 复制文本到剪贴板
     *
     * @param context 上下文对象
     * @param text    要复制的文本
     */
    public static void copyText(Context context, String text) {
        // The manager comes from MainActivity, not from the context argument; when it is null
        // nothing is copied.
        ClipboardManager clipboardManager = MainActivity.getClipboardManager();
        if (clipboardManager != null) {
            // A null label is passed, so the clip carries only the plain text.
            ClipData clipData = ClipData.newPlainText(null, text);
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    /**
     * 退出应用
     * 使用Process.killProcess强制结束应用进程
     */
    public static void exitApp() {
        // Ends this process by its own pid and then also calls System.exit(0); callers should not
        // expect code after this call to run.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }



    /**
     * 获取应用渠道号
     *
     * @param context 上下文对象
     * @return 固定的渠道号
     */
    public static String getChannel(Context context) {
        // Returns this constant whatever context is passed; the manifest value is read separately
        // by getChannelFromApk.
        return "8070450532248258898";
    }

    /**
     * 从应用清单的元数据中获取渠道号
     *
     * @param context 上下文对象
     * @return 渠道号，如果获取失败则返回空字符串
     */
    public static String getChannelFromApk(Context context) {
        // A null context gives the empty fallback instead of an exception.
        if (context == null) {
            return DEFAULT_VALUE;
        }
        try {
            // GET_META_DATA is needed for metaData to be filled in; any failure, including an
            // unknown package, is logged and mapped to the empty fallback.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A numeric value arrives as a number, so it is turned into text like the init version.
            Object channel = info.metaData == null ? null : info.metaData.get(META_KEY_CHANNEL);
            return channel == null ? DEFAULT_VALUE : channel.toString();
        } catch (Exception e) {
            Log.e(TAG, "getChannelFromApk: error reading channel", e);
            return DEFAULT_VALUE;
        }
    }

    /**
     * 获取剪贴板中的文本内容
     * 如果剪贴板为空或不包含文本，返回空字符串
     *
     * @param context 上下文对象
     * @return 剪贴板中的文本内容
     */
    public static String getClipboardText(Context context) {
        // Only the first clip item is read; a null manager, a null clip, a null item or an item
        // without text all end in the empty fallback.
        ClipboardManager clipboardManager = MainActivity.getClipboardManager();
        if (clipboardManager != null) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null) {
                    CharSequence text = item.getText();
                    if (text != null) {
                        return text.toString();
                    }
                }
            }
        }
        return DEFAULT_VALUE;
    }

    /**
     * 获取应用的初始版本号
     *
     * @param context 上下文对象
     * @return 应用的初始版本号，如果获取失败则返回"1.0.0.0"
     */
    public static String getInitVersion(Context context) {
        if (context == null) {
            Log.w(TAG, "getInitVersion: context is null");
            return "1.0.0.0";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info == null || info.metaData == null) {
                Log.w(TAG, "getInitVersion: ApplicationInfo or metaData is null");
                return "1.0.0.0";
            }
            
            // get is used instead of getString because a numeric-looking manifest value is stored
            // as a number; toString turns it back into text.
            Object version = info.metaData.get(META_KEY_INIT_VERSION);
            if (version == null) {
                Log.w(TAG, "getInitVersion: version value is null");
                return "1.0.0.0";
            }
            
            String versionStr = version.toString();
            if (TextUtils.isEmpty(versionStr)) {
                Log.w(TAG, "getInitVersion: version value is empty");
                return "1.0.0.0";
            }
            
            return versionStr;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getInitVersion: Package name not found", e);
            return "1.0.0.0";
        } catch (Exception e) {
            Log.e(TAG, "getInitVersion: Unexpected error", e);
            return "1.0.0.0";
        }
    }

    /**
     * 获取邀请码
     * 从剪贴板中解析邀请码，仅在首次启动时读取
     *
     * @param context 上下文对象
     * @return 邀请码，如果未找到则返回空字符串
     */
    public static String getInviteCode(Context context) {
        if (context == null) {
            Log.w(TAG, "getInviteCode: context is null");
            return DEFAULT_VALUE;
        }

        // Private preferences hold the first-launch flag; a missing key defaults to true, so the
        // first call on a fresh install counts as a first launch.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean isFirstLaunch = sharedPreferences.getBoolean(KEY_FIRST_LAUNCH, true);

        if (!isFirstLaunch) {
            Log.d(TAG, "getInviteCode: not first launch, skipping clipboard check");
            return DEFAULT_VALUE;
        }

        // 首次启动，标记为非首次启动
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is cleared before the clipboard is read, so it goes false even when no code is
        // found, and every later call returns empty; apply writes it asynchronously.
        editor.putBoolean(KEY_FIRST_LAUNCH, false);
        editor.apply();

        String clipboardText = getClipboardText(context);
        if (TextUtils.isEmpty(clipboardText)) {
            Log.d(TAG, "getInviteCode: clipboard is empty");
            return DEFAULT_VALUE;
        }

        Log.d(TAG, "getInviteCode: clipboard content length: " + clipboardText.length());
        String targetStr = "inviteCode=";
        if (clipboardText.contains(targetStr)) {
            try {
                // Only the first occurrence of the key is used if the text contains it more than
                // once.
                int indexOf = clipboardText.indexOf(targetStr);
                if (indexOf != -1) {
                    int start = indexOf + targetStr.length();
                    // For clipboard text "x?inviteCode=AB12&src=y", start points just past
                    // "inviteCode=", the next & marks the end and the result is "AB12"; with no &
                    // the rest of the text is taken.
                    int end = clipboardText.indexOf("&", start);
                    String result;
                    if (end != -1) {
                        result = clipboardText.substring(start, end);
                    } else {
                        result = clipboardText.substring(start);
                    }
                    // An empty value, as in "inviteCode=&a=1", falls through to the empty fallback
                    // below.
                    if (!TextUtils.isEmpty(result)) {
                        Log.d(TAG, "getInviteCode: found invite code: " + result);
                        return result;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getInviteCode: error parsing invite code", e);
            }
        }

        Log.d(TAG, "getInviteCode: no invite code found in clipboard");
        return DEFAULT_VALUE;
    }

    /**
     * 获取应用的包名
     *
     * @param context 上下文对象
     * @return 应用的包名，如果获取失败则返回空字符串
     */
    public static String getPackageName(Context context) {
        // A null context gives the empty fallback.
        if (context == null) {
            return DEFAULT_VALUE;
        }
        return context.getPackageName();
    }

    /**
     * 获取应用的租户名称
     *
     * @param context 上下文对象
     * @return 默认租户
     */
    public static String getTenant(Context context) {
        // Returns the constant whatever context is passed.
        return DEFAULT_TENANT;
    }

    /**
     * 获取应用的版本号
     *
     * @param context 上下文对象
     * @return 应用的版本号，如果获取失败则返回0
     */
    public static int getVersionCode(Context context) {
        // Any exception, including one from a null context, is printed and 0 is returned.
        try {
            return context.getPackageManager()
                          .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取应用的版本名称
     *
     * @param context 上下文对象
     * @return 应用的版本名称，如果获取失败则返回空字符串
     */
    public static String getVersionName(Context context) {
        // Any exception is printed and the empty fallback is returned.
        try {
            return context.getPackageManager()
                          .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DEFAULT_VALUE;
    }

    /**
     * 检查指定包名的应用是否已安装
     *
     * @param context     上下文对象
     * @param packageName 要检查的应用包名
     * @return true表示已安装，false表示未安装或检查过程出错
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // Stays false unless the lookup below returns without throwing.
        boolean isAppInstalled = false;
        if (context == null) {
            return isAppInstalled;
        }

        if (TextUtils.isEmpty(packageName)) {
            return isAppInstalled;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their
            // data, so those count as installed too.
            packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is the normal false case, yet its stack trace is still printed.
            e.printStackTrace();
        }
        return isAppInstalled;
    }

    /**
     * 检查应用是否在后台运行
     *
     * @param context 上下文对象
     * @return true表示在后台运行，false表示在前台
     */
    public static boolean isBackground(final Context context) {
        // A null context reports false, the same answer as a foreground app.
        if (context == null) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isBackground = false;
        if (activityManager != null) {
            // Scans running processes for one named exactly like this package; if none matches,
            // the result stays false.
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    // Only IMPORTANCE_BACKGROUND counts; any other level, such as visible or
                    // service, reports false.
                    isBackground = (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
                    break;
                }
            }
        }
        return isBackground;
    }

    /**
     * 检查指定的Activity是否在前台显示
     *
     * @param context 上下文对象
     * @param clazz   要检查的Activity类
     * @return true表示在前台显示，false表示未在前台或检查出错
     */
    public static boolean isForeground(Context context, Class clazz) {
        if (context == null) {
            return false;
        }
        if (clazz == null) {
            return false;
        }
        try {

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most one task, the most recent, so only its top activity is compared.
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
            if (task != null) {
                if (task.size() == 0)
                    return false;
                String className = clazz.getName();
                for (ActivityManager.RunningTaskInfo taskInfo : task) {
                    if (taskInfo.topActivity != null &&
                            taskInfo.topActivity.getClassName().contains(className)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while querying tasks is reported as not in the foreground.
            return false;
        }
        return false;
    }

    /**
     * 启动指定包名的应用
     *
     * @param context     上下文对象
     * @param packageName 要启动的应用包名
     */
    public static void launchApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // isAppInstalled also returns false for a null context, so this return comes before
        // getPackageManager is used.
        if (!isAppInstalled(context, packageName)) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // 没有启动入口的应用无法启动
        if (intent == null) {
            return;
        }
        // NEW_TASK lets a non-activity context start the app; CLEAR_TOP drops activities above an
        // existing instance of the target in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 通过应用或浏览器打开指定URL
     * 如果目标应用已安装，则直接打开应用；否则通过浏览器打开
     *
     * @param context     上下文对象
     * @param appUrl      应用URL
     * @param packageName 应用包名
     * @param url         浏览器URL
     */
    public static void openUrlByApp(Context context, String appUrl, String packageName, String url) {
        // An empty package name returns without opening anything, even when a browser URL is
        // given.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        // 检查目标应用是否已安装
        boolean isAppInstalled = isAppInstalled(context, packageName);

        // 创建Intent并设置URL
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // 根据应用是否安装选择目标URL
        String targetUrl = isAppInstalled ? appUrl : url;

        // With the app installed, appUrl is opened and pinned to packageName; otherwise url is
        // opened with no package set, so any handler such as a browser may take it.
        intent.setData(Uri.parse(targetUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 如果应用已安装，设置目标包名
        if (isAppInstalled) {
            // Pinning the package makes only that app handle appUrl. If it can't, the browser
            // URL is opened instead, unpinned.
            intent.setPackage(packageName);
        }

        // 启动应用或浏览器
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(url));
            intent.setPackage(null);
            // This second start is outside the try, so an ActivityNotFoundException from it
            // reaches the caller.
            context.startActivity(intent);
        }
    }
}
