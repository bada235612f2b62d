/*
 * Checks DeviceUtil's device facts under Robolectric, with Wi-Fi, memory, sensor, settings and
 * build values fed through shadows. Each test clears the cached device and ad IDs, then starts
 * MainActivity, whose onCreate gives DeviceUtil its context.
 */
package org.cocos2dx.javascript.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.Locale;

import org.cocos2dx.javascript.activity.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private Activity activity;

    @Before
    public void start() {
        ReflectionHelpers.setStaticField(DeviceUtil.class, "mDeviceId", null);
        ReflectionHelpers.setStaticField(DeviceUtil.class, "mGoogleAdId", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sets the MAC address that DeviceUtil reads from the application's Wi-Fi connection info.
     */
    private void setWifiMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    @Test
    public void deviceIdIsSavedAndKeptAcrossCallsAndLaunches() {
        setWifiMac("AA:BB:CC:00:00:01");
        // The first ID equals the MAC address. After the MAC changes, the same ID comes back.
        assertEquals("AA:BB:CC:00:00:01", DeviceUtil.getDeviceId());
        setWifiMac("AA:BB:CC:00:00:02");
        assertEquals("AA:BB:CC:00:00:01", DeviceUtil.getDeviceId());

        // Clearing mDeviceId and starting a new activity still yields the first MAC, so the ID is
        // also kept outside that static field.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "mDeviceId", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("AA:BB:CC:00:00:01", DeviceUtil.getDeviceId());
    }

    @Test
    public void macAddressAndAndroidId() {
        setWifiMac("AA:BB:CC:00:00:03");
        assertEquals("AA:BB:CC:00:00:03", DeviceUtil.getMacAddress());
        // An all-zero ANDROID_ID is expected to read back as an empty string.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000000");
        assertEquals("", DeviceUtil.getAndroidId());
    }

    @Test
    public void memoryInMegabytesWithTwoDecimals() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3221225472 bytes divided by 1048576 is 3072 MB, shown as 3072.00. Likewise, 1536 MB plus
        // 256 KB gives 1536.25.
        info.totalMem = 3221225472L;
        info.availMem = 1536L * 1024 * 1024 + 256 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals("3072.00", DeviceUtil.getMemory("total"));
        assertEquals("1536.25", DeviceUtil.getMemory("avail"));
        // 1000 bytes is under one megabyte, and the expected result is an empty string rather than
        // 0.00.
        info.availMem = 1000;
        assertEquals("", DeviceUtil.getMemory("avail"));
    }

    @Test
    public void sensorTypesJoinedByColon() {
        // With no sensors registered, the result is empty.
        assertEquals("", DeviceUtil.getSensorType());
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // Accelerometer, magnetic field and gyroscope have the type constants 1, 2 and 4, joined
        // with colons.
        assertEquals("1:2:4", DeviceUtil.getSensorType());
    }

    @Test
    public void adIdsAreEmptyWithoutPlayServicesOrAdjustSession() {
        // Without Play services or an Adjust session in the test environment, both ad IDs come
        // back empty.
        assertEquals("", DeviceUtil.getGoogleAdId());
        assertEquals("", DeviceUtil.getAdjustId());
    }

    @Test
    public void localeAndBuildFacts() {
        // Changes the JVM default locale, from which country FR and language fr are expected.
        Locale.setDefault(Locale.FRANCE);
        ShadowBuild.setBrand("acme");
        ShadowBuild.setModel("Rocket 7");
        ShadowBuild.setProduct("rocket");
        assertEquals("FR", DeviceUtil.getCountry());
        assertEquals("fr", DeviceUtil.getLanguage());
        assertEquals("acme", DeviceUtil.getDeviceBrand());
        assertEquals("Rocket 7", DeviceUtil.getDeviceModel());
        assertEquals("rocket", DeviceUtil.getDeviceProduct());
    }
}
