/*
 * Checks which recent tasks the RecentApps screen shows in its grid, and what a tap and a long
 * press on an entry do. Each test first describes the device with task(). That call adds a recent
 * task, installs a matching package, and can mark its process as running. open() then hands the
 * collected lists to the ActivityManager shadow and builds the activity, so every task() call has
 * to come before open().
 */
package com.lornevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.lornevia.aiogestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentAppsTest {

    /**
     * The fixture lists are rebuilt for each test, because JUnit makes a new instance of the class
     * per test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<>();
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();

    /** A recent task of an installed app whose process runs when running is true. */
    private ComponentName task(String pkg, boolean running) {
        // The component is always "<pkg>.Main", so the launched-intent assertion can compare
        // against the exact value that task() returned.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(c);
        tasks.add(task);
        // The test's own package is already known to the package manager, so only other packages
        // get a PackageInfo installed.
        if (!pkg.equals(app.getPackageName())) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = pkg;
            activity.name = c.getClassName();
            // The process name is set to the package name, which is also the name given to the
            // running-process entry below, so the two can be matched.
            activity.processName = pkg;
            activity.applicationInfo = info.applicationInfo;
            info.activities = new ActivityInfo[] {activity};
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // When running is false, the task stays in the recent list but no process is listed for
        // it, like the "stopped" task in the first test.
        if (running) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = pkg;
            processes.add(process);
        }
        return c;
    }

    private RecentApps open() {
        // The background scan runs after onResume, as on a device, but on the test's thread.
        ShadowPausedAsyncTask.overrideExecutor(new Handler(Looper.getMainLooper())::post);
        // The shadows must hold the lists before the activity is built, because the scan runs
        // during setup.
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setRecentTasks(tasks);
        shadowOf(am).setProcesses(processes);
        RecentApps activity = Robolectric.buildActivity(RecentApps.class).setup().get();
        // Idling runs the scan posted by the overridden executor and anything it delivers back, so
        // the grid is filled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsOnlyOtherRunningRecentAppsAndAClickLaunchesOne() {
        // Four tasks go in: a first one, the test app itself, a running mail app and a stopped
        // one. Only mail is expected to stay, so the first task, the own package and the task with
        // no running process are all left out.
        task("com.example.top", true);
        task(app.getPackageName(), true);
        ComponentName mail = task("com.example.mail", true);
        task("com.example.stopped", false);
        RecentApps activity = open();
        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(1, grid.getAdapter().getCount());
        // The "no recent apps" hint is hidden by alpha rather than by visibility: it is 0 while
        // entries exist and 0.8 when the grid is empty (second test).
        assertEquals(0f, ((TextView) activity.findViewById(R.id.noRecentApps)).getAlpha(), 0f);

        // A fresh row view from the adapter is passed because the grid has no laid-out children to
        // click. The click must start the mail component and finish the screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, launched.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutOtherAppsTheHintShows() {
        // A single task is the same "first" task that the first test expects to be dropped, so the
        // grid ends up empty.
        task("com.example.top", true);
        RecentApps activity = open();
        assertEquals(0, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());
        assertEquals(0.8f, ((TextView) activity.findViewById(R.id.noRecentApps)).getAlpha(), 0f);
    }

    @Test
    public void longPressTakesTheAppOffTheGridWhenNoTaskIsListedBehind() {
        task("com.example.top", true);
        ComponentName mail = task("com.example.mail", true);
        ResolveInfo launcher = new ResolveInfo();
        // The ActivityInfo installed by task() is reused as the package's launcher entry, so a
        // launcher query for the mail package resolves to it.
        launcher.activityInfo = app.getPackageManager().resolveActivity(new Intent().setComponent(mail), 0).activityInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mail.getPackageName()), launcher);
        RecentApps activity = open();
        GridView grid = activity.findViewById(R.id.gridView);
        // The listener is called directly with a null view at position 0. With no other task
        // behind it, the mail entry is expected to leave the grid.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(0, grid.getAdapter().getCount());
    }
}
