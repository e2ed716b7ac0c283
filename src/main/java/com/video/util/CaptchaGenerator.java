/*
 * One shared instance keeps the last code, so the screen that shows the picture and the check that
 * compares input must both go through getInstance. Each createBitmap replaces the code of the
 * previous picture.
 */
package com.video.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/** Draws a random code on a new bitmap; getCode gives the code last drawn. */
public class CaptchaGenerator {

    /**
     * Holds digits 2 to 9 and both letter cases except i, l and o, 54 characters in all, so a code
     * never contains 0 or 1.
     */
    private static final String CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ";
    private static final int LENGTH = 4, WIDTH = 200, HEIGHT = 80;
    private static final CaptchaGenerator INSTANCE = new CaptchaGenerator();

    private final Random random = new Random();
    /**
     * Empty until the first createBitmap.
     */
    private String code = "";

    public static CaptchaGenerator getInstance() {
        return INSTANCE;
    }

    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            // nextInt(54) gives an index from 0 to 53, so every character is equally likely.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(240, 240, 240));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        for (int i = 0; i < LENGTH; i++) {
            paint.setColor(randomColor());
            // Characters sit 44 px apart from x 20 (20, 64, 108, 152). Each baseline is 56 plus an
            // offset from -6 to 5, so it falls between 50 and 61 on the 80 px height.
            canvas.drawText(code.substring(i, i + 1), 20 + i * 44, 56 + random.nextInt(12) - 6, paint);
        }
        paint.setStrokeWidth(2);
        // Three lines with random end points are drawn over the text.
        for (int i = 0; i < 3; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Each channel stays between 0 and 159, darker than the 240 grey background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
