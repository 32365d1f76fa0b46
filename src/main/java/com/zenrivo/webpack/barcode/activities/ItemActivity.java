/*
 * Sends a barcode, typed or delivered by a scanner that ends with Enter, plus an optional quantity
 * and an optional camera photo to a server command URL taken from the launching intent. Pressing
 * Enter goes through uploadFormToServer, which turns mCmdURL's query and the screen values into
 * name/value pairs that uploadToServer posts as a multipart form, attaching the photo file under
 * "cam". OnManualSending instead builds a GET URL that BarcodeTask sends, and the reply goes to
 * ShowMessage and ShowAlertDialog. The static fields _activity and mCurrentPhotoPath are shared
 * with the background tasks and the CameraPreview callbacks ShowImageCaptured and ReloadImage.
 * onDestroy empties the webpack folder on external storage.
 */
package com.zenrivo.webpack.barcode.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivo.webpack.barcode.R;
import com.zenrivo.webpack.barcode.data.AppConst;
import com.zenrivo.webpack.barcode.utils.CameraPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ItemActivity extends AppCompatActivity {
    private EditText meditText;
    private EditText edNumText;
    private ProgressDialog processDialog;
    /**
     * Set in onCreate and used as the Context for dialogs and toasts, and cast back to
     * ItemActivity inside BarcodeTask, so the tasks rely on onCreate having run.
     */
    private static Activity _activity;

    private Button barcodeInputBtn;
    /**
     * Read from EXTRA_CAMAUTOENABLE; when true the live preview is built and shown at start
     * instead of the capture view.
     */
    private boolean mEnableCamAuto = false;

    private CameraPreview mCameraPreview;
    private static final int CAMERA_FACING = 0;
    private static final String TAG = "CameraStore";

    Button mBtnTakePicture;
    private LinearLayout mCameraPreviewLayout;
    private LinearLayout mCaptureViewLayout;

    private SurfaceView surfaceView;

    /**
     * Written only by uploadFormToServer just before it starts uploadToServer, which posts to it;
     * it is the part of mCmdURL before '?'.
     */
    private  String mServerURL;
    private  String mCmdURL;
    private  String mLoginKey;
    private String mLoginID;
    private TextView mTxtTitle;
    private String mTitle;
    private String mItemTitle;

    ImageView mImageView;
    /**
     * Empty means no photo is attached. Go-to-preview clears it, ReloadImage sets it, and a
     * successful upload reply clears it again.
     */
    static  String mCurrentPhotoPath="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_main);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.abs_layout);

        mTxtTitle=findViewById(R.id.myTitle);
        mTitle=this.getIntent().getStringExtra("EXTRA_APP_TITLE");

        mItemTitle=this.getIntent().getStringExtra("EXTRA_ITEM_TITLE");
        // The GET path appends "key=" directly to this value, so the result is a valid query only
        // if mCmdURL already ends in '?' or '&'.
        mCmdURL=this.getIntent().getStringExtra("EXTRA_ITEM_CMD");
        mLoginKey=this.getIntent().getStringExtra("EXTRA_LOGINKEY");
        mEnableCamAuto=this.getIntent().getBooleanExtra("EXTRA_CAMAUTOENABLE",false);

        mTxtTitle.setText(mTitle);
        Log.e("selected", "Title="+mItemTitle+" CMD="+mCmdURL);

        TextView txtItemTitle=findViewById(R.id.txtItemTitle);
        txtItemTitle.setText(mItemTitle);

        meditText = findViewById(R.id.edBarcode);
        meditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key-down is handled; returning true consumes it so the EditText
                // does not add a newline or move focus.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Log.d("InputDevice", " Key pressed "+keyCode);
                    if(keyCode==KeyEvent.KEYCODE_ENTER)
                    {
                        try
                        {
                            // A quantity of "-1" is sent when the number field is empty.
                            String qua="-1";
                            if(!edNumText.getText().toString().isEmpty())
                                qua=edNumText.getText().toString();
                            String strMsg=mCmdURL+"key="+mLoginKey+"&qua="+qua+"&call="+AppConst.MYAPP_ID+ URLEncoder.encode("^"+meditText.getText().toString(),"UTF-8");
                            // The login key is masked before logging.
                            Log.d("message=",strMsg.replace("key="+mLoginKey,"key=***"));
                            // The actual send on Enter is the multipart upload, which carries the
                            // raw quantity text (uploadFormToServer maps "" to "-1") and whatever
                            // photo path is current.
                            uploadFormToServer(edNumText.getText().toString(),mCurrentPhotoPath);
                            return true;}
                        catch (Exception e)
                        {
                            Log.e("send barcode",e.getMessage());
                        }
                    }
                    return true;
                }
                else if(event.getAction() == KeyEvent.ACTION_UP)
                {
                }
                // Key-up and other keys return false so the EditText handles them normally.
                return false;
            }
        });
        _activity=this;

        meditText.requestFocus();
        // Assigned after the key listener is installed, but before any key event can arrive, so
        // the listener sees a non-null field.
        edNumText=findViewById(R.id.edNumbers);
        barcodeInputBtn=findViewById(R.id.barcodeInput_button);
        barcodeInputBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                meditText.requestFocus();
            }
        });

        mImageView=findViewById(R.id.imageview);
        requestPermissionCamera();
        surfaceView = findViewById(R.id.preview);
        mCameraPreviewLayout=findViewById(R.id.frameLiveView);
        mCaptureViewLayout=findViewById(R.id.frameCaptureView);

        // Chooses which of the two frames is visible at start, live preview or captured image.
        if(mEnableCamAuto) {
            mCameraPreview = new CameraPreview(this, this,CAMERA_FACING,surfaceView);
            mCameraPreviewLayout.setVisibility(View.VISIBLE);
            mCaptureViewLayout.setVisibility(View.GONE);
        }
        else
        {
            mCameraPreviewLayout.setVisibility(View.GONE);
            mCaptureViewLayout.setVisibility(View.VISIBLE);
        }
        mBtnTakePicture=findViewById(R.id.btnTakePicture);
        mBtnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraPreview.takePicture();
            }
        });

        Button btnGotoPreview=findViewById(R.id.btnGotoPreview);
        btnGotoPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates the preview on first use and clears the photo path, so a send made now
                // goes without an image until a new photo is captured.
                if(mCameraPreview==null) mCameraPreview = new CameraPreview(_activity,(AppCompatActivity)_activity,CAMERA_FACING,surfaceView);
                mCurrentPhotoPath="";
                mCameraPreviewLayout.setVisibility(View.VISIBLE);
                mCaptureViewLayout.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //========== kill image folder ========================
        Log.d("Item","Closing....................................................");
        // cleanDirectory removes the folder's contents but keeps the folder; any failure is
        // ignored so closing never throws.
        String imgPath= Environment.getExternalStorageDirectory().getAbsolutePath()+"/webpack/";
        try {
            File tmpFolder = new File(imgPath);
            if (tmpFolder.exists()&&tmpFolder.isDirectory())
                FileUtils.cleanDirectory(tmpFolder);
        }
        catch (Exception e){}
    }

    /**
     * Toasts can't be shown from a worker thread, so this posts to the UI thread; uploadToServer
     * calls it from doInBackground.
     */
    public void ShowMessageOnThread(final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Reverses the layout switch made by the go-to-preview button, showing the captured-image
     * frame again.
     */
    public void ShowImageCaptured()
    {
        mCameraPreviewLayout.setVisibility(View.GONE);
        mCaptureViewLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Stores the path, then decodes the file on a new thread and posts the bitmap to the
     * ImageView, keeping the decode off the UI thread.
     */
    public void ReloadImage(String path)
    {
        try {


            Log.d("Camera", "show captured image");
            mCurrentPhotoPath=path;
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the static path when the thread runs, not when it was started, so a
                    // later ReloadImage call can change which file it loads.
                    File imgFile = new  File(mCurrentPhotoPath);
                    if(imgFile.exists()){

                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        // The image is scaled to a fixed 800x800, so its aspect ratio is not kept.
                        final Bitmap resized = Bitmap.createScaledBitmap(myBitmap, 800, 800, true);
                        mImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                mImageView.setImageBitmap(resized);
                                mImageView.invalidate();
                                mImageView.postInvalidate();
                            }
                        });
                    }
                }
            });
            thread.start();


        } catch (Exception e) {

        }
    }
    public void requestPermissionCamera()
    {
        int CAMERA_REQUEST_CODE = 1;
        // Runtime checks exist only from Android M; if either camera or storage permission is
        // missing, both are requested together with code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check camera permission
            if ((checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)||checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        CAMERA_REQUEST_CODE
                );
        }
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);

        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            }
        }

    }


    public void ShowMessage(final String message)
    {
        // '^' is escaped because split takes a regex. A reply without '^' is shown whole.
        final String[] array=message.split("\\^");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any reply containing "err", in any case, gets a fixed failure toast; otherwise
                // the field after the first '^' is shown, so "OK^Saved" shows "Saved". Both inputs
                // are cleared in either case.
                if(message.toLowerCase().contains("err")) Toast.makeText(_activity,"전송에 실패 했습니다. 다시 시도해 주세요.",Toast.LENGTH_LONG).show();
                else Toast.makeText(_activity,array[array.length>1?1:0],Toast.LENGTH_LONG).show();
                meditText.setText("");
                edNumText.setText("");
            }
        });
    }
    public  void OnManualSending(View v)
    {
        if(meditText.getText().toString().isEmpty())
        {
            Toast.makeText(_activity,"바코드를 입력하세요.",Toast.LENGTH_LONG).show();
            return;
        }
        try
        {
            String qua="-1";
            if(!edNumText.getText().toString().isEmpty())
                qua=edNumText.getText().toString();
            String strMsg=mCmdURL+"key="+mLoginKey+"&qua="+qua+"&call="+AppConst.MYAPP_ID+ URLEncoder.encode("^"+meditText.getText().toString(),"UTF-8");
            Log.d("message=",strMsg.replace("key="+mLoginKey,"key=***"));
            new BarcodeTask().execute(strMsg);
        }
        catch (Exception e){

        }
    }
    public void OnGotoFirst(View v)
    {
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Activity","Key pressed"+keyCode);
        return super.onKeyDown(keyCode, event);
    }

    void PlayNotificationSound()
    {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void ShowAlertDialog(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, so the sound and the dialog are safe to start even when
                // called from BarcodeTask's background work.
                PlayNotificationSound();
                AlertDialog ad = new AlertDialog.Builder(_activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog can't be cancelled, so OK is the only way out; it
                                // clears the barcode and puts focus back for the next scan.
                                meditText.setText("");
                                meditText.setFocusableInTouchMode(true);
                                meditText.requestFocus();
                                return;
                            }
                        })
                        .show();
            }
        });
    }


    /**
     * Sends one GET URL and returns the reply text, "exception: " plus a message on failure, or
     * "err" after a 200 reply without "ok". A non-cancelable progress dialog covers the wait.
     */
    class BarcodeTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            processDialog= new ProgressDialog(_activity);
            processDialog.setMessage("바코드 전송중...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            String responseString = null;

            try {
                Log.e("Sending URL",uri[0].replace("key="+mLoginKey,"key=***"));
                HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    responseString = out.toString();
                    Log.e("receive",responseString);
                    // Success is any 200 reply containing "ok" in any case; ShowMessage is safe to
                    // call here because it posts to the UI thread.
                    if(responseString.toLowerCase().contains("ok"))
                    {
                        ((ItemActivity) _activity).ShowMessage(responseString);
                        out.close();
                        return responseString;
                    }else{
                        // Otherwise the reply is also split on '^' for an alert: "[E01^Not found"
                        // gives the title "E01" and the message "Not found", and a reply with no
                        // '^' appears whole under "Error". The toast from ShowMessage is shown as
                        // well.
                        String[] array=responseString.split("\\^");
                        ((ItemActivity) _activity).ShowMessage(responseString);
                        out.close();
                        if(array.length==1)  ItemActivity.this.ShowAlertDialog("Error", responseString);
                        else if(array.length>1)  ItemActivity.this.ShowAlertDialog(array[0].replace("[",""), array[1]);


                    }

                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // A non-200 status becomes an IOException carrying the reason phrase; the
                    // catch below turns it into an "exception: ..." result for onPostExecute.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                Log.d("HttpConnectionService", "Problem in getting connection.");
                e.printStackTrace();
                return "exception: "+e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                return "exception: "+e.getMessage();
            }
            return "err";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any result containing "exception" gets an alert, including a server reply that
            // happens to contain that word; the progress dialog is dismissed in every case.
            if(result.contains("exception")){
                ItemActivity.this.ShowAlertDialog("Exception", result);
            }
            if(processDialog.isShowing()) processDialog.dismiss();
        }
    }

    /**
     * An empty quantity becomes "-1", and an empty path adds no "cam" pair, so the form is sent
     * without a file.
     */
    public void uploadFormToServer(String qua,String path)
    {
        Log.e("path","----------------"+path);
        if(qua.equals("")) qua="-1";

        try {
            // The part before '?' becomes mServerURL, which uploadToServer posts to. The query
            // after it, if any, is split into pairs on '&' and '='. A pair with nothing after '='
            // is sent with an empty value; a piece without '=' is skipped. For "path?x=1&" the
            // trailing empty piece is discarded, so only x=1 is sent.
            String[] array = mCmdURL.split("\\?");
            mServerURL = array[0];
            String parms = array.length > 1 ? array[1] : "";

            String[] elements = parms.split("\\&");
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (int i = 0; i < elements.length; i++) {
                String[] value = elements[i].split("\\=", 2);
                if (value.length > 1) nameValuePairs.add(new BasicNameValuePair(value[0], value[1]));
            }
            // Added after the pairs parsed from the URL, so a name already in the query is sent
            // twice.
            nameValuePairs.add(new BasicNameValuePair("key", mLoginKey));
            nameValuePairs.add(new BasicNameValuePair("qua", qua));
            if(!path.isEmpty())  nameValuePairs.add(new BasicNameValuePair("cam", path));
            // The value is URL-encoded before it goes into a plain multipart string part, so
            // barcode 123 is sent as "%5E123".
            nameValuePairs.add(new BasicNameValuePair("call", URLEncoder.encode("^" + meditText.getText().toString(),"UTF-8")));
            new uploadToServer().execute(nameValuePairs);
        }catch (Exception e){}

    }

    /**
     * Posts the pairs to mServerURL as a multipart form. The progress dialog is built when the
     * task is constructed, which uses _activity.
     */
    public class uploadToServer extends AsyncTask<ArrayList<NameValuePair>, Void, ArrayList<NameValuePair>>
    {
        private ProgressDialog pd = new ProgressDialog(_activity);

        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Wait image uploading!");
            pd.show();
        }

        @Override
        protected ArrayList<NameValuePair>  doInBackground(ArrayList<NameValuePair>... params) {
            ArrayList<NameValuePair> nameValuePairs = params[0];
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpContext localContext = new BasicHttpContext();
                HttpPost httppost = new HttpPost(mServerURL);
                Log.d("Upload","Server URL ="+mServerURL);

                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                for(int index=0; index < nameValuePairs.size(); index++) {
                    // The name "cam" is matched in any case and its value is read as a file path;
                    // if that file does not exist, the part is left out and the rest are still
                    // sent.
                    if(nameValuePairs.get(index).getName().equalsIgnoreCase("cam")) {
                        // If the key equals to "cam", use the FileBody to transfer the data
                        File files=new File(nameValuePairs.get(index).getValue());
                        Log.d("Upload","File Name :"+nameValuePairs.get(index).getValue());
                        if(files.exists()){
                            entity.addPart(nameValuePairs.get(index).getName(), new FileBody(files));
                        }
                    }else {
                        // Normal string data
                        entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
                    }
                }
                httppost.setEntity(entity);
                HttpResponse response = httpclient.execute(httppost, localContext);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                String responseString = out.toString();
                // Only the first '^' field decides the outcome: "OK^done" is a success and clears
                // the photo path so the next send has no image, while "NG^x" only shows a failure
                // toast.
                String[] array=responseString.split("\\^");
                Log.d("Upload","Response="+responseString);
                if(array[0].toLowerCase().contains("ok")) {
                    ShowMessageOnThread("성공.");
                    mCurrentPhotoPath="";
                    }
                else {
                    ShowMessageOnThread("실패.");
                    }

            } catch (Exception e) {
                Log.d("Upload","Error in http connection "+e.toString());
                ShowMessageOnThread("Error in http connection "+e.toString());
            }
            return nameValuePairs;
        }


        @Override
        protected void onPostExecute(ArrayList<NameValuePair> result) {
            super.onPostExecute(result);
            // Logs the sent pairs with the login key masked, then closes the progress dialog.
            Log.d("Upload","Upload Result: "+result.toString().replace("key="+mLoginKey,"key=***"));
            pd.hide();
            pd.dismiss();
        }
    }
}
