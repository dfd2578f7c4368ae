package com.valvivo.ieepteacher.util;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.valvivo.core.log.UtilsLog;

public class TablineUtil {
    private float lastTabLeft = 0;

    public void setTablineMargin(View tabline, float percent) {
        // percent is a fraction of the screen width: 0.25 on a 1080 px screen gives 270.
        float newX = ScreenSizeHolder.screenWidth * percent;

        UtilsLog.e("TablineUtil", "setTablineMargin,margin from self = " + newX);

        // Starts from the last offset. setFillAfter keeps the line at the end point, because the
        // animation does not move the view's layout. Both ends are taken less the offset a move
        // without animation has set (setX), which the animation is drawn on top of.
        float setOffset = tabline.getTranslationX();
        TranslateAnimation translateAnimation = new TranslateAnimation(lastTabLeft - setOffset, newX - setOffset, 0, 0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        tabline.startAnimation(translateAnimation);

        lastTabLeft = newX;

    }

    public void setTablineMarginNoAnimate(View tabline, float percent) {
        float newX = ScreenSizeHolder.screenWidth * percent;

        UtilsLog.e("TablineUtil", "setTablineMargin,margin from self = " + newX);

        // A fill-after animation left by setTablineMargin would be drawn on top of the new X.
        tabline.clearAnimation();
        tabline.setX((int) newX);

        // Keeps the animated path in step, so the next animation starts here.
        lastTabLeft = newX;

    }

}
