package com.brivimex.location;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * 图片动画类
 * <p/>
 * AnimEx mAnim=new AnimEx(mContext,view);
 * mAnim.UpdateXYRotate(0f,180f);
 */
public class AnimEx extends Animation {
    /**
     * Holds the angles of the last requested rotation; each UpdateXYRotate call overwrites them
     * and builds a new animation.
     */
    Context mContext;
    View mView;
    float fX;    //开始旋转角度
    float tX;    //终点额旋转角度
    RotateAnimation mRotate;

    /**
     * 构造方法 初始化上下文与变换视图
     *
     * @param ctx
     * @param view
     */
    public AnimEx(Context ctx, View view) {
        mContext = ctx;
        mView = view;
    }


    /**
     * 光标动画-旋转
     *
     * @param from
     * @param to
     */
    public void UpdateXYRotate(float from, float to) {
        this.fX = from;
        this.tX = to;
        anim();
    }


    /**
     * 执行动画主体
     */
    private void anim() {
        // The pivot is the view's centre from its current size; before layout both sizes are 0, so
        // the rotation would turn about the top-left corner.
        mRotate = new RotateAnimation(fX, tX, mView.getWidth() / 2, mView.getHeight() / 2);
        mRotate.setDuration(600);
        mRotate.setFillEnabled(true);// 使其可以填充效果从而不回到原地
        mRotate.setFillAfter(true);// 不回到起始位置
        mRotate.setInterpolator(new LinearInterpolator());
        mView.startAnimation(mRotate);
    }


}
