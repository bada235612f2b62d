/*
 * Collects device identifiers and hardware details: a persisted device id, Android ID, MAC
 * address, advertising ids from the Adjust SDK, memory size, sensor types, locale and build
 * fields. Methods that use mContext need init to have run first, and init also starts the
 * asynchronous Google advertising id lookup so mGoogleAdId can be filled before later reads.
 * getDeviceId caches its result in mDeviceId and in preferences through AppConfigUtils, trying the
 * MAC address, then the Android ID, then a generated value. Most failures return an empty string
 * or "0.00" instead of throwing.
 */
package org.cocos2dx.javascript.util;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;

import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 设备信息工具类
 * 负责采集设备相关信息，包括设备基本信息、硬件信息和系统信息
 *
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * Set only by init and used by every lookup here that needs a system service, preferences or
     * the Adjust call.
     */
    private static Context mContext = null;
    /**
     * 1,048,576 bytes; byteToMBString divides by it.
     */
    private static final long BYTES_PER_MB = 1024 * 1024;
    /**
     * Holds the id after the first getDeviceId call; later calls return it without reading
     * preferences.
     */
    private static String mDeviceId = null;

    /**
     * Filled by the Adjust callback once the lookup started by init or getGoogleAdId completes.
     */
    private static String mGoogleAdId;
    /**
     * A MAC equal to this constant is treated the same as no address by both lookups in
     * getMacAddress.
     */
    private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";
    private static final String PREF_KEY_AID = "aid";

    private DeviceUtil() {}

    /**
     * 将字节数转换为MB单位的字符串（保留两位小数）
     *
     * @param byteValue 字节数
     * @return 转换后的MB字符串表示，不足1MB时返回空字符串
     */
    private static String byteToMBString(long byteValue) {
        // Values under one MB give an empty string, not "0.xx"; for 3,221,225,472 bytes the result
        // is "3072.00".
        if (byteValue < BYTES_PER_MB) {
            return "";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format((double) byteValue / BYTES_PER_MB);
    }

    /**
     * 获取Adjust的广告ID
     *
     * @return Adjust广告ID，如果获取失败则返回空字符串
     */
    public static String getAdjustId() {
        // Logging the Google ad id also starts its lookup again if it is still empty.
        Log.i(TAG, "getGoogleAdId: " + getGoogleAdId());
        String adid = Adjust.getAdid();
        if (TextUtils.isEmpty(adid)) {
            return "";
        }
        return adid;
    }

    /**
     * 获取Android ID
     *
     * @return Android ID，如果获取失败则返回空字符串
     */
    public static String getAndroidId() {
        // The fixed comparison value is rejected the same way as an empty id.
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId) || TextUtils.equals("0000000000000000", androidId)) {
            return "";
        }
        return androidId;
    }

    /**
     * 获取设备所在国家/地区代码
     *
     * @return 国家/地区代码（如：CN、US等）
     */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * 获取设备品牌
     *
     * @return 设备品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取设备唯一标识
     * 获取优先级：1. 已保存的ID 2. MAC地址 3. Android ID 4. 随机UUID
     *
     * @return 设备唯一标识
     */
    public static String getDeviceId() {
        if (!TextUtils.isEmpty(mDeviceId)) {
            return mDeviceId;
        }

        // A stored id wins over any fresh lookup, so once saved the same id is returned across
        // launches even if the MAC or Android ID changes.
        String deviceId = AppConfigUtils.getStringFromPrefenence(mContext, PREF_KEY_AID);

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getMacAddress();

            if (TextUtils.isEmpty(deviceId)) {
                // 如果MAC地址获取失败，尝试Android ID
                deviceId = getAndroidId();
            }

            // If no source gives a value, an "a-" prefixed string from GameIDUtil is used; only a
            // newly derived id is saved, a value read from preferences is not written back.
            if (TextUtils.isEmpty(deviceId)) {
                // 最后使用UUID作为备选
                deviceId = "a-" + GameIDUtil.createUUIDString(36);
            }
            // 保存到持久化存储
            AppConfigUtils.saveStringToPrefenence(mContext, PREF_KEY_AID, deviceId);
        }

        Log.i(TAG, "getDeviceId, deviceId: " + deviceId);
        mDeviceId = deviceId;
        return deviceId;
    }

    /**
     * 获取设备型号
     *
     * @return 设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备产品名称
     *
     * @return 设备产品名称
     */
    public static String getDeviceProduct() {
        return Build.PRODUCT;
    }

    /**
     * 获取Google广告ID
     *
     * @return Google广告ID，如果获取失败则返回空字符串
     */
    public static String getGoogleAdId() {
        if (TextUtils.isEmpty(mGoogleAdId)) {
            Adjust.getGoogleAdId(mContext, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String id) {
                    Log.i(TAG, "getGoogleAdId, adId: " + id);
                    mGoogleAdId = id;
                }
            });
        }
        // This check runs right after the lookup starts, so the return is whatever the callback
        // has stored by then, which can be empty on early calls.
        if (TextUtils.isEmpty(mGoogleAdId)) {
            return "";
        }
        return mGoogleAdId;
    }

    /**
     * 获取设备系统语言
     *
     * @return 系统语言代码（如：zh、en等）
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取设备MAC地址
     * 这里会尝试两种方法获取MAC地址：
     * 1. 通过WifiManager获取
     * 2. 通过NetworkInterface获取
     *
     * @return 设备MAC地址，如果获取失败则返回空字符串
     */
    public static String getMacAddress() {
        String macAddress = "";
        
        try {
            // 方法1：使用WifiManager获取
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi MAC is returned when it is non-empty and differs from DEFAULT_MAC_ADDRESS;
            // otherwise the interface scan runs.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String wifiMac = wifiInfo.getMacAddress();
            if (!TextUtils.isEmpty(wifiMac) && !DEFAULT_MAC_ADDRESS.equals(wifiMac)) {
                return wifiMac;
            }
            
            // 方法2：使用NetworkInterface获取
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Only interfaces named wlan0 or eth0, compared without case, are considered.
                if (nif.getName().equalsIgnoreCase("wlan0") || nif.getName().equalsIgnoreCase("eth0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        continue;
                    }
                    StringBuilder macAddressBuilder = new StringBuilder();
                    for (byte mac : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon; a negative byte
                        // such as (byte) 0xAB still gives "AB:".
                        macAddressBuilder.append(String.format("%02X:", mac));
                    }
                    if (macAddressBuilder.length() > 0) {
                        // Removes the trailing colon, so bytes AB, 01 give "AB:01".
                        macAddressBuilder.deleteCharAt(macAddressBuilder.length() - 1);
                    }
                    String interfaceMac = macAddressBuilder.toString();
                    if (!TextUtils.isEmpty(interfaceMac) && !DEFAULT_MAC_ADDRESS.equals(interfaceMac)) {
                        macAddress = interfaceMac;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null manager, leaves the empty string, because macAddress
            // is set only just before the loop breaks.
            Log.e(TAG, "Error getting MAC address", e);
        }
        
        return macAddress;
    }

    /**
     * 获取设备内存信息
     *
     * @param memoryType 内存类型，"total"表示总内存，其他值表示可用内存
     * @return 内存大小（MB），保留两位小数
     */
    public static String getMemory(String memoryType) {
        // A null or empty type is read as "total".
        if (TextUtils.isEmpty(memoryType)) {
            memoryType = "total";
        }

        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return "0.00";
            }

            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);

            String result;
            // Any other value, e.g. "avail", selects availMem.
            if (memoryType.equals("total")) {
                result = byteToMBString(info.totalMem);
            } else {
                result = byteToMBString(info.availMem);
            }
            // May be empty when the amount is under one MB, because byteToMBString returns ""
            // then; "0.00" comes only from a null manager or an exception.
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error getting memory info", e);
            return "0.00";
        }
    }

    /**
     * 获取设备传感器类型信息
     * 多个传感器类型之间用":"分隔
     *
     * @return 传感器类型列表，格式：type1:type2:type3
     */
    public static String getSensorType() {
        try {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

            StringBuilder deviceSensorTypes = new StringBuilder();
            for (Sensor sensor : deviceSensors) {
                // For sensors of types 1, 4 and 2 the builder holds "1:4:2:" and the last colon is
                // removed below, giving "1:4:2".
                deviceSensorTypes.append(sensor.getType()).append(":");
            }

            if (deviceSensorTypes.length() > 0) {
                deviceSensorTypes.deleteCharAt(deviceSensorTypes.length() - 1);
            }
            return deviceSensorTypes.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting sensor types", e);
            return "";
        }
    }

    /**
     * 初始化设备信息工具类
     * 设置Context并触发Google广告ID的获取
     *
     * @param context 应用上下文
     */
    public static void init(Context context) {
        // Must run before any method that uses mContext; starting the Google ad id lookup here
        // gives it time to finish before getAdjustId or getGoogleAdId reads it.
        mContext = context;
        getGoogleAdId();
    }

}
