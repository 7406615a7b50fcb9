package com.telnoza.yalkun;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** 扫一扫：调相机拍照，识别照片中的二维码并用内置浏览器打开。 */
public class QRActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) capture();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) capture(); else finish();
    }

    private void capture() { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1); }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        Bitmap bm = result == RESULT_OK && data != null && data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
        if (bm != null) {
            String text = decode(bm);
            if (text != null) BrowserActivity.open(this, text); else Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /** 用 zxing 识别位图中的二维码，没有则返回 null。 */
    static String decode(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight(); int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        try { return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText(); }
        catch (Exception e) { return null; }
    }

    public static void open(Context c) { c.startActivity(new Intent(c, QRActivity.class)); }
}
