/*
 * Turns raw touch events into swipe and double-tap callbacks on a NavigationListener, and rewrites
 * each event's action so the host's normal handling does not also act on consumed gestures. The
 * caller feeds every event to handleTouch. In mode 2, a single tap is held back and marked with
 * action -13 in onSingleTapConfirmed, then re-dispatched to the host, and handleTouch turns that
 * marker into ACTION_UP.
 */
package app.file.manager;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchTracker extends GestureDetector.SimpleOnGestureListener{

	private GestureDetector detector;
	/**
	 * Distances are in pixels and the velocity below is in pixels per second.
	 */
	private int swipeMinDistance=100;
	private int maxOffset=350;
	private int swipeMinVelocity=400;
	/**
	 * Mode 1 cancels every event; mode 2 cancels only consumed gestures and delays taps.
	 */
	private int touchMode=2;
	private boolean enabled=true;
	private boolean tapped=false;
	private NavigationListener listener;
	private Activity host;

	
	public TouchTracker(Activity act, NavigationListener listener){
		host=act;
		detector=new GestureDetector(host,this);
		this.listener=listener;
		
	}
	
	public void handleTouch(MotionEvent ev){
		try{
			if(!enabled)
				return;
			// True when onFling reported a swipe or a double-tap callback consumed the event.
			boolean complete=detector.onTouchEvent(ev);
			if(touchMode==1)
			ev.setAction(MotionEvent.ACTION_CANCEL);
			else if(touchMode==2){
				// -13 marks an event re-dispatched after a confirmed single tap
				if(ev.getAction()==-13)
				ev.setAction(MotionEvent.ACTION_UP);
				else if(complete)
					ev.setAction(MotionEvent.ACTION_CANCEL);
				else if(tapped){
					// The up event that ended a tap becomes a DOWN, so views see a press with no
					// release until the confirmed tap is re-dispatched as UP.
					ev.setAction(MotionEvent.ACTION_DOWN);
					tapped=false;
				}
			}
		}catch(Exception e){}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velX,
			float velY) {
		boolean ret=false;
		try{
		float xDifference=Math.abs(e1.getX()-e2.getX());
		float yDifference=Math.abs(e1.getY()-e2.getY());
		
		// A fling covering more than 350 px on either axis is ignored.
		if((xDifference>maxOffset)||(yDifference>maxOffset))return false;
		
		velX=Math.abs(velX);
		velY=Math.abs(velY);
		// directions: 1 up, 2 down, 3 left, 4 right
		if(velX>swipeMinVelocity&&xDifference>swipeMinDistance){
		if(e1.getX()>e2.getX()){
			listener.onSwipe(3);
		}else{
			listener.onSwipe(4);
		}
		ret=true;
		}else if(velY>swipeMinVelocity&&yDifference>swipeMinDistance){
			if(e1.getY()>e2.getY()){
				listener.onSwipe(1);
			}else{
				listener.onSwipe(2);
			}
			ret=true;
		}}catch(Exception e){}
		return ret;
	}

	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		tapped=true;
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTapped();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Consuming every event of a double tap makes handleTouch cancel them for the host.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		try{
		if(touchMode==2){
			// The -13 marker lets handleTouch recognise this event if the host routes it back
			// there.
			e.setAction(-13);
			host.dispatchTouchEvent(e);
	}}catch(Exception ex){}
		return false;
	}

	

	
	public interface NavigationListener{
		abstract void onSwipe(int direction);
		abstract void onDoubleTapped();
	}
}
