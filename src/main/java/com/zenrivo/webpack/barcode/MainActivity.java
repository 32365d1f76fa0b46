/*
 * Runs the app's home screen: a menu list whose first two rows are always Setup and Login/Logout,
 * followed by server-supplied entries after a successful login. Setup stores the server address
 * and camera auto-enable flag in PrivateRepository and rebuilds apiPath from the shared static
 * HttpConnectionService.AWS_HTTP_DNS. Login sends a GET built from apiPath through RequestTask,
 * whose background thread hands the caret-separated reply to BuildMenu, which parses it on the UI
 * thread. Tapping any later row starts ItemActivity with the app title, the row's name and URL,
 * and the login key, and both the ListView listener and the adapter's listener apply the same
 * position rules.
 */
package com.zenrivo.webpack.barcode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrivo.webpack.barcode.activities.ItemActivity;
import com.zenrivo.webpack.barcode.adapter.MenuListAdapter;
import com.zenrivo.webpack.barcode.data.AppConst;
import com.zenrivo.webpack.barcode.data.MenuInfo;
import com.zenrivo.webpack.barcode.repository.PrivateRepository;
import com.zenrivo.webpack.barcode.webapi.HttpConnectionService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, MenuListAdapter.OnItemClickListener {
  /**
   * Raw login reply, kept in a field so the UI-thread runnable in BuildMenu can read what the
   * background thread passed in.
   */
  public String LoginMessage;
  public static final int MESSAGE_STATE_CHANGE = 1;
  public static final int MESSAGE_READ = 2;
  public static final int MESSAGE_WRITE = 3;

  public static final int MESSAGE_DEVICE_NAME = 4;
  public static final int MESSAGE_TOAST = 5;

  public static final String DEVICE_NAME = "device_name";
  public static final String TOAST = "toast";

  private static final int REQUEST_CONNECT_DEVICE = 1;
  private static final int REQUEST_ENABLE_BT = 2;
  private static final int REFRESH_STATUS = 3;

  private StringBuffer mOutStringBuffer;

  private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
  private static final String TAG = "Bluetooth";

  private ArrayList<MenuInfo> mListMenuInfo;
  protected ListView mList_Menu_ListView;
  MenuListAdapter mMenuListAdapter;
  public String mPhoneId = "";
  /**
   * Empty until a login reply succeeds; then filled from field 1 of the reply, cleared by
   * Logout_action and handed to ItemActivity as EXTRA_LOGINKEY.
   */
  private String mLoginKey = "";
  /**
   * Set to the Firebase token in onCreate and sent as the last field of the login payload.
   */
  private String mDeviceUUID="";
  /**
   * Starts as "ERP" and is replaced by field 6 of a successful login reply; this value, not the
   * header text, is what ItemActivity receives as EXTRA_APP_TITLE.
   */
  private String mTitle = "ERP";
  private String mUserName="";
  private TextView mTxtTitle;
  private ProgressDialog processDialog;

  PrivateRepository mRepository;
  SQLiteDatabase db;
  final String DB_NAME = "barcodeDB";

  private final String testMsg = "[OK^MQ1510128697^guest^방문객^+82-2-000-0000^201711070913^예제ERP^" +
      "http://erp.example/data/CCC_SETUP/CCC_SETUP_1509945865_m5.png^" +
      "자재입고,http://erp.example/main/app.php?cmd=ccc&act=part_write&" +
      "^자재입고2,http://erp.example/main/app.php?cmd=ccc&act=part_write&^" +
      "20171108171137]";
  /**
   * Index in the split login reply where menu entries begin; the fields before it carry the
   * status, login key, user name, title and splash image URL.
   */
  private final int mMenuStartPos = 8;
  private final int m_MenuStartPosInList=2;

  /**
   * Base URL for server requests, rebuilt by ApplyServerAddress whenever AWS_HTTP_DNS changes.
   */
  private String apiPath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    //화면 안꺼지게
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    String deviceToken = FirebaseInstanceId.getInstance().getToken();
    String msg = getString(R.string.msg_token_fmt, deviceToken);
    Log.d(TAG, msg);

    // Shows only the custom view in the action bar instead of the default title.
    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    getSupportActionBar().setCustomView(R.layout.abs_layout);

    mRepository = new PrivateRepository(getApplicationContext());

    mDeviceUUID = deviceToken;

    mTxtTitle = findViewById(R.id.myTitle);
    // Starts with the title saved by the last successful login, so the header survives restarts.
    mTxtTitle.setText(mRepository.getTitle());

    mList_Menu_ListView = findViewById(R.id.list_menu);
    // Taps are wired both on the ListView and on the adapter's own listener; the two onItemClick
    // methods apply the same row rules.
    mList_Menu_ListView.setOnItemClickListener(this);
    mMenuListAdapter = new MenuListAdapter(this);
    mMenuListAdapter.setItemClickListener(this);
    mList_Menu_ListView.setAdapter(mMenuListAdapter);
    mListMenuInfo = new ArrayList<MenuInfo>();
    // Fills rows 0 and 1 with Setup and Login before any server contact.
    AddDefaultMenu(false);
    // ApplyServerAddress prepends the scheme and appends the script path, so the stored address is
    // expected as a bare host; e.g. host:8080 becomes host:8080/ here.
    HttpConnectionService.AWS_HTTP_DNS=mRepository.getServerAddress()+"/";
    // only the appended "/" means no server address has been set
    if(HttpConnectionService.AWS_HTTP_DNS.equals("/")){
      Toast.makeText(getApplicationContext(), "서버 주소를 Setting 에서 설정 해 주세요.", Toast.LENGTH_LONG).show();
    }
    // Must run after AWS_HTTP_DNS is assigned, since apiPath is built from it.
    ApplyServerAddress();//apiPath  설정
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
        if (grantResults.length > 0) {
        }
      }
    }
  }

  /**
   * The lifecycle overrides only log at error level; no state is saved or released.
   */
  @Override
  public synchronized void onResume() {
    super.onResume();
    Log.e(TAG, "+ ON RESUME +");
  }

  @Override
  public synchronized void onPause() {
    super.onPause();
    Log.e(TAG, "- ON PAUSE -");
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.e(TAG, "-- ON STOP --");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.e(TAG, "--- ON DESTROY ---");
  }

  private void ApplyServerAddress(){
    apiPath="http://"+HttpConnectionService.AWS_HTTP_DNS+"main/app.php?cmd=";
  }

  /**
   * With IsLogin false it first empties the list and pushes the empty list to the adapter; with
   * true it appends to whatever the caller left, so BuildMenu clears the list itself. Row 1 reads
   * exactly "Login" only when logged out, which is what onItemClick tests to choose login or
   * logout.
   */
  private void AddDefaultMenu(boolean IsLogin){

    MenuInfo menu;
    if(!IsLogin) {
      mListMenuInfo.clear();
      mMenuListAdapter.setData(mListMenuInfo);
      mMenuListAdapter.notifyDataSetChanged();
    }
    menu = new MenuInfo();
    menu.strMenuName = "Setup";
    mListMenuInfo.add(menu);

    menu = new MenuInfo();
    if(IsLogin) menu.strMenuName = mUserName+" Logout";
    else menu.strMenuName = "Login";
    mListMenuInfo.add(menu);

    mMenuListAdapter.setData(mListMenuInfo);
    mMenuListAdapter.notifyDataSetChanged();
  }

  /**
   * Returns to the logged-out menu and forgets the key and user name; the title and stored
   * repository values are kept.
   */
  private void Logout_action() {
    AddDefaultMenu(false);
    mLoginKey = "";
    mUserName="";
  }

  /**
   * Login prompt prefilled with the last user name saved by SendLoginInformation; it closes only
   * through its buttons, and confirming hands both fields to SendLoginInformation.
   */
  private void ShowLoginDialog() {
    LayoutInflater li = LayoutInflater.from(this);
    View promptsView = li.inflate(R.layout.app_login, null);

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setView(promptsView);

    final EditText userName = promptsView
        .findViewById(R.id.editTextDialogUserName);
    userName.setText(mRepository.getUserName());
    final EditText userPassword = promptsView
        .findViewById(R.id.editTextDialogPassword);
    userName.setText(mRepository.getUserName());

    // set dialog message
    alertDialogBuilder
        .setCancelable(false)
        .setPositiveButton("확인",
            new DialogInterface.OnClickListener() {
              public void onClick(
                  DialogInterface dialog, int id) {
                String strUserName = userName.getText().toString();
                String strUserPassword = userPassword.getText().toString();
                SendLoginInformation(strUserName,strUserPassword);
              }
            })
        .setNegativeButton("취소",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();

    // show it
    alertDialog.show();
  }

  /**
   * Saves the user name before sending, so it is prefilled next time even if the login fails. The
   * payload joins user name, password, the literal 1 and the device token with carets, is
   * URL-encoded as UTF-8 and follows AppConst.MYAPP_ID directly; the reply arrives later through
   * RequestTask and BuildMenu. Exceptions are caught and dropped without a message.
   */
  private void SendLoginInformation(String userName, String password){
    try{
      {
        mRepository.setUserName(userName);
        String strMsg = apiPath+"ccc&act=login&call="+AppConst.MYAPP_ID
            + URLEncoder.encode("^"+ userName+"^"+password+"^1^"+mDeviceUUID,"UTF-8");
        new RequestTask().execute(strMsg);
        // Logs only the URL prefix, without the encoded credentials.
        Log.e("send", apiPath+"ccc&act=login&call="+AppConst.MYAPP_ID);
      }
    } catch(Exception e){}
  }
  /**
   * Setup prompt prefilled from the repository; confirming trims and stores the address and camera
   * flag, then updates AWS_HTTP_DNS and apiPath at once, so the next login uses the new server
   * without a restart.
   */
  private void ShowSetupDialog(){
    LayoutInflater li = LayoutInflater.from(this);
    View promptsView = li.inflate(R.layout.app_settings, null);

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setView(promptsView);

    final EditText userInput = promptsView
        .findViewById(R.id.editTextDialogUserInput);
    userInput.setText(mRepository.getServerAddress());
    final CheckBox ChkCamAutoEnable = promptsView
        .findViewById(R.id.chkCamAutoEnable);
    ChkCamAutoEnable.setChecked(mRepository.getCamAutoEnable());
    // set dialog message
    alertDialogBuilder
        .setCancelable(false)
        .setPositiveButton("확인",
            new DialogInterface.OnClickListener() {
              public void onClick(
                  DialogInterface dialog, int id) {
                String strAddr = userInput.getText().toString().trim();
                mRepository.setServerAddress(strAddr);
                mRepository.SetCamAutoEnable(ChkCamAutoEnable.isChecked());
                HttpConnectionService.AWS_HTTP_DNS=strAddr+"/";
                ApplyServerAddress();
              }
            })
        .setNegativeButton("취소",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();

    // show it
    alertDialog.show();
  }

  /**
   * Called on RequestTask's background thread; parsing and every view and list change are posted
   * to the UI thread. A reply whose first caret field is not "[ok" in any letter case counts as a
   * failed login and leaves the menu unchanged.
   */
  private void BuildMenu(String strResponse){
    LoginMessage = strResponse;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String[] array=LoginMessage.split("\\^");
        if(!array[0].toLowerCase().equals("[ok")) {
          Toast.makeText(getApplicationContext(), "Login 에 실패했습니다. 다시한번 시도해 주세요.",Toast.LENGTH_SHORT).show();
          return;
        }
        //Login OK &  Build Menu
        ShowMessageOnThread("로그인에 성공했습니다.");
        // Fields 1, 2, 6 and 7 are login key, user name, title and splash image URL;
        // SplashActivity reads the saved splash URL on the next launch.
        mLoginKey=array[1];
        mUserName=array[2];
        mTitle = array[6];
        mRepository.setTitle(mTitle);
        mRepository.setSplashImageURL(array[7]);
        mTxtTitle.setText(mTitle);
        // Cleared here because AddDefaultMenu(true) appends without clearing, which keeps server
        // entries starting at row 2.
        mListMenuInfo.clear();
        AddDefaultMenu(true);

        // Each field from index 8 up to but not including the last is a name,url pair; e.g. a
        // reply split into 11 fields yields rows from fields 8 and 9, while field 10, ending in ],
        // is never read. A field containing ] ends the loop early.
        for(int i=mMenuStartPos;i<array.length-1;i++){
          if(array[i].contains("]")) return;
          MenuInfo menu = new MenuInfo();
          String[] menuarray = array[i].split(",");
          menu.strMenuName = menuarray[0];
          menu.strURL = menuarray[1];
          mListMenuInfo.add(menu);
          mMenuListAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  /**
   * Prints each element as array[i] = value to standard output.
   */
  public static void dumpArray(String[] array) {
    for(int i = 0; i < array.length; i++) {
      System.out.format("array[%d] = %s%n", i, array[i]);
    }
  }

  /**
   * Row 0 opens setup; row 1 opens login when its label is exactly Login and a logout confirmation
   * otherwise; any later row opens ItemActivity for that server entry. Unlike the adapter handler
   * below, this path sends no camera flag.
   */
  @Override
  public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
    System.out.printf("Position %d\n",pos);
    if(pos==0){
      ShowSetupDialog();
      return;
    }
    if(pos==1){
      if(mListMenuInfo.get(1).strMenuName.equals("Login")) {
        ShowLoginDialog();
        return;
      }
      else{
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle("확인");
        // Setting Dialog Message
        alertDialog.setMessage("로그하웃 하시겠습니까?");
        alertDialog.setPositiveButton("확인",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Logout_action();
              }
            });
        alertDialog.setNegativeButton("취소",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });
        alertDialog.show();
        return;
      }
    }
    else{

      Intent i = new Intent(getBaseContext(), ItemActivity.class);
      i.putExtra("EXTRA_APP_TITLE", mTitle);
      i.putExtra("EXTRA_ITEM_TITLE", mListMenuInfo.get(pos).strMenuName);
      i.putExtra("EXTRA_ITEM_CMD",mListMenuInfo.get(pos).strURL);
      i.putExtra("EXTRA_LOGINKEY",mLoginKey);
      startActivity(i);
    }
    return;
  }
  /**
   * Posts a long toast to the UI thread, so RequestTask's background thread can call it; called
   * from the UI thread it shows at once.
   */
  public void ShowMessageOnThread(final String message) {
    runOnUiThread(new Runnable() {
      public void run(){
        Toast.makeText(getApplicationContext(), message,Toast.LENGTH_LONG).show();
      }
    });
  }
  @Override
  public void onItemClick(MenuInfo itemInfo, int pos) {
    System.out.printf("Position %d\n",pos);
    if(pos==0){
      ShowSetupDialog();
      return;
    }
    if(pos==1){
      if(mListMenuInfo.get(1).strMenuName.equals("Login")) {
        ShowLoginDialog();
        return;
      }
      else{
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle("확인");
        // Setting Dialog Message
        alertDialog.setMessage("로그하웃 하시겠습니까?");
        alertDialog.setPositiveButton("확인",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Logout_action();
              }
            });
        alertDialog.setNegativeButton("취소",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });
        alertDialog.show();
        return;
      }
    }
    else{
      if(mRepository.getCamAutoEnable()) {
        ShowMessageOnThread("카메라를 구동 중입니다...");
      }
      Intent i = new Intent(getBaseContext(), ItemActivity.class);
      i.putExtra("EXTRA_APP_TITLE", mTitle);
      i.putExtra("EXTRA_ITEM_TITLE", mListMenuInfo.get(pos).strMenuName);
      i.putExtra("EXTRA_ITEM_CMD",mListMenuInfo.get(pos).strURL);
      i.putExtra("EXTRA_LOGINKEY",mLoginKey);
      i.putExtra("EXTRA_CAMAUTOENABLE",mRepository.getCamAutoEnable());
      startActivity(i);
    }
    return;
  }

  /**
   * Performs one HTTP GET for the URL in uri[0] off the UI thread and feeds a 200 reply to
   * BuildMenu.
   */
  class RequestTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... uri) {
      HttpClient httpclient = new DefaultHttpClient();
      HttpResponse response;
      String responseString = null;
      try {
        response = httpclient.execute(new HttpGet(uri[0]));
        StatusLine statusLine = response.getStatusLine();
        // Only status 200 is parsed; the body is decoded with the platform default charset.
        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          response.getEntity().writeTo(out);
          responseString = out.toString();
          BuildMenu(responseString);

          out.close();
        } else{
          //Closes the connection.
          response.getEntity().getContent().close();
          throw new IOException(statusLine.getReasonPhrase());
        }
      } catch (ClientProtocolException e) {
        Log.d("HttpConnectionService","Problem in getting connection.");
        ShowMessageOnThread("네트워크 연결 에 문제가 있습니다. 서버 주소 또는 인터넷 연결을 확인해 주세요.");
        e.printStackTrace();
      } catch (IOException e) {
        ShowMessageOnThread("네트워크 연결 에 문제가 있습니다. 서버 주소 또는 인터넷 연결을 확인해 주세요.");
        e.printStackTrace();
      }
      // Null after any failure; onPostExecute ignores the result, so the UI changes only through
      // BuildMenu and the toasts.
      return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
    }
  }


}
