/*
 * Builds random strings of any length from concatenated random UUIDs.
 */
package org.cocos2dx.javascript.util;

import java.util.UUID;

/**
 * 游戏ID工具类
 */
public class GameIDUtil {

    /**
     * 生成指定长度的随机字符串，由UUID拼接截取而成（36即一个完整的UUID）
     *
     * @param length 字符串长度
     * @return 随机字符串
     */
    public static String createUUIDString(int length) {
        StringBuilder builder = new StringBuilder();
        // For length 40, two 36-character UUIDs are appended and the first 40 characters kept.
        // Length 0 appends nothing.
        while (builder.length() < length) {
            builder.append(UUID.randomUUID().toString());
        }
        return builder.substring(0, length);
    }
}
