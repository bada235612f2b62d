package org.cocos2dx.javascript.util;

import android.content.Context;

/**
 * 应用配置工具类
 * 在应用自己的SharedPreferences文件中读写配置项
 */
public class AppConfigUtils {
    private static final String PREF_NAME = "app_config";

    /**
     * 读取配置项
     *
     * @param context 上下文对象
     * @param key     配置项的键
     * @return 保存的值，没有保存时返回空字符串
     */
    public static String getStringFromPrefenence(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * 保存配置项
     *
     * @param context 上下文对象
     * @param key     配置项的键
     * @param value   要保存的值
     */
    public static void saveStringToPrefenence(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
