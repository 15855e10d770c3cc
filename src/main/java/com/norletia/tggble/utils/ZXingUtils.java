/*
 * Renders text as a square QR code bitmap. Four convenience overloads fill in UTF-8, error
 * correction level H and a margin of 4, then forward to the full overload. That overload encodes
 * through ZXing's QRCodeWriter into a w-by-w BitMatrix and maps each module to a colour in a pixel
 * array. It can optionally pass the result to addLogo, which stamps a scaled image in the centre.
 * Null comes back for empty content, a non-positive width or an encoding failure.
 */
package com.norletia.tggble.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码工具类
 */

public class ZXingUtils {

    /**
     * 创建简单的二维码
     *
     * @param content 二维码内容
     * @param w       宽
     * @return Bitmap 可为null
     */
    public static Bitmap createQRCodeBitmap(String content, int w) {
        return createQRCodeBitmap(content, w, "UTF-8", "H", "4", Color.BLACK, Color.WHITE, null, null, 0);
    }

    /**
     * 创建简单的二维码
     *
     * @param content   二维码内容
     * @param w         宽
     * @param darkColor 二维码（前景）颜色
     * @param lightColor   二维码背景颜色
     * @return Bitmap 可为null
     */
    public static Bitmap createQRCodeBitmap(String content, int w, int darkColor, int lightColor) {
        return createQRCodeBitmap(content, w, "UTF-8", "H", "4", darkColor, lightColor, null, null, 0);
    }


    /**
     * 创建带logo的二维码
     *
     * @param content   二维码内容
     * @param w         宽
     * @param logo      logo bitmap
     * @param logoScale logo比例，相对于二维码
     * @return Bitmap 可为null

     */
    public static Bitmap createQRCodeBitmap(String content, int w, Bitmap logo, float logoScale) {
        return createQRCodeBitmap(content, w, "UTF-8", "H", "4", Color.BLACK, Color.WHITE, null, logo, logoScale);
    }


    /**
     * 创建带背景二维码
     *
     * @param content    二维码内容
     * @param w          宽
     * @param background 二维码的背景图
     * @return Bitmap 可为null
     */
    public static Bitmap createQRCodeBitmap(String content, int w, Bitmap background) {
        return createQRCodeBitmap(content, w, "UTF-8", "H", "4", Color.BLACK, Color.WHITE, background, null, 0);
    }


    /**
     * 创建带logo，背景，背景颜色，前景颜色的二维码
     *
     * @param content         二维码内容
     * @param w               宽
     * @param characterSet    字符集
     * @param errorCorrection 容错率
     * @param margin          白边
     * @param darkColor          二维码（前景）颜色
     * @param lightColor             背景色
     * @param background      背景
     * @param logo            logo
     * @param logoScale       logo比例，相对于二维码
     * @return Bitmap 可为null
     */
    public static Bitmap createQRCodeBitmap(String content, int w,
                                            String characterSet, String errorCorrection, String margin,
                                            int darkColor, int lightColor, Bitmap background, Bitmap logo,
                                            float logoScale) {
        // TextUtils.isEmpty covers both null and the empty string, so either returns null before
        // any encoding work.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (w <= 0) {
            return null;
        }
        try {
            // A hint is added only when its argument is non-empty, so passing null for one of them
            // leaves ZXing's own default for that setting.
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            if (!TextUtils.isEmpty(characterSet)) {
                hst.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            if (!TextUtils.isEmpty(errorCorrection)) {
                hst.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }
            if (!TextUtils.isEmpty(margin)) {
                hst.put(EncodeHintType.MARGIN, margin);
            }
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, w, hst);

            // The background is stretched to exactly w by w, so getPixel(x, y) below stays in
            // bounds for every module coordinate.
            if (background != null) {
                background = Bitmap.createScaledBitmap(background, w, w, false);
            }
            // The buffer is row-major: pixel (x, y) lives at y * w + x, so with w = 300 the point
            // (5, 2) is index 605. Dark modules take the background's pixel when one is given and
            // darkColor otherwise; light modules always take lightColor.
            int[] pixels = new int[w * w];
            for (int y = 0; y < w; y++) {
                for (int x = 0; x < w; x++) {
                    if (matrix.get(x, y)) {
                        if (background != null) {
                            pixels[y * w + x] = background.getPixel(x, y);
                        } else {
                            pixels[y * w + x] = darkColor;
                        }
                    } else {
                        pixels[y * w + x] = lightColor;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, w);
            if (logo != null) {
                bitmap = addLogo(bitmap, logo, logoScale);
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 给二维码加logo
    private static Bitmap addLogo(Bitmap bitmap, Bitmap logo, float scale) {
        if (bitmap == null) {
            return null;
        }
        if (logo == null) {
            return bitmap;
        }
        // 获取图片和logo的宽高
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        // A scale outside 0 to 1 is replaced by 0.2. Exactly 0 passes the check and shrinks the
        // logo to nothing.
        if (scale < 0 || scale > 1) {
            scale = 0.2f;
        }
        // logo按比例缩放后绘制在二维码中心
        Bitmap newBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Scaling pivots on the centre and the logo is drawn centred in unscaled coordinates, so
        // it ends up centred at scale times the code's size. For a 400 px code, a 100 px logo and
        // scale 0.2, the factor is 0.8, and the logo drawn at 150..250 maps to 160..240, an 80 px
        // square in the middle. Width and height use separate factors, so a non-square logo is
        // stretched to match the code's proportions.
        canvas.scale(scale * bmpWidth / logoWidth, scale * bmpHeight / logoHeight, bmpWidth / 2, bmpHeight / 2);
        canvas.drawBitmap(logo, bmpWidth / 2 - logoWidth / 2, bmpHeight / 2 - logoHeight / 2, null);
        return newBitmap;
    }
}
