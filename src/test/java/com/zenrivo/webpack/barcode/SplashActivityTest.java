package com.zenrivo.webpack.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.webpack.barcode.data.MenuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The README's start command: the launcher opens the main screen, which is printed. */
    @Test
    public void startShowsTitleThenOpensMainScreen() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Thread.sleep(300);
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.textSplash).getVisibility());
        assertEquals(View.GONE, splash.get().findViewById(R.id.imageSplash).getVisibility());

        Wait.until(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String title = ((TextView) main.findViewById(R.id.myTitle)).getText().toString();
        ListView list = main.findViewById(R.id.list_menu);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(" [").append(((MenuInfo) list.getAdapter().getItem(i)).strMenuName).append(']');
        System.out.println("SplashActivity opened MainActivity: title \"" + title + "\", rows" + rows);
        assertEquals("ERP", title);
        assertEquals(" [Setup] [Login]", rows.toString());
    }
}
