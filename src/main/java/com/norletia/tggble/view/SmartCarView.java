/*
 * Draws a car image centred in the view, with up to eleven status callouts around it, one per slot
 * index from 0 to 10. Each callout is a line image, a small or big dot, an icon and a label, and
 * it uses green or red images depending on the slot's lock flag. Callers set visibility with
 * setVisible or setVisibility and lock state with setStatus. Each setter calls invalidate, so
 * onDraw decodes every image again from resources, scales it with BitmapUtil.downSizeBitmap, draws
 * it and recycles it. onMeasure stores the view size, and onDraw moves the origin to the centre of
 * that size, so every offset is measured from the centre.
 */
package com.norletia.tggble.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.norletia.tggble.R;
import com.norletia.tggble.utils.BitmapUtil;

/**
 * Slot indexes 0 to 5 are drawn mostly on the right half (positive x) and 6 to 10 on the left
 * half. Slots 0 and 5 use the big dot and the others use the small one.
 */
public class SmartCarView extends View {
    /**
     * Shared by slots 1 to 4 and 6 to 10. Each visible slot decodes it again, so when onDraw
     * reaches its recycle steps this field holds only the copy decoded last.
     */
    private Bitmap dot;
    /**
     * Shared by slots 0 and 5 in the same way as dot.
     */
    private Bitmap bigDot;
    /**
     * Line image for slot 0.
     */
    private Bitmap rightOneLine;

    //右车窗数组
    private Bitmap rightTwoLine;
    //右车门数组
    private Bitmap rightThreeLine;
    //右车门(后)
    private Bitmap rightFourLine;
    //右车窗数组(后)
    private Bitmap rightFiveLine;
    //右车尾箱
    private Bitmap rightLastLine;
    //左车窗数组(前)
    private Bitmap leftOneLine;
    /**
     * Line image for slot 7.
     */
    private Bitmap leftTwoLine;
    //左车门(前)
    private Bitmap leftThreeLine;
    //左车门(后)
    private Bitmap leftFourLine;
    //左车窗(后)
    private Bitmap leftFiveLine;
    /**
     * Decoded again by every visible slot: smile_one when the slot is locked, warnning_one
     * otherwise.
     */
    private Bitmap tipWarning;
    /**
     * Labels for the right-side slots: text_right_one is slot 0, text_right_two slot 1,
     * text_right_five slot 4, textRightThree slot 2, textRightFour slot 3 and textLast slot 5.
     */
    private Bitmap text_right_one;
    private Bitmap text_right_two;
    private Bitmap text_right_five;
    private Bitmap textRightThree;
    private Bitmap textRightFour;
    private Bitmap textLast;

    /**
     * Labels for slots 6 to 10, in that order.
     */
    private Bitmap leftOneText;
    private Bitmap leftTwoText;
    private Bitmap leftThreeText;
    private Bitmap leftFourText;
    private Bitmap leftFiveText;

