/*
 * Builds a pull-down props panel inside a given container: a handle button that can be dragged or
 * tapped, a connecting line whose height follows the panel, and three item images that drop in or
 * lift away one after another. Touches on the button go through a GestureDetector. Dragging
 * resizes the line and shifts the panel's top margin in step, and releasing after a drag animates
 * the line back to 12 dp. A confirmed single tap skips that animation. Both paths then start
 * either the open chain (Good50, Good20, Good10 drop in) or the close chain (Good10, Good20,
 * Good50 lift away), chosen by IsClose, with TounchFlag cleared until the chain's last step ends
 * and item taps reported to the listener as positions 0, 1 and 2.
 */
package com.dalrotia.xiaobao.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.easing.BaseEasingMethod;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.dalrotia.xiaobao.R;

public class AuditPropsAnim implements View.OnClickListener {
    private float mScrollY;

    /**
     * True while the three items are hidden; the open chain sets it false when its second step
     * ends, and the close chain sets it true once Good50 is gone.
     */
    private boolean IsClose = true;

    private ImageView btnSpecial;

    private RelativeLayout AnimationLayout;

    private ImageView Good50;

    private ImageView Good20;

    private ImageView Good10;

    private Context context;

    /**
     * Line height captured when a slide starts; the easing callback adds the current translation
     * to it on every frame.
     */
    private int height;

    /**
     * Connector whose layout height is changed by onScroll and brought back to 12 dp by the slide
     * animations.
     */
    private View line;

    public  interface OnPropsLisener {
        void OnPropsSelected(int position, View view);
    }

    /**
     * Receives item taps from onClick.
     */
    private OnPropsLisener xbAnimationOnLisener;

