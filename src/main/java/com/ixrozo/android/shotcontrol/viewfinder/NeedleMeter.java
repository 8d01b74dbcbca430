/*
 * Draws an analog-style needle gauge along the right or left edge of the viewfinder canvas and
 * animates its needle toward a target angle. setAngle stores the target and starts a
 * MovementThread, which eases drawAngle toward it and calls postInvalidate so draw repaints with
 * the new angle. draw rebuilds the arcs, the +/- marker boxes and the touch region whenever the
 * view width changes, so touchRegion stays null until the first enabled draw. fingerAtPercent maps
 * a touch's y position to a fraction using the height and margin that draw caches. Subclasses
 * supply updateValues, onZoomChange and the rest of the TouchOwner methods.
 */
package com.ixrozo.android.shotcontrol.viewfinder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ixrozo.android.shotcontrol.R;

import java.util.List;

// NeedleMeter is the base class for meters that look like analog gauges (like film
// camera exposure controls).  Each one has a RectF on the screen which represents its
// touch region.

public abstract class NeedleMeter implements TouchOwner
{
	/****************************************
	 * Class members
	 ****************************************/

	// meter geometry and placement
	RectF arcRight = null;
	RectF arcLeft = null;
	Rect rightUpRect = null;
	Rect rightDownRect = null;
	Rect leftUpRect = null;
	Rect leftDownRect = null;
	static private final String PLUS_SIGN = "+";
	static private final String MINUS_SIGN = "-";
	/**
	 * Converted to pixels to set the width of the right-side touch region; the left side uses a
	 * fixed 60 px instead.
	 */
	float touchTargetDip = 48.0f;
	final int METER_LOCATION_RIGHT = 0;
	final int METER_LOCATION_LEFT = 1;
	/**
	 * Starts at 0, which matches METER_LOCATION_RIGHT, so a meter sits on the right until
	 * setLocationLeft is called.
	 */
	int meterLocation = 0;
	/**
	 * Offsets along the rotated x axis from the pivot to the needle tip circle and to the label:
	 * negative on the right, positive on the left.
	 */
	int linePoint = 0, textPoint = 0;
	
	// meter animation
	float drawAngle = 0.0f;
	/**
	 * Holds the angle for one frame, so the needle, its tip and the rotate-back all use the same
	 * value while the thread keeps changing drawAngle.
	 */
	float thisDrawAngle = 0.0f;
	/**
	 * The starting value -1 never equals a real width, so the first enabled draw always builds the
	 * geometry.
	 */
	int lastHeight = -1, lastWidth = -1;
	int halfHeight = -1, yMargin = 0;
	
	// the maximum swing the meter can make.
	float maxSwing = 20.0f;

	// the angle the meter should eventually be in if we are drawing an animation
	//	or it is the angle we are in if we are not animating.
	float targetAngle = 0.0f;
	String label = "";
	int meterTranslateX = 0;
	int meterCenterY = 0;
	int meterPointX = 0;
	
	int needleColor = Color.RED;
	boolean isEnabled = true;
	protected boolean ownsTouch = false;
	boolean shadeTouchRegion = false; // a debugging tool for seeing the touch region
	boolean skipMeterDraw = false;
	
	ViewFinder viewFinder = null;
	RectF touchRegion = null;
	public CameraController cameraController = null;
	MovementThread movementThread = null;
	Paint meterPaint = new Paint( );
	Paint shadePaint = null;

	static Paint eraser;
	
	
	public void setShadeTouchRegion( boolean shadeTouchRegion )
	{
		this.shadeTouchRegion = shadeTouchRegion;
	}


	public boolean isEnabled()
	{
		return isEnabled;
	}

	public void setEnabled( boolean isEnabled )
	{
		this.isEnabled = isEnabled;
	}

	// See if the given motion event is within the base region of this meter
	public boolean isTouchInBaseRegion( MotionEvent e )
	{
		// Returns false when touchRegion is still null (before the first enabled draw) or when the
		// check throws.
		boolean handled = false;
		if ( touchRegion != null )
		{
			try
			{
				handled = touchRegion.contains( e.getX( ), e.getY( ) );
			}
			catch ( Exception e2 )
			{
			}
		}
		return handled;
	}

	public void setMeterColor( int c )
	{
		needleColor = c;
	}


	NeedleMeter( ViewFinder vf, CameraController cc )
	{
		viewFinder = vf;
		cameraController = cc;
		// The ViewFinder must be non-null because it is dereferenced here; this resource color
		// replaces the RED default.
		needleColor = viewFinder.getResources( ).getColor(
			R.color.icsOrange );
	}

