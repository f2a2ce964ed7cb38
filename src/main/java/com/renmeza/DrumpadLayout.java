/*
 * Lays out a 4x5 grid of pads at the grid's aspect ratio and routes multi-touch itself. It
 * intercepts every touch and hit-tests each pointer against the pads on down and move. It tracks
 * each active pointer's current pad in pointerEvents, so a pad is released only when no other
 * pointer still holds it. setPads must be called before touches arrive, and touches are ignored
 * until appReady(true).
 */
package com.renmeza;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class DrumpadLayout extends LinearLayout{

	private ArrayList<Pad> pads;
	
	Bitmap padShadow;
	
	private static final byte columns = 4;
	private static final byte rows = 5;
	
	private ArrayList<PointerEventHolder> pointerEvents = new ArrayList<PointerEventHolder>();
	/**
	 * Until appReady(true) is called, touches are swallowed and tracked pointers are dropped
	 * without their pads being released.
	 */
	private boolean enabled = false;
	
	public DrumpadLayout(Context context){
		super(context);
	}
	
	public DrumpadLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void setPads(ArrayList<Pad> pads){
		this.pads = pads;	
	}
	
	public void appReady(boolean ready) {
		enabled = ready;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);		
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		
		// Fit the columns x rows grid into the available space
		if((desiredHeight / (float)rows) * columns > desiredWidth){
			desiredHeight = (int)((desiredWidth / (float)columns) * rows);
		}else
			desiredWidth = (int)((desiredHeight / (float)rows) * columns);		
		
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(desiredWidth, mode),
				MeasureSpec.makeMeasureSpec(desiredHeight, mode));
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// Returning true takes every gesture away from the child pads, so all pointer tracking
		// happens in onTouchEvent.
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		
		
		if(!enabled){
			pointerEvents.clear();
			return true;
		}				
		
		
		
		int action = MotionEventCompat.getActionMasked(ev);
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			int pointerIndex = MotionEventCompat.getActionIndex(ev);
			float x = ev.getX(pointerIndex);
			float y = ev.getY(pointerIndex);
			Pad pad = getPadOnLocation(x, y);
			int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
			// Each new pointer gets a holder even when it hits no pad, so its later moves can
			// still land on one.
			pointerEvents.add(new PointerEventHolder(pointerId, pad));
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			int pointerIndex = MotionEventCompat.getActionIndex(ev);
			int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
						
			// Only the holder for the lifted pointer id is released and removed, and breaking
			// right after remove keeps the index loop valid.
			for (int i = 0; i < pointerEvents.size(); i++) {
				PointerEventHolder pointerEventHolder = pointerEvents.get(i);
				
				if (pointerEventHolder.getPointerId() == pointerId) {
					pointerEventHolder.eventUp();
					pointerEvents.remove(i);
					break;
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A move event carries every pointer, so each one is matched to its holder by id.
			for (int i = 0; i < ev.getPointerCount(); i++) {
				float x = MotionEventCompat.getX(ev, i);
				float y = MotionEventCompat.getY(ev, i);
				int pointerId = MotionEventCompat.getPointerId(ev, i);
				for (PointerEventHolder pointerEventHolder : pointerEvents) {
					if (pointerEventHolder.getPointerId() == pointerId) {
						pointerEventHolder.eventMove(x, y);
						break;
					}
				}
			}
			break;
		}
		default:
			;
		}
		
		return true;
	}
	
	private Pad getPadOnLocation(float x, float y) {
		int[] padLocation = new int[2];
		int[] sceneLocation = new int[2];
		getLocationOnScreen(sceneLocation);
		
		// Pad screen positions are made relative to this layout so they compare with event
		// coordinates. Edges are inclusive, so the first pad in list order wins a shared border,
		// and null means no pad contains the point.
		for(Pad pad : pads){
			pad.getLocationOnScreen(padLocation);
			padLocation[0] -= sceneLocation[0];
			padLocation[1] -= sceneLocation[1];					
			
			if( x >= padLocation[0] && y >= padLocation[1] && x <= padLocation[0] + pad.getWidth() && y <= padLocation[1] + pad.getHeight() )
				return pad;
		}
		
		return null;
	}
	
	/**
	 * The caller's own pointer id is excluded, so its still-listed holder does not count. A pad
	 * shared by two fingers therefore stays down until the last one leaves.
	 */
	public boolean isPadPressedWithOtherPointer(Pad pad, int pointerId) {
		for(PointerEventHolder pointerEventHolder : pointerEvents){
			if (pointerEventHolder.getPad() == pad && pointerEventHolder.getPointerId() != pointerId)
				return true;
		}
		
		return false;
	}
	
	private class PointerEventHolder {
		
		private int pointerId;
		private Pad pad;
		
		public PointerEventHolder(int pointerId, Pad pad) {
			this.pointerId = pointerId;
			this.pad = pad;
			if(pad != null)
				pad.actionDown();
		}
		
		public int getPointerId() {
			return pointerId;
		}
		
		public Pad getPad() {
			return pad;
		}
		
		public void eventUp() {
			if (pad != null && !isPadPressedWithOtherPointer(pad, pointerId)) {
				pad.actionUp();
			}
		}
		
		public void eventMove(float x, float y) {
			Pad newPad = getPadOnLocation(x, y);
			
			if (newPad != pad) {
				if (pad != null && !isPadPressedWithOtherPointer(pad, pointerId)) {
					pad.actionUp();
				}
				if(newPad != null)
					newPad.actionDown();
				pad = newPad;
			}			
		}
	}
}
