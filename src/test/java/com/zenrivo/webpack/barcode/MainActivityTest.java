package com.zenrivo.webpack.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrivo.webpack.barcode.repository.PrivateRepository;
import com.zenrivo.webpack.barcode.webapi.HttpConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final PrivateRepository repository = new PrivateRepository(RuntimeEnvironment.getApplication());

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.myTitle)).getText().toString();
    }

    /** Clicks menu row {@code position} as a user taps it. */
    static void clickRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.list_menu);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(position).findViewById(R.id.layout_list).performClick();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's 확인 button. */
    static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsStoredTitleLogsTokenAndAsksForServerAddress() {
        repository.setTitle("예제ERP");
        repository.setServerAddress("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("예제ERP", title(main));
        ListView list = main.findViewById(R.id.list_menu);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("서버 주소를 Setting 에서 설정 해 주세요.", ShadowToast.getTextOfLatestToast());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(ShadowLog.getLogsForTag("Bluetooth").stream().anyMatch(l -> l.msg.equals("InstanceID Token: " + token)));
    }

    @Test
    public void setupDialogStoresAddressAndCameraFlag() {
        repository.setServerAddress("erp.local");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        clickRow(main, 0);
        AlertDialog dialog = latestDialog();
        EditText address = dialog.findViewById(R.id.editTextDialogUserInput);
        CheckBox camAuto = dialog.findViewById(R.id.chkCamAutoEnable);
        assertEquals("erp.local", address.getText().toString());
        assertEquals(false, camAuto.isChecked());
        address.setText(" 127.0.0.1:8080 ");
        camAuto.setChecked(true);
        confirm();

        assertEquals("127.0.0.1:8080", repository.getServerAddress());
        assertTrue(repository.getCamAutoEnable());
        assertEquals("127.0.0.1:8080/", HttpConnectionService.AWS_HTTP_DNS);
    }
}
