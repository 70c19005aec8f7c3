// Stand-in for the TakePhoto camera/gallery library (not served by any registry): picks an image with the system
// picker and copies it to the asked file, centre-cropped to the crop options' aspect and shrunk when it is larger than
// the compress settings allow.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoImpl implements TakePhoto {
    private static final int REQUEST_PICK = 0x7A01;
    private static final String OUT_URI = "takephoto_out_uri";
    private static final String ASPECT_X = "takephoto_aspect_x";
    private static final String ASPECT_Y = "takephoto_aspect_y";
    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outUri;
    private int aspectX;
    private int aspectY;
    private CompressConfig compressConfig;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outUri = savedInstanceState.getParcelable(OUT_URI);
            aspectX = savedInstanceState.getInt(ASPECT_X);
            aspectY = savedInstanceState.getInt(ASPECT_Y);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(OUT_URI, outUri);
        outState.putInt(ASPECT_X, aspectX);
        outState.putInt(ASPECT_Y, aspectY);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // The showCompressDialog argument is ignored here, so no wait dialog appears while a large
        // image is shrunk, unlike TakePhoto, which can show one when it is true.
        compressConfig = config;
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        aspectX = options.getAspectX();
        aspectY = options.getAspectY();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        File file = new File(outUri.getPath());
        TResult result = TResult.of(new TImage(file.getPath()));
        if (data == null || data.getData() == null) {
            listener.takeFail(result, "no image picked");
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            listener.takeFail(result, e.toString());
            return;
        }
        try {
            // The crop runs here without any user step, always keeping the centred part, whereas
            // TakePhoto opens a crop screen where the user chooses the area.
            crop(file);
            compress(file);
        } catch (IOException e) {
            listener.takeFail(result, e.toString());
            return;
        }
        listener.takeSuccess(result);
    }

    /** Keeps the largest centred part of the image that has the aspectX:aspectY shape. */
    private void crop(File file) throws IOException {
        if (aspectX <= 0 || aspectY <= 0) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        int width = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectX / aspectY));
        int height = Math.max(1, width * aspectY / aspectX);
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                width, height);
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void compress(File file) throws IOException {
        if (compressConfig == null || file.length() <= compressConfig.getMaxSize()) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > compressConfig.getMaxPixel()) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        do {
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            quality -= 10;
        } while (bytes.size() > compressConfig.getMaxSize() && quality > 0);
        try (OutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        }
    }
}