    /**
     * Inflates the panel, adds it to rootView02, and gives the three items the background
     * resources R01, R02 and R03 in that order; the GestureDetector is created before the touch
     * listener is set because every handled event is passed to it.
     */
    public  AuditPropsAnim(Context context,
             ViewGroup rootView02, int R01,int R02,int R03, OnPropsLisener xAnimationOnLisener){
        this.context=context;
        this.xbAnimationOnLisener=xAnimationOnLisener;
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View rootView = mLayoutInflater.inflate(R.layout.audit_article_props, null);
        rootView02.addView(rootView);
        btnSpecial = (ImageView) rootView.findViewById(R.id.btnSpecial);
        AnimationLayout = (RelativeLayout) rootView
                .findViewById(R.id.animationLayout);

        Good50 = (ImageView) rootView.findViewById(R.id.good50);
        Good50.setBackgroundResource(R01);
        Good20 = (ImageView) rootView.findViewById(R.id.good20);
        Good20.setBackgroundResource(R02);
        Good10 = (ImageView) rootView.findViewById(R.id.good10);
        Good10.setBackgroundResource(R03);


        InitOnclick();
        line = rootView.findViewById(R.id.line);
        mGestureDetector = new GestureDetector(context,
                new LearnGestureListener());

        // While TounchFlag is false, every event on the button is ignored and reported as
        // unhandled, which is the case while a slide or an item chain is running.
        btnSpecial.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (TounchFlag) {
                    // Releasing the button without having scrolled plays the open/close animation
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        result = mGestureDetector.onTouchEvent(event);
                        // showFlag is set on DOWN and cleared by onScroll, so this branch runs
                        // only when the finger moved during the gesture; a plain tap is handled by
                        // onSingleTapConfirmed in the detector instead.
                        if (!showFlag) {
                            ShowAnimation();
                        }
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Reset at the start of every gesture so that a scroll from an earlier
                            // gesture does not count.
                            showFlag = true;
                        }
                        // MOVE events also go through here and reach onScroll.
                        result = mGestureDetector.onTouchEvent(event);

                    }

                }
                return result;
            }
        });
    }



    /**
     * True from DOWN until the first scroll callback of the same gesture.
     */
    private boolean showFlag = false;

    /**
     * Converts dp to pixels using the display density, e.g. 10 dp at density 2.0 gives 20 px; the
     * result is a float and callers truncate it with (int) where they need whole pixels.
     */
    public static float dipToPixels(Context ctx, float dipValue) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, metrics);
    }

    /**
     * Gate for button touches: false from the start of a slide or tap until the last step of the
     * open or close chain ends.
     */
    private boolean TounchFlag = true;

    /**
     * Slides the panel by (10 dp minus the line height) while shrinking the line in step, then
     * hands off to the open or close chain.
     */
    public void ShowAnimation() {
        TounchFlag = false;
        AnimatorSet animSet = new AnimatorSet();
        // Read before the animator is built, because both the end value and every easing callback
        // depend on it.
        height = line.getLayoutParams().height;
        animSet.playTogether(Glider.glide(Skill.BounceEaseOut, 1200,
                ObjectAnimator.ofFloat(
                        AnimationLayout,
                        "translationY",
                        new float[] {
                                0,
                                dipToPixels(context, 10) - height
                        }), new BaseEasingMethod.EasingListener() {

                    @Override
                    public void on(float elapsedTime, float value,
                                   float startValue, float endValue,
                                   float duration) {

                        // Line height = start height + current translation + 2 dp; the translation
                        // runs from 0 to 10 dp minus height, so the line ends at 12 dp. E.g.
                        // height 200 px at density 2: translation goes 0 to -180 and the line goes
                        // from 204 px down to 24 px.
                        int dipFloat = (int) (height + value + dipToPixels(
                                context, 2));

                        if (dipFloat > 0) {
                            line.getLayoutParams().height = dipFloat;

                        } else {
                            line.getLayoutParams().height = 0;

                        }
                        // The height is written into the existing LayoutParams object, which does
                        // not trigger a new layout by itself, so requestLayout is needed on every
                        // frame.
                        line.requestLayout();

                    }

                }));
        animSet.setDuration(1000);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The translation is set back to 0 and the resting position becomes a 10 dp top
                // margin, the same reset that onSingleTapConfirmed does. A closed panel then
                // starts the open chain at Good50, and an open one starts the close chain at
                // Good10 with 400 ms.
                if (IsClose) {
                    ViewHelper.setTranslationX(AnimationLayout, 0);
                    ViewHelper.setTranslationY(AnimationLayout, 0);
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) AnimationLayout
                            .getLayoutParams();
                    lp2.topMargin = (int) dipToPixels(context, 10);
                    AnimationLayout.requestLayout();
                    AnimationChild(btnSpecial,
                            Good50, context
                    );
                } else {
                    ViewHelper.setTranslationX(AnimationLayout, 0);
                    ViewHelper.setTranslationY(AnimationLayout, 0);
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) AnimationLayout
                            .getLayoutParams();
                    lp2.topMargin = (int) dipToPixels(context, 10);
                    AnimationLayout.requestLayout();
                    AnimationGone1(Good20, Good10, context,
                            400);

                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });
        animSet.start();
    }

    /**
     * First step of the open chain: restores the target's alpha and scale (which AnimationGone1
     * sets to zero), makes it visible and clickable, and drops it from one button height above to
     * its place in 300 ms. When it ends, it always calls AnimationChild2 for Good20.
     */
    public void AnimationChild(View anchor, final View target, final Context context
    ) {
        ViewHelper.setAlpha(target, 1.0f);
        ViewHelper.setScrollX(target, 0);
        ViewHelper.setScrollY(target, 0);
        ViewHelper.setScaleX(target, 1.0f);
        ViewHelper.setScaleY(target, 1.0f);
        target.setClickable(true);
        target.setVisibility(View.VISIBLE);
        AnimatorSet animSet2 = new AnimatorSet();
        // The start offset uses the button's measured height, so it is 0 until the button has been
        // measured.
        animSet2.playTogether(Glider.glide(Skill.BounceEaseOut, 1200,
                ObjectAnimator.ofFloat(target, "translationY", new float[] {
                        -btnSpecial.getMeasuredHeight(), 0
                }), new BaseEasingMethod.EasingListener() {

                    @Override
                    public void on(float elapsedTime, float value,
                                   float startValue, float endValue, float duration) {

                    }

                }));
        animSet2.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                AnimationChild2(Good50, Good20,
                        context);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        animSet2.setDuration(300);
        animSet2.start();
    }

    /**
     * Last step of the open chain: the same drop as AnimationChild, applied to Good10 over 100 ms.
     * Its end is the only point in the open chain that sets TounchFlag back to true.
     */
    public void AnimationChild3(View anchor, final View target, final Context context
    ) {
        ViewHelper.setAlpha(target, 1.0f);
        ViewHelper.setScrollX(target, 0);
        ViewHelper.setScrollY(target, 0);
        ViewHelper.setScaleX(target, 1.0f);
        ViewHelper.setScaleY(target, 1.0f);
        target.setClickable(true);
        target.setVisibility(View.VISIBLE);
        AnimatorSet animSet2 = new AnimatorSet();
        animSet2.playTogether(Glider.glide(Skill.BounceEaseOut, 1200,
                ObjectAnimator.ofFloat(target, "translationY", new float[] {
                        -btnSpecial.getMeasuredHeight(), 0
                }), new BaseEasingMethod.EasingListener() {

                    @Override
                    public void on(float elapsedTime, float value,
                                   float startValue, float endValue, float duration) {

                    }

                }));

        animSet2.setDuration(100);
        animSet2.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                TounchFlag = true;
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        animSet2.start();
    }

    /**
     * Second step: drops Good20 in 400 ms. When it ends, it starts AnimationChild3 for Good10 and,
     * at the same time, marks the panel open and swaps the button image, so IsClose turns false
     * while Good10 is still moving.
     */
    public void AnimationChild2(View anchor, final View target,
                                final Context context) {
        ViewHelper.setAlpha(target, 1.0f);
        ViewHelper.setScrollX(target, 0);
        ViewHelper.setScrollY(target, 0);
        ViewHelper.setScaleX(target, 1.0f);
        ViewHelper.setScaleY(target, 1.0f);
        target.setClickable(true);
        target.setVisibility(View.VISIBLE);
        AnimatorSet animSet2 = new AnimatorSet();
        animSet2.playTogether(Glider.glide(Skill.BounceEaseOut, 1200,
                ObjectAnimator.ofFloat(target, "translationY", new float[] {
                        -btnSpecial.getMeasuredHeight(), 0
                }), new BaseEasingMethod.EasingListener() {

                    @Override
                    public void on(float elapsedTime, float value,
                                   float startValue, float endValue, float duration) {

                    }

                }));
        animSet2.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                AnimationChild3(Good20, Good10,
                        context);
                IsClose = false;
                btnSpecial.setImageResource(R.drawable.btn_props_off);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        animSet2.setDuration(400);
        animSet2.start();
    }

    /**
     * Close step: lifts the target by one button height over time ms, then resets its translation
     * and hides it (alpha and scale 0, not clickable, GONE). The end callback picks the next step
     * by comparing the target with each item: Good10 leads to Good20 in 300 ms, Good20 leads to
     * Good50 in 200 ms, and Good50 ends the chain by re-enabling touch, showing btn_props_on and
     * setting IsClose. For any other target the chain stops and TounchFlag stays false.
     */
    public void AnimationGone1(View anchor, final View target,
                               final Context context, final int time
    ) {


        // Visibility is forced on so the lift is drawn even if the target was hidden.
        target.setVisibility(View.VISIBLE);
        AnimatorSet animSet2 = new AnimatorSet();
        animSet2.playTogether(Glider.glide(Skill.BounceEaseOut, 1200,
                ObjectAnimator.ofFloat(target, "translationY", new float[] {
                        0, -btnSpecial.getMeasuredHeight()
                }), new BaseEasingMethod.EasingListener() {

                    @Override
                    public void on(float elapsedTime, float value,
                                   float startValue, float endValue, float duration) {

                    }

                }));
        animSet2.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                ViewHelper.setTranslationX(target, 0);
                ViewHelper.setTranslationY(target, 0);

                // Zero alpha and zero scale are undone by the first lines of the open-chain steps.
                ViewHelper.setAlpha(target, 0.0f);
                ViewHelper.setScrollX(target, 0);
                ViewHelper.setScrollY(target, 0);
                ViewHelper.setScaleX(target, 0.0f);
                ViewHelper.setScaleY(target, 0.0f);
                target.setClickable(false);
                target.setVisibility(View.GONE);
                if (target == Good50) {
                    TounchFlag = true;
                    btnSpecial.setImageResource(R.drawable.btn_props_on);
                    IsClose = true;
                } else if (target == Good20) {
                    AnimationGone1(btnSpecial, Good50,
                            context, 200
                    );
                } else if (target == Good10) {
                    AnimationGone1(Good50, Good20, context,
                            300
                    );
                }

            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        animSet2.setDuration(time);
        animSet2.start();
    }

    /**
     * Created in the constructor with LearnGestureListener and fed only by the button's touch
     * listener.
     */
    private GestureDetector mGestureDetector;

    /**
     * Runs the same slide and line shrink as ShowAnimation, but its end only resets the panel to
     * the 10 dp top margin and re-enables touch; no item chain follows and IsClose is not changed.
     */
    public void AnimationShowOpen() {
        TounchFlag = false;
        AnimatorSet animSet = new AnimatorSet();
        height = line.getLayoutParams().height;
        animSet.playTogether(Glider.glide(Skill.BounceEaseOut, 1200,
                ObjectAnimator.ofFloat(
                        AnimationLayout,
                        "translationY",
                        new float[] {
                                0,
                                dipToPixels(context, 10) - height
                        }), new BaseEasingMethod.EasingListener() {

                    @Override
                    public void on(float elapsedTime, float value,
                                   float startValue, float endValue, float duration) {
                        int dipFloat = (int) (height + value + dipToPixels(
                                context, 2));
                        if (dipFloat > 0) {
                            line.getLayoutParams().height = dipFloat;
                        } else {
                            line.getLayoutParams().height = 0;
                        }
                        line.requestLayout();
                    }

                }));
        animSet.setDuration(1000);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                TounchFlag = true;
                ViewHelper.setTranslationX(AnimationLayout, 0);
                ViewHelper.setTranslationY(AnimationLayout, 0);
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) AnimationLayout
                        .getLayoutParams();
                lp2.topMargin = (int) dipToPixels(context, 10);
                AnimationLayout.requestLayout();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });
        animSet.start();
    }


    /**
     * Gesture callbacks for the button; only onScroll and onSingleTapConfirmed change state, while
     * the others log the event and report whether it was handled.
     */
    public class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean result = true;
            Log.d("onSingleTapUp", e.toString());

            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("onLongPress", e.toString());
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            boolean result = true;
            // Marks the gesture as a drag, so the UP handled in the touch listener starts
            // ShowAnimation.
            showFlag = false;
            RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) line
                    .getLayoutParams();
            // The handle moves with the layout, so the travel it measures since the down event is
            // how far the finger has moved past it. The height never goes below 0.
            int oldHeight = mLayoutParams.height;
            mLayoutParams.height = Math.max(0, (int) (mLayoutParams.height
                    + e2.getY() - e1.getY()));
            line.requestLayout();

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) AnimationLayout
                    .getLayoutParams();
            // The margin moves by the clamped change, not by the raw finger delta, so the panel
            // and the line stay together. E.g. height 100 with a 30 px pull gives 130 and margin
            // +30, while a 150 px push upward clamps the height to 0 and gives margin -100.
            lp2.topMargin = lp2.topMargin + mLayoutParams.height - oldHeight;
            AnimationLayout.requestLayout();

            result = super.onScroll(e1, e2, distanceX, distanceY);
            return result;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d("onShowPress", e.toString());
            super.onShowPress(e);

            System.out.println("onshowpress");
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("onDownd", e.toString());
            // Returning true makes the touch listener report DOWN as consumed, so the button keeps
            // receiving the MOVE and UP events of the gesture.
            return true;
        }

        /**
         * Runs after UP for a tap that the detector has confirmed is not the start of a double
         * tap. It does the same reset and chain choice as the end of ShowAnimation but without the
         * slide, and clears TounchFlag first so touches wait for the chain to finish.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            TounchFlag = false;
            if (IsClose) {
                ViewHelper.setTranslationX(AnimationLayout, 0);
                ViewHelper.setTranslationY(AnimationLayout, 0);

                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) AnimationLayout
                        .getLayoutParams();
                lp2.topMargin = (int) dipToPixels(context, 10);
                AnimationLayout.requestLayout();
                AnimationChild(btnSpecial,
                        Good50, context
                );
            } else {
                ViewHelper.setTranslationX(AnimationLayout, 0);
                ViewHelper.setTranslationY(AnimationLayout, 0);
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) AnimationLayout
                        .getLayoutParams();
                lp2.topMargin = (int) dipToPixels(context, 10);
                AnimationLayout.requestLayout();
                AnimationGone1(Good20, Good10, context,
                        400);

            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.d("d", e1.toString());
            Log.d("e2", e2.toString());
            return true;
        }
    }

    /**
     * Registers this object for item clicks; onClick tells the items apart by view id.
     */
    private void InitOnclick() {
        Good10.setOnClickListener(this);
        Good20.setOnClickListener(this);
        Good50.setOnClickListener(this);
    }

    /**
     * Maps good50, good20 and good10 to positions 0, 1 and 2 and passes the clicked view along;
     * any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.good50:
                xbAnimationOnLisener.OnPropsSelected(0,v);
                break;
            case R.id.good20:
                xbAnimationOnLisener.OnPropsSelected(1,v);
                break;
            case R.id.good10:
                xbAnimationOnLisener.OnPropsSelected(2,v);
                break;
        }
    }

}
