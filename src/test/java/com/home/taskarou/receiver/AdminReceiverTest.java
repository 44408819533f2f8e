/*
 * Checks screen-off through device admin. With AdminReceiver inactive, CommonAction.screenOff asks
 * for the admin through BlankActivity. The receiver's manifest entry declares the force-lock
 * policy, and once the admin is active the same call locks the keyguard.
 */
package com.home.taskarou.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.home.taskarou.common.CommonAction;
import com.lornevia.activities.BlankActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, AdminReceiver.class);

    /**
     * CommonAction keeps the DevicePolicyManager in a static field; clearing it before and after
     * each test makes screenOff look it up again from the current application.
     */
    @Before
    @After
    public void forgetTheCachedPolicyManager() {
        ReflectionHelpers.setStaticField(CommonAction.class, "policyManager", null);
    }

    @Test
    public void lockingAsksForTheAdminAndLocksOnceItIsActive() throws Exception {
        // No admin is active yet, so screenOff starts BlankActivity with "acquireLock" instead of
        // locking.
        CommonAction.screenOff(app);
        Intent acquire = shadowOf(app).getNextStartedActivity();
        assertEquals("acquireLock", acquire.getAction());
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, acquire).create().get();
        Intent request = shadowOf(blank).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Querying this package's admin-enabled receivers with meta data lets DeviceAdminInfo read
        // the policies the receiver declares.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0);
        assertTrue(new DeviceAdminInfo(app, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        // Called directly, screenOff locks during the call, so no wait is needed.
        CommonAction.screenOff(app);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}
