/*
 * Builds and runs property animations on image views and reports each one's completion to a
 * ViewClickListener along with a caller-supplied type. animate picks a motion by animationId,
 * creates and caches it on first use, refreshes its reference size from screenWidth and
 * screenHeight, and asks it for an AnimationParams. applyAnimation turns those params into
 * ObjectAnimators played together in one AnimatorSet. Only the first animator of each set is
 * tracked, in the parallel lists animators and animatorTypes, with this object as its listener.
 * Its end or cancel runs onAnimatorFinished, which notifies the listener and drops the entry;
 * cancelAll and release tear tracking down.
 */
package com.ralsania.glimmer.framework.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ralsania.glimmer.framework.listeners.ViewClickListener;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts as the AnimatorListener for every tracked animator, so end and cancel events from all
 * running sets arrive at one handler.
 */
public class AnimationController implements Animator.AnimatorListener {

	//Static Animation names
    public static int TYPE_ZOOM = 1;
    /**
     * Values accepted as animationId by animate; any other id produces no params, so nothing is
     * animated or reported.
     */
    public static int TYPE_FLY = 2;
    public static int TYPE_EDGE = 3;
    public static int TYPE_SLIDE = 4;
    public static int TYPE_DROP = 5;
    public static int TYPE_SHRINK = 6;
    public static int TYPE_SWAY = 7;
    public static int TYPE_FADE = 8;

	//Screen Dimensions
    public float screenWidth = 720;
    /**
     * Both dimensions are copied into a cached motion's reference size on every animate call, so
     * changing them takes effect on the next animation.
     */
    public float screenHeight = 1280;

	//Motions and listener
    private ViewClickListener listener = null;
    /**
     * Each motion is created on first use by animate and reused afterwards; release sets them all
     * back to null.
     */
    private ZoomMotion zoomMotion;
    private FlyInMotion flyInMotion;
    private FallMotion edgeMotion;
    private SlideInMotion slideInMotion;
    private ArcMotion dropMotion;
    private SwayMotion swayMotion;
    private SideMotion shrinkMotion;
    private FadeScaleMotion fadeScaleMotion;
    /**
     * Fallback used whenever params leave a property's interpolator null.
     */
    private LinearInterpolator linearInterpolator;

	//List of ongoing animators and animator Types
    private Random random;
    /**
     * Parallel lists: the type at index i in animatorTypes belongs to the animator at index i in
     * animators, and every add and remove touches both so the indexes stay aligned.
     */
    private ArrayList<ObjectAnimator> animators;
    private ArrayList<Integer> animatorTypes;

    /**
     * A null listener is allowed; finished animators are then still removed from tracking, just
     * without a callback.
     */
    public AnimationController(ViewClickListener listener, float screenWidth, float screenHeight) {
        this.listener = listener;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        linearInterpolator = new LinearInterpolator();
        random = new Random();
        animators = new ArrayList<>();
        animatorTypes = new ArrayList<>();
    }

    /**
     * Returns the given interpolator, or the shared linear one when it is null.
     */
    private Interpolator resolveInterpolator(Interpolator interpolator) {
        if(interpolator == null) {
            return linearInterpolator;
        }
        return interpolator;
    }

    /**
     * Finds the tracked entry by equals and reports the type stored at the same index. Animators
     * that were never tracked, such as the other members of a set, match nothing and are ignored;
     * after release the null check turns late callbacks into no-ops.
     */
    private void onAnimatorFinished(Animator animator) {
        if(animators != null) {
            int total = animators.size();
            for(int i = 0; i < total; i++) {
                ObjectAnimator tracked = animators.get(i);
                if(tracked.equals(animator)) {
                    // Detaches this controller from the animator before the entry is dropped, so
                    // it cannot call back into the controller again.
                    tracked.removeAllListeners();
                    ((View) tracked.getTarget()).clearAnimation();
                    if(listener != null) {
                        // The cast relies on the target being a View, which holds for every
                        // animator made by applyAnimation.
                        listener.onItemClick((View) tracked.getTarget(), animatorTypes.get(i));
                    }

                    // Removing while iterating by index works here only because the loop breaks
                    // right after.
                    animators.remove(i);
                    animatorTypes.remove(i);
                    break;
                }
            }

        }
    }

