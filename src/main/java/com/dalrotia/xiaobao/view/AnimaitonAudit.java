/*
 * Runs an entrance animation on an ImageView. A frame animation plays while the view fades in over
 * 500 ms, shrinks from 4× scale to normal size and slides up 50 px to its place over 1000 ms.
 * After that the completion listener fires and the view fades out in 50 ms.
 */
package com.dalrotia.xiaobao.view;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimaitonAudit {
	
	//播放帧动画的同时淡入，并从放大状态缩回原大小、向上平移到原位；
	//停留一会后回调监听并淡出。
	
	public static void AnimationBigHead(final ImageView imageView,int resid,final int time,final AnimationBigHeadListener animationBigHeadListener){
		// resid must point to a frame-animation drawable, or the cast on the next line throws
		// ClassCastException.
		imageView.setBackgroundResource(resid);
		final AnimationDrawable animationDrawable =(AnimationDrawable)imageView.getBackground();
		
		
		
		AnimatorSet animatorSet = new AnimatorSet();
		animationDrawable.start();
		
		ObjectAnimator aniScalex =ObjectAnimator.ofFloat(imageView, "scaleX", 4F,1F,1F).setDuration(1000);
		ObjectAnimator aniScaley =ObjectAnimator.ofFloat(imageView, "scaleY", 4F,1F,1F).setDuration(1000);
		ObjectAnimator anitrany =ObjectAnimator.ofFloat(imageView, "translationY", 50F,0F,0F).setDuration(1000);
		animatorSet.playTogether(aniScalex,aniScaley,anitrany);
		
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
				//保持原大小停留 600ms
				ObjectAnimator Animtation =ObjectAnimator.ofFloat(imageView, "scaleX", 1F,1F,1F).setDuration(600);
				Animtation.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// The callback runs while the view is still fully visible, just before the
						// fade-out starts. Alpha ends at 0, and the next call fades the view back
						// in from 0.
						animationBigHeadListener.animaitonFinsh();
						ObjectAnimator.ofFloat(imageView, "alpha", 1F,0F,0F).setDuration(50).start();
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						
					}
				});
				Animtation.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
		
		
		// This fade runs on its own animator at the same time as the set, so it is not part of the
		// set's end timing.
		ObjectAnimator.ofFloat(imageView, "alpha", 0F,1F,1F).setDuration(500).start();;
		animatorSet.start();
		
	}
	
	public interface AnimationBigHeadListener{
		void animaitonFinsh();
	}
	
	
}
