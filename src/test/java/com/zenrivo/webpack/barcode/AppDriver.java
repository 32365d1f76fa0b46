package com.zenrivo.webpack.barcode;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.webpack.barcode.activities.ItemActivity;
import com.zenrivo.webpack.barcode.data.MenuInfo;
import com.zenrivo.webpack.barcode.repository.PrivateRepository;

import erpserver.ErpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user does, against the ERP stand-in that it starts on a free port. */
public class AppDriver extends ExternalResource {
    public ErpServer erp;
    public Path receipts;
    public String address;

    @Override
    protected void before() throws Exception {
        receipts = Files.createTempDirectory("erp");
        erp = new ErpServer(Path.of("stubs/erp"), receipts);
        address = "127.0.0.1:" + erp.start(0);
    }

    @Override
    protected void after() {
        erp.stop();
    }

    /** Runs the main looper until what the app does on other threads shows, for at most 15 s. */
    public static void waitUntil(BooleanSupplier shown) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !shown.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
        }
    }

    public static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.myTitle)).getText().toString();
    }

    public static List<String> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.list_menu);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((MenuInfo) list.getAdapter().getItem(i)).strMenuName);
        return rows;
    }

    /** Taps menu row {@code position}. */
    public static void clickRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.list_menu);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(position).findViewById(R.id.layout_list).performClick();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's 확인 button. */
    public static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the main screen on the stand-in's address and logs in as guest. */
    public MainActivity loggedIn() throws InterruptedException {
        new PrivateRepository(RuntimeEnvironment.getApplication()).setServerAddress(address);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(main, "guest123");
        waitUntil(() -> rows(main).size() == 4);
        return main;
    }

    /** Logs in and taps the first menu of the reply, whose item screen it starts. */
    public ActivityController<ItemActivity> openItem() throws InterruptedException {
        MainActivity main = loggedIn();
        clickRow(main, 2);
        return Robolectric.buildActivity(ItemActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Taps the button that shows {@code text}. */
    public static void clickButton(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Taps Login, types the password into the login dialog and presses 확인. */
    public static void login(MainActivity main, String password) {
        clickRow(main, 1);
        ((EditText) latestDialog().findViewById(R.id.editTextDialogPassword)).setText(password);
        confirm();
    }
}