    /**
     * Cancels everything first, while the lists still exist, then drops every reference.
     * Animations must not be started after this, since animators and random are null.
     */
    public void release() {
        cancelAll();

        zoomMotion = null;
        flyInMotion = null;
        edgeMotion = null;
        slideInMotion = null;
        dropMotion = null;
        swayMotion = null;
        shrinkMotion = null;
        fadeScaleMotion = null;
        linearInterpolator = null;
        random = null;

        animators.clear();
        animators = null;
        animatorTypes.clear();
        animatorTypes = null;
        listener = null;
    }
	
	/**
	 * Returns false for every id.
	 */
	public boolean isHandled(int viewId) {
		return false;
	}
	
    /**
     * Registers this controller as the animator's listener; the type is paired with the animator
     * by position, so both lists must grow together.
     */
    public void addAnimator(ObjectAnimator animator, int animatorType) {
        animators.add(animator);
        animatorTypes.add(animatorType);
        animator.addListener(this);
    }
	
	/**
	 * The view's current width and height are read here, so a view not yet laid out hands zero
	 * sizes to the motion. Zoom receives fixed values of 1 for alpha and size instead of the
	 * view's.
	 */
	public void animate(ImageView imageView, long maxDuration, float itemAlpha, int animationId, int animatorType) {
        AnimationParams params = null;

        if(animationId == TYPE_ZOOM) {
            if(zoomMotion == null) {
                zoomMotion = new ZoomMotion(screenWidth, screenHeight);
            }
            else {
                // Refreshing the reference size on reuse lets later changes to screenWidth or
                // screenHeight reach a motion that is already cached.
                zoomMotion.referenceWidth = screenWidth;
                zoomMotion.referenceHeight = screenHeight;
            }
            // With itemAlpha passed as 1, ZoomMotion's duration works out to exactly maxDuration.
            params = zoomMotion.createParams(random, maxDuration, 1, 1, 1);
        }
        else if(animationId == TYPE_FLY) {
            if(flyInMotion == null) {
                flyInMotion = new FlyInMotion(screenWidth, screenHeight);
            }
            else {
                flyInMotion.referenceWidth = screenWidth;
                flyInMotion.referenceHeight = screenHeight;
            }
            params = flyInMotion.createParams(random, imageView.getWidth(), imageView.getHeight(), maxDuration, itemAlpha);
        }
        else if(animationId == TYPE_EDGE) {
            if(edgeMotion == null) {
                edgeMotion = new FallMotion(screenWidth, screenHeight);
            }
            else {
                edgeMotion.referenceWidth = screenWidth;
                edgeMotion.referenceHeight = screenHeight;
            }
            params = edgeMotion.createParams(random, imageView.getWidth(), imageView.getHeight(), maxDuration, itemAlpha);
        }
        else if(animationId == TYPE_SLIDE) {
            if(slideInMotion == null) {
                slideInMotion = new SlideInMotion(screenWidth, screenHeight);
            }
            else {
                slideInMotion.referenceWidth = screenWidth;
                slideInMotion.referenceHeight = screenHeight;
            }
            params = slideInMotion.createParams(random, imageView.getWidth(), imageView.getHeight(), maxDuration);
        }
        else if(animationId == TYPE_DROP) {
            if(dropMotion == null) {
                dropMotion = new ArcMotion(screenWidth, screenHeight);
            }
            else {
                dropMotion.referenceWidth = screenWidth;
                dropMotion.referenceHeight = screenHeight;
            }

            params = dropMotion.createParams(random, imageView.getWidth(), imageView.getHeight(), maxDuration, itemAlpha);
        }
        else if(animationId == TYPE_SWAY) {
            if(swayMotion == null) {
                swayMotion = new SwayMotion(screenWidth, screenHeight);
            }
            else {
                swayMotion.referenceWidth = screenWidth;
                swayMotion.referenceHeight = screenHeight;
            }
            params = swayMotion.createParams(random, imageView.getWidth(), imageView.getHeight(), maxDuration);
        }
        else if(animationId == TYPE_SHRINK) {
            if(shrinkMotion == null) {
                shrinkMotion = new SideMotion(screenWidth, screenHeight);
            }
            else {
                shrinkMotion.referenceWidth = screenWidth;
                shrinkMotion.referenceHeight = screenHeight;
            }
            params = shrinkMotion.createParams(random, imageView.getWidth(), imageView.getHeight(), maxDuration, itemAlpha);
        }
        else if(animationId == TYPE_FADE) {
            if(fadeScaleMotion == null) {
                fadeScaleMotion = new FadeScaleMotion(screenWidth, screenHeight);
            }
            else {
                fadeScaleMotion.referenceWidth = screenWidth;
                fadeScaleMotion.referenceHeight = screenHeight;
            }
            params = fadeScaleMotion.createParams(random, imageView.getWidth(), imageView.getHeight(), maxDuration, itemAlpha);
        }

        this.applyAnimation(imageView, params, animatorType);
    }
	
