package com.zenrivo.webpack.barcode;

import static com.zenrivo.webpack.barcode.AppDriver.clickRow;
import static com.zenrivo.webpack.barcode.AppDriver.confirm;
import static com.zenrivo.webpack.barcode.AppDriver.latestDialog;
import static com.zenrivo.webpack.barcode.AppDriver.login;
import static com.zenrivo.webpack.barcode.AppDriver.rows;
import static com.zenrivo.webpack.barcode.AppDriver.title;
import static com.zenrivo.webpack.barcode.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrivo.webpack.barcode.activities.ItemActivity;
import com.zenrivo.webpack.barcode.repository.PrivateRepository;
import com.zenrivo.webpack.barcode.webapi.HttpConnectionService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private final PrivateRepository repository = new PrivateRepository(RuntimeEnvironment.getApplication());

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mainScreenShowsStoredTitleLogsTokenAndAsksForServerAddress() {
        repository.setTitle("예제ERP");
        repository.setServerAddress("");
        MainActivity main = start();

        assertEquals("예제ERP", title(main));
        assertEquals(List.of("Setup", "Login"), rows(main));
        assertEquals("서버 주소를 Setting 에서 설정 해 주세요.", ShadowToast.getTextOfLatestToast());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(ShadowLog.getLogsForTag("Bluetooth").stream().anyMatch(l -> l.msg.equals("InstanceID Token: " + token)));
    }

    @Test
    public void setupDialogStoresAddressAndCameraFlag() {
        repository.setServerAddress("erp.local");
        MainActivity main = start();

        clickRow(main, 0);
        AlertDialog dialog = latestDialog();
        EditText address = dialog.findViewById(R.id.editTextDialogUserInput);
        CheckBox camAuto = dialog.findViewById(R.id.chkCamAutoEnable);
        assertEquals("erp.local", address.getText().toString());
        assertFalse(camAuto.isChecked());
        address.setText(" " + app.address + " ");
        camAuto.setChecked(true);
        confirm();

        assertEquals(app.address, repository.getServerAddress());
        assertTrue(repository.getCamAutoEnable());
        assertEquals(app.address + "/", HttpConnectionService.AWS_HTTP_DNS);
    }

    @Test
    public void loginShowsTitleAndMenusOfTheReply() throws Exception {
        // The login dialog comes with the stored user name (guest); only the password is typed.
        MainActivity main = app.loggedIn();

        assertEquals(List.of("Setup", "guest Logout", "자재입고", "반품입고"), rows(main));
        assertEquals("예제ERP", title(main));
        assertEquals("예제ERP", repository.getTitle());
        assertEquals("guest", repository.getLoginId());
        assertEquals("http://" + app.address + "/data/splash.png", repository.getSplashImageURL());
    }

    @Test
    public void loginFailuresToastTheirCause() throws Exception {
        repository.setServerAddress(app.address);
        MainActivity main = start();

        login(main, "wrong");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login 에 실패했습니다. 다시한번 시도해 주세요.", ShadowToast.getTextOfLatestToast());

        app.erp.stop();
        login(main, "guest123");
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("네트워크 연결 에 문제가 있습니다. 서버 주소 또는 인터넷 연결을 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Setup", "Login"), rows(main));
    }

    @Test
    public void logoutBringsBackSetupAndLogin() throws Exception {
        MainActivity main = app.loggedIn();

        clickRow(main, 1);
        assertEquals("로그하웃 하시겠습니까?", shadowOf(latestDialog()).getMessage().toString());
        confirm();

        assertEquals(List.of("Setup", "Login"), rows(main));
    }

    @Test
    public void menuRowOpensItemScreenWithItsCommand() throws Exception {
        MainActivity main = app.loggedIn();

        clickRow(main, 2);

        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("예제ERP", item.getStringExtra("EXTRA_APP_TITLE"));
        assertEquals("자재입고", item.getStringExtra("EXTRA_ITEM_TITLE"));
        assertEquals("http://" + app.address + "/main/app.php?cmd=ccc&act=part_write&", item.getStringExtra("EXTRA_ITEM_CMD"));
        assertTrue(item.getStringExtra("EXTRA_LOGINKEY").matches("MQ[0-9]+"));
        assertFalse(item.getBooleanExtra("EXTRA_CAMAUTOENABLE", true));
    }
}
