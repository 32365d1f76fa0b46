package com.zenrivo.webpack.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.zenrivo.webpack.barcode.repository.PrivateRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** The README's start command: the launcher opens the main screen, which is printed. */
    @Test
    public void startShowsTitleThenOpensMainScreen() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.textSplash).getVisibility());
        assertEquals(View.GONE, splash.get().findViewById(R.id.imageSplash).getVisibility());

        // The splash's task starts the main screen, then finishes the splash.
        AppDriver.waitUntil(() -> splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("SplashActivity opened MainActivity: title \"" + AppDriver.title(main) + "\", rows " + AppDriver.rows(main));
        assertEquals("ERP", AppDriver.title(main));
        assertEquals(List.of("Setup", "Login"), AppDriver.rows(main));
    }

    @Test
    public void storedSplashImageReplacesTheTitle() throws Exception {
        new PrivateRepository(RuntimeEnvironment.getApplication()).setSplashImageURL("http://" + app.address + "/data/splash.png");
        // The settings are read only once the window is up, as when a device loads them slowly.
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences(PrivateRepository.MyPREFERENCES, Context.MODE_PRIVATE);
        Field lock = settings.getClass().getDeclaredField("mLock");
        lock.setAccessible(true);
        SplashActivity splash;
        synchronized (lock.get(settings)) {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        }
        ImageView image = splash.findViewById(R.id.imageSplash);

        AppDriver.waitUntil(() -> image.getDrawable() != null);
        assertEquals(View.GONE, splash.findViewById(R.id.textSplash).getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
    }
}
