/*
 * Shows a splash screen for about 4.5 seconds, then opens MainActivity and closes itself. If the
 * repository holds a splash image URL, saved by MainActivity from a login reply, the text title is
 * hidden and the image is loaded with Glide; a stored value of "none" hides the image and keeps
 * the text. The view setup runs as a Runnable posted to the main-thread Handler, while
 * OpenMainActivityTask waits on a background thread and then starts the next activity.
 */
package com.zenrivo.webpack.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenrivo.webpack.barcode.repository.PrivateRepository;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class SplashActivity extends Activity{

	/**
	 * Created while the activity is built on the main thread, so posted runnables run on the UI
	 * thread where views may be changed.
	 */
	Handler handler = new Handler();
	/**
	 * Static so the nested runnable can read the URL it passes to Glide.
	 */
	public static String loadURL;

	private static Context context;


	PrivateRepository nRepo = new PrivateRepository(this);

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_splash);

		context = getApplicationContext();

		Runnable t = new Runnable() {
			@Override
			public void run() {
				//Draw your images here
				try {
					String strURL=nRepo.getSplashImageURL();
					if (strURL.equals("none")) {
						final ImageView iv = findViewById(R.id.imageSplash);
						iv.setVisibility(View.GONE);
					} else {
						final TextView txtTitle = findViewById(R.id.textSplash);
						txtTitle.setVisibility(View.GONE);
						final ImageView iv = findViewById(R.id.imageSplash);
						// Stretches the image to fill the view, ignoring its aspect ratio.
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						loadURL=strURL;

						handler.post(new Runnable() {
							@Override
							public void run() {
								Glide.with(context).load(loadURL).into(iv);
							}
						});
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		handler.post(t);
		new OpenMainActivityTask(this,this).execute("all");
	}

	private byte[] getImageByUrl(String url) {
		try {
			URL imageUrl = new URL(url);
			URLConnection ucon = imageUrl.openConnection();

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			ByteArrayBuffer baf = new ByteArrayBuffer(10*1024*1024);
			int read = 0;
			byte[] bufferByte = new byte[1024];
			do {
				read = bis.read(bufferByte, 0, bufferByte.length);

				if(read > 0){
					baf.append(bufferByte, 0, read);
				}
			} while (read != -1);


			return baf.toByteArray();


		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private class OpenMainActivityTask extends AsyncTask<String, Void, String> {


		private Context mContext;
		private Activity mActivity;
		public OpenMainActivityTask(Context context, Activity activity) {
			mContext = context;
			mActivity = activity;
		}


		@Override
		protected String doInBackground(String... params) {


			try {
				// Fixed delay that sets how long the splash stays up; an interrupted sleep just
				// proceeds early.
				Thread.sleep(4500);

			} catch (Exception e) {

			}
			// Finishing the splash after starting MainActivity keeps Back from returning to it.
			Intent intent = new Intent(mContext, MainActivity.class);
			startActivity(intent);
			mActivity.finish();
			return null;

		}
	}



}
