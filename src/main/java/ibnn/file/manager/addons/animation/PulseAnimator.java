/*
 * Builds and starts a scale pulse on a view, repeating endlessly by default. Setters chain from
 * create(), and start() reads the view, duration, repeat mode and count only when called, so set
 * them first.
 */
package ibnn.file.manager.addons.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class PulseAnimator {

    private View view;
    private int duration = 310;
    private int repeatMode = ObjectAnimator.RESTART;
    private int repeatCount = ObjectAnimator.INFINITE;

    public PulseAnimator() {
    }

    public static PulseAnimator create() {
        return new PulseAnimator();
    }

    public PulseAnimator setView(View view) {
        this.view = view;
        return this;
    }

    public ObjectAnimator start() {
        ObjectAnimator pulseAnimator = null;
        try {
        	if(view == null)
        		throw new NullPointerException("View cant be null!");

        	// With one value each, scaling runs from the view's current scale to 1.3 wide and 1.25
        	// tall.
        	pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(view
                    , PropertyValuesHolder.ofFloat("scaleX", 1.3f)
                    , PropertyValuesHolder.ofFloat("scaleY", 1.25f));
        
        	pulseAnimator.setDuration(duration);
	        pulseAnimator.setRepeatMode(repeatMode);
	        pulseAnimator.setRepeatCount(repeatCount);
	        pulseAnimator.start();
		} catch (Exception e) { }
        return pulseAnimator;
    }

    public PulseAnimator setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public PulseAnimator setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PulseAnimator setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }
}
