/*
 * Full-screen popup anchored at the bottom, offering email registration, phone registration and
 * cancel. All three buttons share the one caller-supplied click listener, which tells them apart
 * by view id. Showing slides the content in from the bottom. Dismissing slides it out and closes
 * the window only once that animation ends.
 */
package com.norletia.tggble.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norletia.tggble.R;

/**
 * 账号注册弹出框
 */
public class RegisterPopView {

    private PopupWindow mPopupMenu;
    private LinearLayout mRootLayout;
    private TextView mTitleTxt;
    private Animation mInAnim;
    private Animation mOutAnim;

    public RegisterPopView(Context ctx, View.OnClickListener listener) {

        View root = LayoutInflater.from(ctx).inflate(R.layout.layout_popup_register,null);
        mRootLayout = (LinearLayout) root.findViewById(R.id.layout_root);
        mPopupMenu = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupMenu.setAnimationStyle(R.style.AnimationAlphaEnterAndExit);
        mPopupMenu.setTouchable(true);
        //设置点击menu以外其它地方以及返回键退出
        mPopupMenu.setBackgroundDrawable(new ColorDrawable(0x66000000));
        mPopupMenu.setFocusable(true);
        mPopupMenu.setOutsideTouchable(true);

        // Both durations are forced to 300 ms, whatever the animation resources specify.
        mInAnim = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_from_bottom);//加载准备好的动画
        mInAnim.setDuration(300);
        mOutAnim= AnimationUtils.loadAnimation(ctx, R.anim.slide_out_to_bottom);//加载准备好的动画
        mOutAnim.setDuration(300);

        // With a null listener the buttons get no handlers, and nothing in this class dismisses
        // the popup on cancel.
        if(listener != null){
            root.findViewById(R.id.btn_register_email).setOnClickListener(listener);

            root.findViewById(R.id.btn_register_phone).setOnClickListener(listener);

            root.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        }

        mTitleTxt = (TextView) root.findViewById(R.id.txt_title);

    }

    public void showPopup(View parent) {
        // The animation starts on the content just before the window appears, so the slide-in
        // plays as it shows.
        mRootLayout.startAnimation(mInAnim);  // 将动画设置给mRooLayout,并执行
        mPopupMenu.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        mPopupMenu.update();
    }

    public void dismiss() {
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mRootLayout.startAnimation(mOutAnim);  // 将动画设置给mRooLayout,并执行
            // The listener is attached right after the start call, and its end callback fires
            // later to close the window, so the popup stays visible while the content slides out.
            // A second dismiss during that time restarts the animation, because isShowing is still
            // true.
            mOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPopupMenu.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
    }
}