	abstract public void updateValues( );

	public void draw( Canvas c, View vfv )
	{

		// paint for shading the touch region
		if ( shadePaint == null )
		{
			shadePaint = new Paint( );
			shadePaint.setColor( Color.BLACK );
			shadePaint.setAlpha( 50 );
			shadePaint.setStyle( Style.FILL_AND_STROKE );
		}
		
		// Sets up this object for erasing previously-drawn objects.
		if ( eraser == null )
		{
			eraser = new Paint( );
			eraser.setStyle( Style.FILL );
			eraser.setXfermode( new PorterDuffXfermode( Mode.CLEAR ) );
		}

		// used for debugging
		if ( ( touchRegion != null ) && ( shadeTouchRegion == true ) )
		{
			c.drawRect( touchRegion, shadePaint );
		}
		
		if ( isEnabled )
		{
			thisDrawAngle = drawAngle;

			// Only a width change triggers a rebuild, so a change in height alone keeps the old
			// geometry.
			if ( ( lastWidth != vfv.getWidth( ) ) )
			{
				lastWidth = vfv.getWidth( );
				lastHeight = vfv.getHeight( );
				halfHeight = Math.round( (float) vfv.getHeight( ) / 2.0f );
				// yMargin is 11.5% of the full height; for a height of 480, halfHeight is 240 and
				// yMargin is round(55.2) = 55.
				yMargin = (int) Math.round( ( halfHeight * 2 ) * 0.115 );

				// The arc's oval lies almost entirely off screen to the right, reaching about
				// twice the height plus 10 past the edge, so only a thin sliver of it shows.
				arcRight = new RectF( viewFinder.getWidth( ) - yMargin, 0
					- ( yMargin * 2 ), viewFinder.getWidth( ) + ( halfHeight * 2 )
					+ 10, viewFinder.getHeight( ) + ( yMargin * 2 ) );

				arcLeft = new RectF(
					-( halfHeight * 2 ) - 10, 0 - ( yMargin * 2 ),
					yMargin, viewFinder.getHeight( ) + ( yMargin * 2 ) );

				// Corner squares of side yMargin + 2 whose centers position the plus and minus
				// signs.
				rightUpRect = new Rect( viewFinder.getWidth( ) - yMargin, 0,
					viewFinder.getWidth( ), yMargin + 2 );

				rightDownRect = new Rect( viewFinder.getWidth( ) - yMargin,
					viewFinder.getHeight( ) - yMargin - 2, viewFinder.getWidth( ),
					viewFinder.getHeight( ) );

				leftUpRect = new Rect( 0, 0, 0 + yMargin + 2, 0 + yMargin + 2 );

				leftDownRect = new Rect( 0, viewFinder.getHeight( ) - yMargin - 2,
					0 + yMargin + 2, viewFinder.getHeight( ) );

				if ( meterLocation == METER_LOCATION_RIGHT )
				{
					int touchTargetPX = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, touchTargetDip, vfv.getResources( ).getDisplayMetrics( ) );
					// The pivot sits one view height beyond the right edge, and the tip sits
					// height + 55 back from it; for width 800 and height 480, the pivot is at x
					// 1280 and the tip at 745.
					meterTranslateX = vfv.getWidth( ) + vfv.getHeight( );
					linePoint = ( 0 - vfv.getHeight( ) ) - 55;
					textPoint = ( 0 - vfv.getHeight( ) ) - 53;
					touchRegion = new RectF( ( vfv.getWidth( ) - touchTargetPX ),
						0, vfv.getWidth( ), vfv.getHeight( ) );
				}
				else if ( meterLocation == METER_LOCATION_LEFT )
				{
					// This mirrors the right-side layout: the pivot is at -height, so at rest the
					// tip lands at x 55.
					meterTranslateX = -vfv.getHeight( );
					linePoint = vfv.getHeight( ) + 55;
					textPoint = vfv.getHeight( ) + 53;
					meterPaint.setTextAlign( Align.RIGHT );
					touchRegion = new RectF(
						0, 0, 0 + 60, vfv.getHeight( ) );
				}

			}

			if ( skipMeterDraw == false )
			{
				// draw background arc
				meterPaint.setColor( Color.BLACK );
				meterPaint.setAlpha( 150 );
				meterPaint.setStyle( Style.FILL_AND_STROKE );
				meterPaint.setStrokeWidth( 4.0f );
				meterPaint.setStyle( Style.STROKE );
				meterPaint.setAlpha( 50 );
				meterPaint.setStrokeWidth( 1.0f );
				meterPaint.setColor( Color.GRAY );
				// The right arc sweeps from 149° to 211°, centered on 180° and facing back onto
				// the screen; the left arc sweeps from 329° through 0° to 31°.
				if ( meterLocation == METER_LOCATION_RIGHT )
				{
					if ( arcRight != null )
					{
						c.drawArc( arcRight, 149.0f, 62.0f, true, meterPaint );
					}
					meterPaint.setStyle( Style.FILL_AND_STROKE );

					meterPaint.setColor( Color.BLACK );
					// Text size is reset to 14 at the end of each drawn frame, so from the second
					// frame on the signs are drawn at 24.
					meterPaint.setTextSize( meterPaint.getTextSize( ) + 10 );
					c.drawText( PLUS_SIGN, rightUpRect.centerX( ),
						rightUpRect.centerY( ), meterPaint );
					c.drawText( MINUS_SIGN, rightDownRect.centerX( ), rightDownRect.centerY( ),
						meterPaint );

					meterPaint.setColor( Color.WHITE );
					meterPaint.setStyle( Style.FILL );
					// A black fill-and-stroke pass followed by a white fill pass gives the signs a
					// dark outline.
					c.drawText( PLUS_SIGN, rightUpRect.centerX( ),
						rightUpRect.centerY( ), meterPaint );
					c.drawText( MINUS_SIGN, rightDownRect.centerX( ), rightDownRect.centerY( ),
						meterPaint );
				}
				else if ( meterLocation == METER_LOCATION_LEFT )
				{

					if ( arcLeft != null ) c.drawArc( arcLeft, 329.0f, 62.0f, true, meterPaint );
					meterPaint.setStyle( Style.FILL_AND_STROKE );

					meterPaint.setColor( Color.BLACK );
					meterPaint.setTextSize( meterPaint.getTextSize( ) + 10 );
					c.drawText( PLUS_SIGN, leftUpRect.centerX( ), leftUpRect.centerY( ), meterPaint );
					c.drawText( MINUS_SIGN, leftDownRect.centerX( ), leftDownRect.centerY( ), meterPaint );

					meterPaint.setColor( Color.WHITE );
					meterPaint.setStyle( Style.FILL );
					c.drawText( PLUS_SIGN, leftUpRect.centerX( ), leftUpRect.centerY( ), meterPaint );
					c.drawText( MINUS_SIGN, leftDownRect.centerX( ), leftDownRect.centerY( ), meterPaint );
				}

				// draw meter line
				c.translate( meterTranslateX, halfHeight );
				if ( meterLocation == METER_LOCATION_RIGHT )
				{
					// The right side rotates by +angle and the left by -angle, so one drawAngle
					// swings the two needles as mirror images.
					c.rotate( thisDrawAngle );
					meterPaint.setStrokeWidth( 4.0f );
					meterPaint.setColor( needleColor );
					// The line stops 10 px short of linePoint, which is the tip circle's radius,
					// so it meets the circle's edge.
					c.drawLine( 0, 0, linePoint + 10, 0, meterPaint );

				}
				else if ( meterLocation == METER_LOCATION_LEFT )
				{
					c.rotate( -thisDrawAngle );
					meterPaint.setStrokeWidth( 4.0f );
					meterPaint.setColor( needleColor );
					c.drawLine( 0, 0, linePoint - 10, 0, meterPaint );
				}

				// draw circle pointer bg
				meterPaint.setColor( needleColor );
				meterPaint.setStrokeWidth( 2.0f );
				meterPaint.setStyle( Style.STROKE );
				c.drawCircle( linePoint, 0, 10, meterPaint );
				// setAlpha is applied after setColor, so the inner rings use the needle color at
				// low opacity.
				meterPaint.setAlpha( 25 );
				c.drawCircle( linePoint, 0, 9, meterPaint );
				meterPaint.setAlpha( 5 );
				c.drawCircle( linePoint, 0, 8, meterPaint );

				// draw meter line 2
				meterPaint.setColor( Color.BLACK );
				if ( meterLocation == METER_LOCATION_RIGHT )
				{
					// This rotation cancels the needle's, so the black bar and the label are drawn
					// along the unrotated axis.
					c.rotate( -thisDrawAngle );
				}
				else if ( meterLocation == METER_LOCATION_LEFT )
				{
					c.rotate( thisDrawAngle );
				}
				meterPaint.setStrokeWidth( 20.0f );
				// A 20-px-wide black bar from the pivot to the tip position serves as the label's
				// background.
				c.drawLine( 0, 0, linePoint, 0, meterPaint );
				
				meterPaint.setStyle( Style.FILL_AND_STROKE );
				meterPaint.setTextSize( 14 );
				meterPaint.setStrokeWidth( 1.0f );
				meterPaint.setColor( Color.WHITE );
				// A baseline 6 px below the axis places the 14-size text within the 20-px bar.
				c.drawText( label, textPoint, 6, meterPaint );
				
				c.translate( -meterTranslateX, -halfHeight );
			}
		}

	}

	public void setLocationRight( )
	{
		meterLocation = METER_LOCATION_RIGHT;

	}

	public void setLocationLeft( )
	{
		meterLocation = METER_LOCATION_LEFT;

	}

	public void setAngle( float ta )
	{
		// An unchanged target does nothing; if a thread is already running, it picks up the new
		// targetAngle on its next pass.
		if ( targetAngle != ta )
		{
			targetAngle = ta;
			startMovementThread( );
		}

	}

	/**
	 * This uses the same lock as the thread's exit check, so either the running thread sees the
	 * new target or a fresh thread is created.
	 */
	private synchronized void startMovementThread( )
	{
		if ( movementThread == null )
		{
			movementThread = new MovementThread( );
			movementThread.setRunning( true );
			movementThread.start( );
		}
	}

	public void setLabel( String s )
	{
		label = s;
	}

	public RectF getTouchRegion( )
	{
		return touchRegion;
	}

	// Retrieves the fraction of the meter that a MotionEvent represents
	// for this meter.  0.0f means the lowest value of the meter and 1.0f means
	// the highest; 101.0f is returned above the top margin and -1.0f below the
	// bottom margin.  This implementation assumes the meter is a vertically
	// positioned UI element.
	public float fingerAtPercent( MotionEvent me )
	{
		float ret = -1.0f;
		// This relies on lastHeight and yMargin from draw; for height 480 and margin 55, y = 55
		// gives 1.0, y = 425 gives 0.0 and y = 240 gives 0.5.
		if ( me.getY( ) < yMargin )
		{
			ret = 101.0f;
		}
		else if ( me.getY( ) > ( lastHeight - yMargin ) )
		{
			ret = -1.0f;
		}
		else
		{
			ret = 1.0f - ( ( me.getY( ) - yMargin ) / ( lastHeight - yMargin - yMargin ) );

			if ( ret > 1.0f )
			{
				ret = 101.0f;
			}
		}

		return ret;
	}


	// thread used to make animation
	public class MovementThread extends Thread
	{
		boolean running = false;
		/**
		 * The pause in milliseconds between animation steps.
		 */
		int sleepTime = 20;
		void setRunning( boolean b )
		{
			running = b;
		}

		@Override
		public void run( )
		{
			Log.d( "ManualCamera", "Drawing thread started for"
				+ " viewfinder" );

			while ( running )
			{
				if ( Math.abs( targetAngle - drawAngle ) > 0.25 )
				{
					// Each step covers a quarter of the remaining gap, so moving from 0 to 20
					// takes 16 steps, about 320 ms, before the gap falls to 0.25 or less.
					drawAngle += ( targetAngle - drawAngle ) * 0.25;
					viewFinder.postInvalidate( );

					try
					{
						Thread.sleep( sleepTime );
					}
					catch( InterruptedException e )
					{
						e.printStackTrace( );
					}
				}
				else
				{
					// Clearing the reference lets the next setAngle call start a fresh thread. The
					// gap is checked again under the lock, so a target set meanwhile is not missed.
					synchronized ( NeedleMeter.this )
					{
						if ( Math.abs( targetAngle - drawAngle ) <= 0.25 )
						{
							movementThread = null;
							running = false;
						}
					}
				}

			}
			Log.d( "ManualCamera", "NeedleMeter MovementThread exiting..." );
			System.gc( );
		}
	}

	// Called whenever the hardware zoom index changes
	public abstract void onZoomChange( int zoomValue, boolean isMoving, Camera cam );

	/********************************
	 * Touch control
	 *******************************/

	@Override
	public boolean hasControls( )
	{
		// The base meter offers no selectable control modes, so the mode methods below return null
		// or do nothing.
		return false;
	}

	@Override
	public List getControlModes( CameraController cc )
	{
		return null;
	}

	@Override
	public void setControlMode( String mode )
	{
	}

	@Override
	public String getControlModeString( )
	{
		return null;
	}


	/**
	 * When set, draw still refreshes the geometry and the touch region but paints nothing else.
	 */
	public void setSkipDraw( boolean b )
	{
		skipMeterDraw = b;
	}
};
