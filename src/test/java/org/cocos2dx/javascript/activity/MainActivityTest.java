/*
 * Starts MainActivity under Robolectric and checks three things: that the manifest makes it the
 * launcher entry, that its onCreate makes the clipboard and DeviceUtil usable, and the package and
 * version values AppUtil reads.
 */
package org.cocos2dx.javascript.activity;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.cocos2dx.javascript.util.AppUtil;
import org.cocos2dx.javascript.util.DeviceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startKeepsClipboardInitsDeviceUtilAndAnswersManifest() {
        // With DeviceUtil's context cleared first, getAndroidId can only work through the context
        // that onCreate passes to DeviceUtil.init.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "mContext", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage("org.cocos2dx.game").getComponent().getClassName());
        AppUtil.copyText(activity, "hello game");
        assertEquals("hello game", AppUtil.getClipboardText(activity));
        assertEquals("org.cocos2dx.game", AppUtil.getPackageName(activity));
        assertEquals("1.0.3", AppUtil.getVersionName(activity));
        // The value is written after startup yet still read back, so it is looked up on each call
        // rather than at init.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", DeviceUtil.getAndroidId());
    }
}
