package com.zenrivo.webpack.barcode.activities;

import static com.zenrivo.webpack.barcode.AppDriver.clickButton;
import static com.zenrivo.webpack.barcode.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.zenrivo.webpack.barcode.AppDriver;
import com.zenrivo.webpack.barcode.R;
import com.zenrivo.webpack.barcode.repository.PrivateRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();

    private static EditText barcode(ItemActivity item) {
        return item.findViewById(R.id.edBarcode);
    }

    private static EditText quantity(ItemActivity item) {
        return item.findViewById(R.id.edNumbers);
    }

    private static void scan(ItemActivity item, String code) {
        barcode(item).setText(code);
        barcode(item).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits for the next toast and returns its text. */
    private static String nextToast() throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for an alert dialog other than the progress dialog and returns its title. */
    private static String nextDialogTitle() throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void scanSendsTheFormAndToastsTheOutcome() throws Exception {
        ItemActivity item = app.openItem().get();
        scan(item, "A1");
        assertEquals("성공.", nextToast());
        scan(item, "ZZ9");
        assertEquals("실패.", nextToast());

        List<String> receipts = Files.readAllLines(app.receipts.resolve("receipts.csv"));
        assertEquals(1, receipts.size());
        assertTrue(receipts.get(0).endsWith(",guest,A1,1,"));

        // A command with an empty parameter, or with no query at all, is still sent.
        Intent open = new Intent(item.getIntent());
        scan(Robolectric.buildActivity(ItemActivity.class, open.putExtra("EXTRA_ITEM_CMD", open.getStringExtra("EXTRA_ITEM_CMD") + "memo=")).setup().get(), "B2");
        assertEquals("성공.", nextToast());
        scan(Robolectric.buildActivity(ItemActivity.class, open.putExtra("EXTRA_ITEM_CMD", "http://" + app.address + "/main/app.php")).setup().get(), "B2");
        assertEquals("실패.", nextToast());
    }

    @Test
    public void sendButtonSendsTheBarcodeAndClearsTheFields() throws Exception {
        ItemActivity item = app.openItem().get();

        clickButton(item, "Send");
        assertEquals("바코드를 입력하세요.", ShadowToast.getTextOfLatestToast());

        barcode(item).setText("A1");
        quantity(item).setText("2");
        clickButton(item, "Send");
        assertEquals("볼트 M6 2개 입고, 합계 2개", nextToast());
        assertEquals("", barcode(item).getText().toString());
        assertEquals("", quantity(item).getText().toString());
    }

    @Test
    public void sendButtonShowsRefusalsAndNetworkErrors() throws Exception {
        ItemActivity item = app.openItem().get();

        barcode(item).setText("ZZ9");
        clickButton(item, "Send");
        assertEquals("E03", nextDialogTitle());

        app.erp.stop();
        barcode(item).setText("A1");
        clickButton(item, "Send");
        assertEquals("Exception", nextDialogTitle());
    }

    @Test
    public void backClosesTheScreenAndClosingEmptiesThePhotoFolder() throws Exception {
        ActivityController<ItemActivity> item = app.openItem();
        File folder = new File(Environment.getExternalStorageDirectory(), "webpack");
        folder.mkdirs();
        Files.writeString(new File(folder, "old.jpg").toPath(), "jpeg");

        clickButton(item.get(), "Back");
        assertTrue(item.get().isFinishing());
        item.pause().stop().destroy();

        assertTrue(folder.isDirectory());
        assertEquals(0, folder.list().length);
    }

    @Test
    public void cameraAutoOpensOnPreviewAndThePictureGoesWithTheNextScan() throws Exception {
        new PrivateRepository(RuntimeEnvironment.getApplication()).SetCamAutoEnable(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ItemActivity item = app.openItem().get();
        assertTrue(Arrays.asList(shadowOf(item).getLastRequestedPermission().requestedPermissions)
                .containsAll(List.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        View live = item.findViewById(R.id.frameLiveView);
        View captured = item.findViewById(R.id.frameCaptureView);
        assertEquals(View.VISIBLE, live.getVisibility());
        assertEquals(View.GONE, captured.getVisibility());
        // The device makes the preview's surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) item.findViewById(R.id.preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        clickButton(item, "Take picture");
        File[] pictures = new File(Environment.getExternalStorageDirectory(), "webpack").listFiles();
        assertEquals(1, pictures.length);
        assertEquals(View.GONE, live.getVisibility());
        assertEquals(View.VISIBLE, captured.getVisibility());
        ImageView image = item.findViewById(R.id.imageview);
        waitUntil(() -> image.getDrawable() != null);
        clickButton(item, "Preview");
        assertEquals(View.VISIBLE, live.getVisibility());
        scan(item, "A1");
        assertEquals("성공.", nextToast());
        clickButton(item, "Take picture");
        scan(item, "B2");
        assertEquals("성공.", nextToast());

        List<String> receipts = Files.readAllLines(app.receipts.resolve("receipts.csv"));
        assertTrue(receipts.get(0).endsWith(",A1,1,"));
        String photo = receipts.get(1).substring(receipts.get(1).lastIndexOf(',') + 1);
        assertTrue(photo.startsWith("B2_") && Files.exists(app.receipts.resolve(photo)));
    }

    @Test
    public void repliesWithoutCaretAreShownWhole() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress(0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = "DONE".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        Intent open = new Intent().putExtra("EXTRA_LOGINKEY", "MQ1")
                .putExtra("EXTRA_ITEM_CMD", "http://127.0.0.1:" + plain.getAddress().getPort() + "/main/app.php?cmd=ccc&act=part_write&");
        try {
            ItemActivity item = Robolectric.buildActivity(ItemActivity.class, open).setup().get();

            barcode(item).setText("A1");
            clickButton(item, "Send");
            assertEquals("Error", nextDialogTitle());
            assertEquals("DONE", ShadowToast.getTextOfLatestToast());

            scan(item, "A1");
            assertEquals("실패.", nextToast());
        } finally {
            plain.stop(0);
        }
    }
}
