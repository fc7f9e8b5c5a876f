/*
 * Builds a row of ImageViews that all show one drawable. Each image is placed at (-3000, -3000),
 * added either to the given layout or to the inherited animationContainer, and appended to the
 * caller's list. When a color array is passed, each image is tinted by cycling through it. The
 * short overload forwards to the long one with wrap-content width and height.
 */
package com.ralsania.glimmer.framework.alarm;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageRowBuilder extends AlarmActivity {


    public void addImages( ArrayList<ImageView> rowArray, int _imageNumber, int _drawableId, int[] colors, FrameLayout parent)
    {
    	addImages(rowArray, _imageNumber, _drawableId, colors, parent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Each image takes the drawable resource id as its view id, so all images from one call share
     * the same id.
     */
    public void addImages( ArrayList<ImageView> rowArray, int _imageNumber, int _drawableId, int[] colors, FrameLayout parent, int width, int height)
    {
    	int colorIndex=0;
    	
        for ( int loop=0; loop<_imageNumber; loop++)
        {
            ImageView image = new ImageView (this);
            image.setImageResource(_drawableId);
            
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams ( width, height);
            image.setLayoutParams(lp);
            image.setId(_drawableId);

            placeFarAway(image);
            if ( parent != null )
            	parent.addView(image);
            else
            	animationContainer.addView(image);
            rowArray.add(image);

            // tint each image, cycling through the given colors
            if ( colors!=null ) {
            	// mutate gives this image its own drawable state, so the color filter does not
            	// also tint other views that load the same resource.
            	Drawable dr = image.getDrawable();
            	dr.mutate();
            	dr.setColorFilter(colors[colorIndex], PorterDuff.Mode.MULTIPLY);
            	colorIndex++;
            	// The color index wraps around: with three colors and five images the colors used
            	// are 0, 1, 2, 0, 1.
            	if (colorIndex>=colors.length)
            		colorIndex=0;            	
            }
        }

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    /**
     * Offsets are in pixels relative to the parent, so a new image starts far outside the visible
     * area.
     */
    public void placeFarAway(View view) {

        view.setX(-3000.0f);
        view.setY(-3000.0f);
    }
}