    /**
     * 存放车辆数据位置的信息
     */
    private int[] position = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * 存放对应车辆数据位置的锁的状态
     */
    private boolean[] isLocked = new boolean[]{false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Used for every callout image; the car body itself is drawn with a null paint.
     */
    private Paint bitmapPaint;
    /**
     * Set in onMeasure. onDraw halves them to find the centre, so before the first measure both
     * are 0 and the origin stays at the top-left corner.
     */
    private int mWidth;
    private int mHeight;

    /**
     * setVisible and setVisibility write the slot's own index here; every entry stays -1 until
     * then.
     */
    private int[] visiblePosition = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    // 是否显示
    private boolean[] isVisible = new boolean[]{false, false, false, false, false, false, false, false, false, false, false};


    /**
     * Set at the start of slot 1's block on every draw, whether or not slot 1 is visible. Slot 4
     * scales and places its images with these values, so slot 1's block must run before slot 4's.
     */
    private int rightTwoLineWidth;
    private int rightTwoLineHeight;

    /**
     * Shared by slots 2 and 3: both line images are scaled to this size.
     */
    private int rightThreeLineWidth;
    private int rightThreeLineHeight;

    /**
     * Only rightFiveLineHeight is read when placing slot 4.
     */
    private int rightFiveWidth;
    private int rightFiveLineHeight;

    /**
     * Icon size, 20 by 24 dp, converted once in init.
     */
    private int tipWarningWidth;
    private int tipWarningHeight;

    /**
     * Every label is scaled to 44 by 24 dp. Many x offsets subtract this width from a line width
     * to put the label near the line's right end.
     */
    private int tipTextWidth;
    private int tipTextHeight;

    /**
     * Set in slot 9's block on every draw. Slot 10 places its label, icon and dot from these
     * values, so slot 9's block must stay before slot 10's.
     */
    private int leftFourWidth;
    private int leftFourHeight;

    /**
     * The two shorter constructors delegate here, so init runs exactly once however the view is
     * built.
     */
    public SmartCarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SmartCarView(Context context) {
        this(context, null);
    }

    public SmartCarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Calls dip2px, which reads resources through getContext(), so it has to run after the super
     * constructor.
     */
    private void init() {
        bitmapPaint = new Paint();
        // Anti-aliasing and dithering smooth out the scaled bitmaps when they are drawn.
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        tipWarningWidth = dip2px(20);
        tipWarningHeight = dip2px(24);
        tipTextWidth = dip2px(44);
        tipTextHeight = dip2px(24);
    }

    /**
     * Runs on every invalidate. It decodes and scales every image it needs again, then draws the
     * car and each visible slot in index order, then recycles what the fields still hold. Slots
     * that share a field (tipWarning, dot, bigDot) must be drawn straight after their own decode
     * step, because the next slot overwrites that field.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer halving: for example, mWidth 636 gives centerX 318 and mHeight 490 gives centerY
        // 245.
        int centerX = mWidth / 2;
        int centerY = mHeight / 2;
        Log.e("TAG","centerX:" + centerX + "   centerY:"+ centerY);
        // From here on, negative x is the left half and negative y is the upper half of the view.
        canvas.translate(centerX, centerY);

        // 汽车的宽高
        int car_width = dip2px(85);
        int car_height = dip2px(196);


        // Decoded on every draw and scaled toward 85 by 196 dp.
        Bitmap carBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car);
        carBitmap = BitmapUtil.downSizeBitmap(carBitmap, car_width, car_height);
        // These are the scaled bitmap's own size. Slot 0 is placed against this height, while the
        // car itself is placed from car_width and car_height.
        int width = carBitmap.getWidth();
        int height = carBitmap.getHeight();
        Log.e("TAG","width:" + width + "    height:"+ height);
        // 绘制车的图形,设置左边和上面图所占的比例
        int left = -(car_width / 2);
        // Together with left, this centres a car_width by car_height box on the origin. At density
        // 2 the box is 170 by 392 px, so left is -85 and top is -196.
        int top = -(car_height / 2);
        Log.e("TAG","left:" + left + "    top:"+ top);
        canvas.drawBitmap(carBitmap, left , top, null);
        // The car bitmap is not used again after drawing, so it is freed at once.
        carBitmap.recycle();

       // 小点的宽高
        int dot_width = dip2px(9);
        int dot_height = dip2px(8);

        // 大点的宽高
        int big_dot_width = dip2px(12);
        int big_dot_height = dip2px(12);
        // 需要显示
        {
            // 状态图片宽高
            int rightOneWidth = dip2px(139);
            // Slot 0 line size, 139 by 28 dp. It is local to this block.
            int rightOneHeight = dip2px(28);
            // When a slot is not visible, nothing is decoded or drawn for it, and its fields keep
            // whatever they held before.
            if (isVisible[0]) {
                // position[k] leaves -1 only through setStatus, which sets isLocked[k] at the same
                // time, so the lock flag decides the colour. A locked slot uses green_right_one,
                // stoped, smile_one and green_dot_big; any other slot uses the red set.
                if (position[0] != -1 && isLocked[0]) {
                    rightOneLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_right_one), rightOneWidth, rightOneHeight);
                    text_right_one = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.stoped), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    bigDot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot_big), big_dot_width, big_dot_height);
                } else {
                    rightOneLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.right_one), rightOneWidth, rightOneHeight);
                    text_right_one = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_stop), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    bigDot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_big), big_dot_width, big_dot_height);
                }
                // -(height / 2) is the top edge of the scaled car, so the line starts 6 dp above
                // it. dip2px(-2) at density 2 is (int)(-3.5) = -3, because the cast truncates
                // toward zero.
                canvas.drawBitmap(rightOneLine, dip2px(-2), -(height / 2) - dip2px(6), bitmapPaint);
                canvas.drawBitmap(bigDot, dip2px(-5), -(height / 2) +dip2px(14) , bitmapPaint);
                // The icon and label share a y value, and the label starts 8 dp further right. At
                // density 2 the icon x is 278 / 2 + 20 = 159 and the label x is 139 + 36 = 175.
                canvas.drawBitmap(tipWarning, rightOneWidth / 2 + dip2px(10), -(height / 2) - dip2px(18), bitmapPaint);
                canvas.drawBitmap(text_right_one, rightOneWidth / 2 + dip2px(18), -(height / 2) - dip2px(18), bitmapPaint);
            }

        }

        {
            //状态图片(右车窗)
            rightTwoLineWidth = dip2px(130);
            rightTwoLineHeight = dip2px(58);
             // 需要显示
            if (isVisible[1]) {
                 if (position[1] != -1 && isLocked[1]) {
                    rightTwoLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_right_one), rightTwoLineWidth, rightTwoLineHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                    text_right_two = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.close_window), tipTextWidth, tipTextHeight);
                } else {
                    rightTwoLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.right_one), rightTwoLineWidth, rightTwoLineHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                    text_right_two = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_window), tipTextWidth, tipTextHeight);
                }
                // From slot 1 onward, positions are fixed offsets from the centre, not from the
                // car bitmap.
                canvas.drawBitmap(rightTwoLine, dip2px(26), -dip2px(64), bitmapPaint);
                // At density 2 the icon x is 260 - 88 = 172 and the label x is 188.
                canvas.drawBitmap(tipWarning, rightTwoLineWidth - tipTextWidth, -dip2px(70), bitmapPaint);
                canvas.drawBitmap(text_right_two, rightTwoLineWidth - tipTextWidth + dip2px(8), -dip2px(70), bitmapPaint);
                // At density 2 the dot y is 116 - 140 = -24, just above the centre line.
                canvas.drawBitmap(dot, dip2px(22), rightTwoLineHeight-dip2px(70), bitmapPaint);
            }
        }
        {
            // Both slot 2 and slot 3 read these values.
            rightThreeLineWidth = dip2px(100);
            rightThreeLineHeight = dip2px(22);
            if (isVisible[2]) {
                // A locked slot 2 uses green_right_one with the colsed_door label; an unlocked one
                // uses right_one with no_close_door.
                if (position[2] != -1 && isLocked[2]) {
                    rightThreeLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_right_one), rightThreeLineWidth, rightThreeLineHeight);
                    textRightThree = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colsed_door), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                } else {
                    rightThreeLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.right_one), rightThreeLineWidth, rightThreeLineHeight);
                    textRightThree = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_close_door), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                }
                canvas.drawBitmap(rightThreeLine, dip2px(34), -dip2px(36), bitmapPaint);
                canvas.drawBitmap(tipWarning, rightThreeLineWidth - tipTextWidth + dip2px(16), -dip2px(50), bitmapPaint);
                canvas.drawBitmap(textRightThree, rightThreeLineWidth - tipTextWidth + dip2px(24), -dip2px(50), bitmapPaint);
                // At density 2 the dot y is -80 + 44 = -36.
                canvas.drawBitmap(dot, dip2px(32), -dip2px(40)+rightThreeLineHeight, bitmapPaint);
            }
            // Slot 3 uses its own line images, green_right_four or right_four, but scales them to
            // slot 2's size.
            if (isVisible[3]) {
                if (position[3] != -1 && isLocked[3]) {
                    rightFourLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_right_four), rightThreeLineWidth, rightThreeLineHeight);
                    textRightFour = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colsed_door), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                } else {
                    rightFourLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.right_four), rightThreeLineWidth, rightThreeLineHeight);
                    textRightFour = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_close_door), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                }
                // At density 2 the line y is 84 - 44 = 40, below the centre.
                canvas.drawBitmap(rightFourLine, dip2px(34), dip2px(42) - rightThreeLineHeight, bitmapPaint);
                // Slot 2's y offset is negated after adding the line and label heights. At density
                // 2 this gives -(-100 + 44 + 48 - 20) = 28.
                canvas.drawBitmap(tipWarning, rightThreeLineWidth - tipTextWidth + dip2px(16), -(-dip2px(50) + rightThreeLineHeight + tipTextHeight - dip2px(10)), bitmapPaint);
                canvas.drawBitmap(textRightFour, rightThreeLineWidth - tipTextWidth + dip2px(24), -(-dip2px(50) + rightThreeLineHeight + tipTextHeight - dip2px(10)), bitmapPaint);
                // This mirrors slot 2's dot across the centre line: at density 2 it is 36 here and
                // -36 for slot 2.
                canvas.drawBitmap(dot, dip2px(32), -(-dip2px(40)+rightThreeLineHeight), bitmapPaint);
            }
        }
        {
            rightFiveWidth = dip2px(130);
            rightFiveLineHeight = dip2px(58);
            // 需要显示
            if (isVisible[4]) {
                // The line is scaled with rightTwoLineWidth and rightTwoLineHeight from slot 1's
                // block. These hold the same 130 by 58 dp as rightFiveWidth and
                // rightFiveLineHeight.
                if (position[4] != -1 && isLocked[4] ) {
                    rightFiveLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_right_five), rightTwoLineWidth, rightTwoLineHeight);
                    text_right_five = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.close_window), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                } else {
                    rightFiveLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.right_five), rightTwoLineWidth, rightTwoLineHeight);
                    text_right_five = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_window), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                }
                // At density 2 this is -(-128 + 116 - 20) = 32, in the lower half, while slot 1's
                // line sits at -128.
                canvas.drawBitmap(rightFiveLine, dip2px(26), -(-dip2px(64)+ rightFiveLineHeight - dip2px(10)), bitmapPaint);
                // At density 2 the icon y is 116 - 40 = 76.
                canvas.drawBitmap(tipWarning, rightTwoLineWidth - tipTextWidth , rightFiveLineHeight - dip2px(20), bitmapPaint);
                canvas.drawBitmap(text_right_five, rightTwoLineWidth - tipTextWidth + dip2px(8), rightFiveLineHeight - dip2px(20), bitmapPaint);
                // At density 2 this is 140 - 116 = 24, which mirrors slot 1's dot at -24.
                canvas.drawBitmap(dot, dip2px(22), -(-dip2px(70) + rightTwoLineHeight), bitmapPaint);
            }
        }

        {
            // Slot 5 line size, 141 by 46 dp.
            int rightLastWidth = dip2px(141);
            int rightLastHeight = dip2px(46);
            if (isVisible[5]) {
                if (position[5] != -1 && isLocked[5]) {
                    // Slot 5 takes the big dot, like slot 0. A locked slot 5 uses green_right_five
                    // with the colsed label.
                    rightLastLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_right_five), rightLastWidth, rightLastHeight);
                    textLast = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colsed), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    bigDot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot_big), big_dot_width, big_dot_height);
                } else {
                    rightLastLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.right_five), rightLastWidth, rightLastHeight);
                    textLast = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_close), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    bigDot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_big), big_dot_width, big_dot_height);
                }
                // The -4 and -6 x offsets are raw pixels, not passed through dip2px, so they do
                // not scale with density. The y values are measured from car_height / 2, the
                // bottom of the car box: at density 2 the line y is 196 - 52 = 144.
                canvas.drawBitmap(rightLastLine, -4, car_height / 2 - dip2px(26), bitmapPaint);
                canvas.drawBitmap(bigDot, -6, car_height / 2 - dip2px(30), bitmapPaint);
                // At density 2 the label is at x 282 - 88 - 20 = 174 and the icon at x 162, both
                // at y 196 - 46 + 24 = 174. The label is drawn first, so the icon paints over it
                // where they overlap.
                canvas.drawBitmap(textLast, rightLastWidth - tipTextWidth - dip2px(10), car_height / 2 - rightLastHeight / 2 + dip2px(12), bitmapPaint);
                canvas.drawBitmap(tipWarning, rightLastWidth - tipTextWidth - dip2px(16), car_height / 2 - rightLastHeight / 2 + dip2px(12), bitmapPaint);
            }
        }

        {
            // Slot 6 line size, 130 by 58 dp.
            int leftOneWidth = dip2px(130);
            int leftOneHeight = dip2px(58);
            // 需要显示
            if (isVisible[6]) {
                if (position[6] != -1 && isLocked[6]) {
                    leftOneLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_left_one), leftOneWidth, leftOneHeight);
                    leftOneText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.close_window), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                } else {
                    leftOneLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.left_one), leftOneWidth, leftOneHeight);
                    leftOneText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_window), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                }
                // The line's right edge sits 24 dp left of the centre and its bottom 8 dp above
                // it. At density 2 the line is drawn at (-308, -132).
                canvas.drawBitmap(leftOneLine, -(dip2px(24) + leftOneWidth) , -(dip2px(8) + leftOneHeight), bitmapPaint);
                canvas.drawBitmap(tipWarning, -(dip2px(24) + leftOneWidth) + dip2px(12), -(dip2px(14) + leftOneHeight), bitmapPaint);
                // The label x is the line's left edge plus the icon width, so the label starts
                // where the icon's width ends.
                canvas.drawBitmap(leftOneText, -(leftOneWidth + dip2px(24))+ tipWarningWidth, -(leftOneHeight + dip2px(14)), bitmapPaint);
                canvas.drawBitmap(dot, -dip2px(28), -dip2px(10), bitmapPaint);
            }
        }

        {
            // Slot 7 line size, 100 by 21 dp.
            int leftTwoWidth = dip2px(100);
            int leftTwoHeight = dip2px(21);
            // 需要显示
            if (isVisible[7]) {
                if (position[7] != -1 && isLocked[7]) {
                    leftTwoLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_left_two), leftTwoWidth, leftTwoHeight);
                    leftTwoText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colsed_door), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                } else {
                    leftTwoLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.left_two), leftTwoWidth, leftTwoHeight);
                    leftTwoText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_close_door), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                }
                // The line's right edge is 34 dp left of the centre. At density 2 its y is -42 -
                // 24 = -66.
                canvas.drawBitmap(leftTwoLine, -leftTwoWidth - dip2px(34),-leftTwoHeight-dip2px(12) , bitmapPaint);
                // The label is drawn before the icon here too, so the icon is on top where they
                // overlap.
                canvas.drawBitmap(leftTwoText, -leftTwoWidth - dip2px(34)+tipWarningWidth,-leftTwoHeight-dip2px(22) , bitmapPaint);
                canvas.drawBitmap(tipWarning, -leftTwoWidth  - dip2px(34)+ dip2px(12),-leftTwoHeight-dip2px(22), bitmapPaint);
                canvas.drawBitmap(dot, -dip2px(40), -dip2px(18), bitmapPaint);
            }
        }

        {

            // Slot 8 line size, 101 by 26 dp.
            int leftThreeWidth = dip2px(101);
            int leftThreeHeight = dip2px(26);
            if (isVisible[8]) {
                // Slot 8 is the only slot whose labels are locked and unlock.
                if (position[8] != -1 && isLocked[8]) {
                    leftThreeLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_left_three), leftThreeWidth, leftThreeHeight);
                    leftThreeText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.locked), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                } else {
                    leftThreeLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.left_three), leftThreeWidth, leftThreeHeight);
                    leftThreeText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.unlock), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                }
                // At density 2 the y is -52 + 48 = -4, just above the centre line.
                canvas.drawBitmap(leftThreeLine, -leftThreeWidth - dip2px(34), -leftThreeHeight + dip2px(24), bitmapPaint);
                canvas.drawBitmap(leftThreeText, -dip2px(14) - leftThreeWidth, -leftThreeHeight + dip2px(18), bitmapPaint);
                canvas.drawBitmap(tipWarning, -leftThreeWidth - dip2px(22), -leftThreeHeight + dip2px(18), bitmapPaint);
                canvas.drawBitmap(dot, -dip2px(40), -dip2px(6), bitmapPaint);
            }
        }
        {
            leftFourWidth = dip2px(101);
            leftFourHeight = dip2px(31);
            // 需要显示
            if (isVisible[9]) {
                if (position[9] != -1 && isLocked[9]) {
                    // Slot 9 uses the same green_left_three and left_three images as slot 8,
                    // scaled to 101 by 31 dp.
                    leftFourLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_left_three), leftFourWidth, leftFourHeight);
                    leftFourText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colsed_door), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                } else {
                    leftFourLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.left_three), leftFourWidth, leftFourHeight);
                    leftFourText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_close_door), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                }
                // The line's top edge sits leftFourHeight below the centre, which is 62 px at
                // density 2.
                canvas.drawBitmap(leftFourLine, -leftFourWidth - dip2px(34), leftFourHeight, bitmapPaint);
                canvas.drawBitmap(leftFourText, -leftFourWidth - dip2px(14), leftFourHeight - dip2px(3), bitmapPaint);
                canvas.drawBitmap(tipWarning, -leftFourWidth - dip2px(22), leftFourHeight - dip2px(3), bitmapPaint);
                canvas.drawBitmap(dot, -dip2px(40), leftFourHeight - dip2px(2), bitmapPaint);
            }
        }
        {
            int leftFiveWidth = dip2px(130);
            int leftFiveHeight = dip2px(58);
            // 需要显示
            if (isVisible[10]) {
                if (position[10] != -1 && isLocked[10]) {
                    // Slot 10 also uses green_left_three and left_three, scaled to 130 by 58 dp.
                    leftFiveLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_left_three), leftFiveWidth, leftFiveHeight);
                    leftFiveText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.close_window), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smile_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_dot), dot_width, dot_height);
                } else {
                    leftFiveLine = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.left_three), leftFiveWidth, leftFiveHeight);
                    leftFiveText = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_window), tipTextWidth, tipTextHeight);
                    tipWarning = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.warnning_one), tipWarningWidth, tipWarningHeight);
                    dot = BitmapUtil.downSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_dot_one), dot_width, dot_height);
                }
                // At density 2 the line y is 116 - 40 = 76.
                canvas.drawBitmap(leftFiveLine, -leftFiveWidth - dip2px(24), leftFiveHeight - dip2px(20), bitmapPaint);
                // The label, icon and dot are placed from slot 9's size. At density 2 the label is
                // at (-258, 98).
                canvas.drawBitmap(leftFiveText, -leftFourWidth - dip2px(28), leftFourHeight + dip2px(18), bitmapPaint);
                canvas.drawBitmap(tipWarning ,-leftFourWidth - dip2px(36), leftFourHeight + dip2px(18), bitmapPaint);
                canvas.drawBitmap(dot, -dip2px(28), leftFourHeight + dip2px(2), bitmapPaint);
            }
        }

        // Freed only after every slot is drawn. For shared fields, only the copy from the last
        // visible slot that used it is still held here.
        if (tipWarning != null) {
            tipWarning.recycle();
        }
        if (dot != null) {
            dot.recycle();
        }

        if (bigDot != null) {
            bigDot.recycle();
        }
        if ( rightOneLine != null) {
            rightOneLine.recycle();
        }
        if (text_right_one != null) {
            text_right_one.recycle();
        }

        // Each line field and its label field are assigned in the same branch, so the label is
        // recycled under the line's null check.
        if (rightTwoLine != null) {
            rightTwoLine.recycle();
            text_right_two.recycle();
        }

        if (rightThreeLine != null) {
            rightThreeLine.recycle();
            textRightThree.recycle();
        }

        if (rightFourLine != null) {
            rightFourLine.recycle();
            textRightFour.recycle();
        }

        if (rightFiveLine != null) {
            rightFiveLine.recycle();
            text_right_five.recycle();
        }

        if (rightLastLine != null) {
            rightLastLine.recycle();
            textLast.recycle();
        }

        if ( leftOneLine != null) {
            leftOneLine.recycle();
            leftOneText.recycle();
        }

        if ( leftTwoLine != null) {
            leftTwoLine.recycle();
            leftTwoText.recycle();
        }

        if (leftThreeLine != null) {
            leftThreeLine.recycle();
            leftThreeText.recycle();
        }

        if ( leftFourLine != null) {
            leftFourLine.recycle();
            leftFourText.recycle();
        }
        if ( leftFiveLine!= null) {
            leftFiveLine.recycle();
            leftFiveText.recycle();
        }
    }

    /**
     * The default size is 318 by 245 dp. measureDimension resolves each side against the parent's
     * spec, and the stored values become onDraw's centre.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = measureDimension(dip2px(318), widthMeasureSpec);
        mHeight = measureDimension(dip2px(245), heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Rounds to the nearest pixel for positive values. With density 1.5, 20 dp gives (int)(30.5) =
     * 30. For negative values the cast truncates toward zero.
     */
    public int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * With UNSPECIFIED mode neither branch matches, so the default size is returned. For example,
     * a default of 636 px under AT_MOST 500 gives 500, and under EXACTLY 800 gives 800.
     */
    private int measureDimension(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) { // match_parent, or accurate value
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) { // wrap_content
            result = Math.min(defaultSize, specSize);
        }
        return result;
    }

