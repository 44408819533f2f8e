package com.lornevia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.home.taskarou.service.TaskarouService;
import com.lornevia.aiogestures.MainActivity;
import com.lornevia.aiogestures.R;

import de.fennolio.android.preference.activity.PreferenceFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What a person does on the screens (tap a preference row) and what the screens start. */
public final class Screens {

    private static final List<Intent> activities = new ArrayList<>(), services = new ArrayList<>();
    private static Application seenIn;

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone screen, moved to page n of its pager (0 keys, 1 swipe, 2 status bar). */
    public static PreferenceFragment page(int n) {
        ViewPager pager = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.pager);
        pager.setCurrentItem(n);
        idle();
        return (PreferenceFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(n);
    }

    /** Taps the row of the preference with this key, as a finger on the page's list does. */
    public static void tap(PreferenceFragment page, String key) {
        tap((ListView) page.getView(), key);
    }

    /** Taps the row of the preference with this key in a preference list. */
    public static void tap(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row " + key);
    }

    /** Answers binds to TaskarouService with its own binder, as the running service does. */
    public static void bindable() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TaskarouService.class),
                Robolectric.buildService(TaskarouService.class).get().onBind(null));
    }

    /** Waits, in real time for the pages' timers, until this activity or service is started. */
    public static Intent await(String classOrAction, boolean service) throws InterruptedException {
        Intent found = null;
        for (int i = 0; i < 60 && found == null; i++) {
            Thread.sleep(50);
            idle();
            found = last(classOrAction, service);
        }
        return found;
    }

    /** The last started activity of this class name or action (taken once), or null. */
    public static Intent started(String classOrAction) {
        return last(classOrAction, false);
    }

    /** The last started service of this class (taken once), or null. */
    public static Intent startedService(Class<?> type) {
        return last(type.getName(), true);
    }

    private static Intent last(String name, boolean service) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != seenIn) {
            activities.clear();
            services.clear();
            seenIn = app;
        }
        List<Intent> seen = service ? services : activities;
        for (Intent i; (i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null; )
            seen.add(i);
        for (int n = seen.size() - 1; n >= 0; n--) {
            Intent i = seen.get(n);
            if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName()))
                return seen.remove(n);
        }
        return null;
    }
}
