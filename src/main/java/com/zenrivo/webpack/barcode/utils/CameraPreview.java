package com.zenrivo.webpack.barcode.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenrivo.webpack.barcode.activities.ItemActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the live preview of the camera of the given facing on a SurfaceView while its surface
 * exists, and takes pictures for ItemActivity: each is saved as a JPEG under
 * <external storage>/webpack/, then shown and attached through ReloadImage and ShowImageCaptured.
 */
public class CameraPreview implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private final Activity mActivity;
    private final ItemActivity mItemActivity;
    private final int mCameraFacing;
    private Camera mCamera;

    public CameraPreview(Activity activity, AppCompatActivity itemActivity, int cameraFacing, SurfaceView surfaceView) {
        mActivity = activity;
        mItemActivity = (ItemActivity) itemActivity;
        mCameraFacing = cameraFacing;
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && mCamera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != mCameraFacing) continue;
            try {
                mCamera = Camera.open(id);
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "camera preview failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera == null) return;
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void takePicture() {
        if (mCamera == null) return;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File folder = new File(Environment.getExternalStorageDirectory(), "webpack");
                final File picture = new File(folder, System.currentTimeMillis() + ".jpg");
                folder.mkdirs();
                try (FileOutputStream out = new FileOutputStream(picture)) {
                    out.write(data);
                } catch (Exception e) {
                    Log.e(TAG, "saving the picture failed", e);
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mItemActivity.ReloadImage(picture.getAbsolutePath());
                        mItemActivity.ShowImageCaptured();
                    }
                });
            }
        });
    }
}