    /**
     * 设置车辆的锁的状态
     *
     * @param position 车辆位置
     * @param locked   锁的状态：true表示上锁，false表示未上锁
     */
    public void setStatus(int position, boolean locked) {
        // Writing the slot's own index clears the -1 that onDraw checks. An index outside 0 to 10
        // throws ArrayIndexOutOfBoundsException before invalidate is reached.
        this.position[position] = position;
        this.isLocked[position] = locked;
        // This schedules onDraw, which decodes every visible slot's images again, not just this
        // slot's.
        invalidate();
    }

    /**
     * 设置车辆的锁的状态
     *
     * @param args position1,status, position2,status,position3,status
     *             position1,status 表示某一个车辆的位置及锁的状态，status 1:表示上锁（绿色），其他:表示未上锁
     */
    public void setStatus(int... args) {
        // args are read as (index, status) pairs. For example, setStatus(0, 1, 8, 0) locks slot 0
        // and marks slot 8 unlocked. An odd count reads args[i + 1] past the end and throws.
        for (int i = 0; i < args.length; i = i + 2) {
            // Indexes of 11 or more are skipped; only the upper bound is checked, so a negative
            // index throws.
            if (args[i] < this.position.length) {
                this.position[args[i]] = args[i];
                // Any status other than 1, including 0 or 2, counts as unlocked.
                this.isLocked[args[i]] = (args[i + 1] == 1 ? true : false);
            }
        }
        invalidate();
    }

    /**
     * 设置车辆是否显示
     *
     * @param position  车辆位置
     * @param isVisible 是否显示，true为显示，false为不显示
     */
    public void setVisible(int position, boolean isVisible) {
        // Same rules as setStatus(int, boolean): an index outside 0 to 10 throws before
        // invalidate.
        this.visiblePosition[position] = position;
        this.isVisible[position] = isVisible;
        invalidate();
    }

    /**
     * 设置车辆是否显示
     *
     * @param args position1,status, position2,status,position3,status
     *             position1,status 表示某一个车辆的位置及是否显示的状态，status 0:表示不显示，1:表示显示
     */
    public void setVisibility(int... args) {
        // Pairs are read as in setStatus(int...). For example, setVisibility(1, 1, 4, 0) shows
        // slot 1 and hides slot 4.
        for (int i = 0; i < args.length; i = i + 2) {
            if (args[i] < this.visiblePosition.length) {
                this.visiblePosition[args[i]] = args[i];
                // Any status other than 1 hides the slot.
                this.isVisible[args[i]] = (args[i + 1] == 1 ? true : false);
            }
        }
        invalidate();
    }
}