	/**
	 * Handles each property in the fixed order scaleX, scaleY, translationX, translationY,
	 * rotation, alpha. A static value is set on the view at once, and an animated one becomes an
	 * ObjectAnimator. A property that is unset, or whose start equals its end, is left untouched.
	 */
	public void applyAnimation(ImageView imageView, AnimationParams params, int animatorType) {
        if(params == null) {
            return;
        }
		ObjectAnimator a;
		
        ArrayList<Animator> anims = new ArrayList<>();

        if(params.isScaleXStatic()) {
            imageView.setScaleX(params.scaleXStart);
        }
        else if(params.isScaleXAnimated()) {
            a = ObjectAnimator.ofFloat(imageView, "scaleX", params.scaleXStart, params.scaleXEnd);
            a.setInterpolator(resolveInterpolator(params.scaleXInterpolator));
            a.setDuration(params.duration);

            // When a delay is set, the start value is applied now so the view does not keep
            // showing its old value while the delay runs.
            if(params.scaleXDelay != -1) {
                a.setStartDelay(params.scaleXDelay);
                imageView.setScaleX(params.scaleXStart);
            }

            // Repeat mode is applied only together with a non-zero repeat count.
            if(params.scaleXRepeatCount != 0) {
                a.setRepeatCount(params.scaleXRepeatCount);
                a.setRepeatMode(params.scaleXRepeatMode);
            }

            anims.add(a);
        }
        if(params.isScaleYStatic()) {
            imageView.setScaleY(params.scaleYStart);
        }
        else if(params.isScaleYAnimated()) {
            a = ObjectAnimator.ofFloat(imageView, "scaleY", params.scaleYStart, params.scaleYEnd);
            a.setInterpolator(resolveInterpolator(params.scaleYInterpolator));
            a.setDuration(params.duration);

            if(params.scaleYDelay != -1) {
                a.setStartDelay(params.scaleYDelay);
                imageView.setScaleY(params.scaleYStart);
            }

            if(params.scaleYRepeatCount != 0) {
                a.setRepeatCount(params.scaleYRepeatCount);
                a.setRepeatMode(params.scaleYRepeatMode);
            }
			
			anims.add(a);
        }

        if(params.isTranslationXStatic()) {
            // The static case positions the view absolutely with setX, while the animated case
            // drives the translationX offset from its layout position.
            imageView.setX(params.translationXStart);
        }
		else if(params.isTranslationXAnimated()) {
            a = ObjectAnimator.ofFloat(imageView, "translationX", params.translationXStart, params.translationXEnd);
			a.setInterpolator(resolveInterpolator(params.translationXInterpolator));
			a.setDuration(params.duration);
            if(params.translationXDelay != -1) {
                a.setStartDelay(params.translationXDelay);
                imageView.setX(params.translationXStart);
            }

            if(params.translationXRepeatCount != 0) {
                a.setRepeatCount(params.translationXRepeatCount);
                a.setRepeatMode(params.translationXRepeatMode);
            }
		
			anims.add(a);
		}
        if(params.isTranslationYStatic()) {
            imageView.setY(params.translationYStart);
        }
		else if(params.isTranslationYAnimated()) {
            a = ObjectAnimator.ofFloat(imageView, "translationY", params.translationYStart, params.translationYEnd);
            a.setInterpolator(resolveInterpolator(params.translationYInterpolator));
            a.setDuration(params.duration);
            if(params.translationYDelay != -1) {
                a.setStartDelay(params.translationYDelay);
                imageView.setY(params.translationYStart);
            }

            if(params.translationYRepeatCount != 0) {
                a.setRepeatCount(params.translationYRepeatCount);
                a.setRepeatMode(params.translationYRepeatMode);
            }
			
			anims.add(a);
        }

        if(params.isRotationStatic()) {
            imageView.setRotation(params.rotationStart);
        }
		else if(params.isRotationAnimated()) {
            a = ObjectAnimator.ofFloat(imageView, "rotation", params.rotationStart, params.rotationEnd);
            a.setInterpolator(resolveInterpolator(params.rotationInterpolator));
            a.setDuration(params.duration);

            if(params.rotationDelay != -1)  {
                a.setStartDelay(params.rotationDelay);
                imageView.setRotation(params.rotationStart);
            }

            if(params.rotationRepeatCount != 0) {
                a.setRepeatCount(params.rotationRepeatCount);
                a.setRepeatMode(params.rotationRepeatMode);
            }
			
			anims.add(a);
        }
		
		if(params.isAlphaStatic()) {
            imageView.setAlpha(params.alphaStart);
        }
        else if(params.isAlphaAnimated()) {
            a = ObjectAnimator.ofFloat(imageView, "alpha", params.alphaStart, params.alphaEnd);
            a.setInterpolator(resolveInterpolator(params.alphaInterpolator));
            // Alpha is the only property with its own duration, and -1 falls back to the shared
            // one: duration 3000 with alphaDuration -1 gives a 3000 ms fade.
            a.setDuration(params.alphaDuration == -1 ? params.duration : params.alphaDuration);

            if(params.alphaDelay != -1) {
                a.setStartDelay(params.alphaDelay);
                imageView.setAlpha(params.alphaStart);
            }

            if(params.alphaRepeatCount != 0) {
                a.setRepeatCount(params.alphaRepeatCount);
                a.setRepeatMode(params.alphaRepeatMode);
            }

            anims.add(a);
        }

		// With nothing animated, no set starts and nothing is tracked, so the listener is never
		// told about this view.
		if(anims.size() < 1) {
			return;
		}
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(anims);

        // Only the first animator in the order above is tracked, so its end or cancel stands for
        // the whole set. For a sway motion that is the repeating translationY animator.
        this.addAnimator((ObjectAnimator)anims.get(0), animatorType);
		
		animatorSet.start();
	}

    /**
     * Listeners are removed before cancel because cancel notifies listeners straight away.
     * Otherwise onAnimatorFinished would also remove the entry and report to the listener while
     * this loop removes index 0 as well.
     */
    public void cancelAll() {
        if(animators == null) {
            return;
        }

        while(animators.size() > 0) {
            ObjectAnimator anim = animators.get(0);
            anim.removeAllListeners();
            anim.cancel();
            ((View)anim.getTarget()).clearAnimation();
            animators.remove(0);
            animatorTypes.remove(0);
        }

        animators.clear();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // End and cancel are handled alike, so the listener also hears about tracked animators
        // that were cancelled.
        onAnimatorFinished(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        onAnimatorFinished(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

}
