/*
 * Exercises AppUtil against a freshly started MainActivity under Robolectric. It covers clipboard
 * copying and invite-code parsing, manifest-derived version and channel values, launching or
 * opening another package, and background or foreground checks fed by shadowed ActivityManager
 * data. The helper installWithLauncher registers a fake package with a launcher activity in the
 * shadow package manager, so install checks and launch intents can resolve.
 */
package org.cocos2dx.javascript.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.javascript.activity.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    /**
     * Package name of the fake app. It is installed only in tests that call installWithLauncher.
     */
    private static final String OTHER = "com.example.other";
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Registers OTHER.Main with a MAIN/LAUNCHER filter, after which isAppInstalled reports OTHER
     * as installed and launchApp starts OTHER.Main.
     */
    private void installWithLauncher() {
        ComponentName main = new ComponentName(OTHER, OTHER + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void emptyClipboardReadsEmpty() {
        assertEquals("", AppUtil.getClipboardText(activity));
    }

    @Test
    public void inviteCodeUpToAmpersandOnFirstLaunchOnly() {
        // The code is the text after inviteCode= up to the next ampersand, here AB12. A second
        // MainActivity then gets an empty string, so the code is reported on the first launch
        // only.
        AppUtil.copyText(activity, "https://game.example/?inviteCode=AB12&from=share");
        assertEquals("AB12", AppUtil.getInviteCode(activity));
        Activity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", AppUtil.getInviteCode(later));
    }

    @Test
    public void inviteCodeAtEndOfText() {
        // With no ampersand after it, the code runs to the end of the text.
        AppUtil.copyText(activity, "join me inviteCode=XY9");
        assertEquals("XY9", AppUtil.getInviteCode(activity));
    }

    @Test
    public void clipboardWithoutCodeGivesEmpty() {
        AppUtil.copyText(activity, "just some text");
        assertEquals("", AppUtil.getInviteCode(activity));
    }

    @Test
    public void appFactsFromManifest() {
        assertEquals(3, AppUtil.getVersionCode(activity));
        assertEquals("1.0.0.3", AppUtil.getInitVersion(activity));
        assertEquals("1001", AppUtil.getChannelFromApk(activity));
        assertEquals("8070450532248258898", AppUtil.getChannel(activity));
        assertEquals("8793736476019527347", AppUtil.getTenant(activity));
        assertEquals("1.0.0.0", AppUtil.getInitVersion(null));
        assertEquals("", AppUtil.getChannelFromApk(null));
    }

    @Test
    public void launchAppStartsInstalledPackageOnly() {
        installWithLauncher();
        ShadowActivity shadow = shadowOf(activity);
        // Neither an uninstalled package nor an empty name starts anything, as the null
        // next-started activity below shows.
        AppUtil.launchApp(activity, "com.example.missing");
        AppUtil.launchApp(activity, "");
        assertNull(shadow.getNextStartedActivity());

        assertTrue(AppUtil.isAppInstalled(activity, OTHER));
        AppUtil.launchApp(activity, OTHER);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(OTHER + ".Main", started.getComponent().getClassName());
        // The launch intent carries exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    }

    @Test
    public void openUrlByAppPinsInstalledAppElseBrowser() {
        ShadowActivity shadow = shadowOf(activity);
        // An empty package name opens nothing, not even the browser URL.
        AppUtil.openUrlByApp(activity, "other://home", "", "https://other.example");
        assertNull(shadow.getNextStartedActivity());

        // With OTHER not installed, the browser URL is opened with no package set.
        AppUtil.openUrlByApp(activity, "other://home", OTHER, "https://other.example");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals("https://other.example", browser.getDataString());
        assertNull(browser.getPackage());

        installWithLauncher();
        // Once OTHER is installed, the app URL is sent pinned to OTHER.
        AppUtil.openUrlByApp(activity, "other://home", OTHER, "https://other.example");
        Intent app = shadow.getNextStartedActivity();
        assertEquals("other://home", app.getDataString());
        assertEquals(OTHER, app.getPackage());

        // The installed app does not handle appUrl: the browser URL opens instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browserView = new ComponentName("com.example.browser", "com.example.browser.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browserView);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browserView, web);
        AppUtil.openUrlByApp(activity, "other://home", OTHER, "https://other.example");
        Intent fallback = shadow.getNextStartedActivity();
        assertEquals("https://other.example", fallback.getDataString());
        assertNull(fallback.getPackage());
    }

    @Test
    public void backgroundAndForegroundFromActivityManager() {
        ShadowActivityManager am = shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "org.cocos2dx.game";
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // The list holds this same object, so changing importance below changes what isBackground
        // sees without calling setProcesses again.
        am.setProcesses(Collections.singletonList(process));
        // The entry carries the app's package name, org.cocos2dx.game. Background importance gives
        // true; foreground importance gives false.
        assertTrue(AppUtil.isBackground(activity));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        assertFalse(AppUtil.isBackground(activity));

        am.setTasks(Collections.emptyList());
        // With no running tasks, isForeground returns false rather than failing.
        assertFalse(AppUtil.isForeground(activity, MainActivity.class));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, MainActivity.class);
        am.setTasks(Arrays.asList(task));
        // True for the class that is the listed task's top activity, false for another class.
        assertTrue(AppUtil.isForeground(activity, MainActivity.class));
        assertFalse(AppUtil.isForeground(activity, AppUtil.class));
        // An activity inside the app's own package has a short name relative to that package.
        task.topActivity = new ComponentName("org.cocos2dx.javascript", MainActivity.class.getName());
        // The package differs here, yet the class name matches, so the check does not need the
        // component's package to equal the app's.
        assertTrue(AppUtil.isForeground(activity, MainActivity.class));
    }
}
