/*
 * Draws the brushing guide: upper and lower jaw images split into four quadrants, where during a
 * session one quadrant stays clear and the rest are dimmed, plus a shrinking pie showing time
 * left. startCounter schedules UpdateTask to request a redraw about once a second, and each onDraw
 * both paints and advances the counters, first precounts through the get-ready phase, then counts
 * through four quarters and a short finish message, after which it calls stopCounter. A counts
 * value of -1 marks the idle state.
 */
package no.melvono.pulse.brushy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.Timer;

public class BrushyView extends LinearLayout {


	private static final String TAG = "BrushyView";

	public long COUNTERSECONDS = 120;
	
	/**
	 * Diameter of the countdown circle in pixels, reset in initialize to half the shorter side of
	 * the view.
	 */
	private int COUNTERSIZE = 150;
	
	public int PRECOUNT = 3;

	private Rect firstRect;
	private Rect secondRect;
	private Rect thirdRect;
	private Rect fourthRect;

	private BitmapDrawable upper;
	private BitmapDrawable lower;

	/**
	 * counts advances by one on each draw while brushing; precounts steps from 0 up to PRECOUNT
	 * during the get-ready phase.
	 */
	private int counts = -1; //counter
	private int precounts = -1; //counts working countdown
	
	private Paint highlightPaint = new Paint();
	private Paint standardPaint = new Paint();
	private Paint counterPaint = new Paint();
	private Paint textPaint = new Paint();

	private Timer counter;

	private PowerManager.WakeLock wakelock;

	private BrushyStart activity;


	public BrushyView(Context context) {
		super(context);
		this.setId(448388377);
		activity = (BrushyStart)context;
	}

	public BrushyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (BrushyStart)context;
	}	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		try {
			// Circle size, bitmaps and quadrant rectangles all depend on the view's size, so they
			// are rebuilt on every layout.
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialize() {
		// The highlighted quadrant is drawn fully transparent, leaving its image bright, while the
		// others get a semi-transparent overlay in the paint's default color.
		highlightPaint.setAlpha(0);
		standardPaint.setAlpha(100);

		counterPaint.setColor(Color.WHITE);
		counterPaint.setAntiAlias(true);
		counterPaint.setStyle(Paint.Style.STROKE);
		counterPaint.setStrokeWidth(6);
		
		textPaint.setColor(Color.YELLOW);
		textPaint.setTextSize(24);
		
		if (getWidth()<getHeight()) {
			COUNTERSIZE = getWidth()/2;
		} else {
			COUNTERSIZE = getHeight()/2;
		}
		
		Bitmap upperBm =  BitmapFactory.decodeResource(activity.getResources(), R.drawable.upper);
		Bitmap lowerBm =  BitmapFactory.decodeResource(activity.getResources(), R.drawable.lower);
		
		upper = new  BitmapDrawable(upperBm);
		upper.setBounds(new Rect(0,0,getWidth(), getHeight()/2));
		lower = new  BitmapDrawable(lowerBm);
		lower.setBounds(new Rect(0,getHeight()/2,getWidth(), getHeight()));
		//First aligment Rectangle
		firstRect = new Rect(getWidth()/2,0,getWidth(), getHeight()/2);
		// Together with firstRect above, quadrants in session order are top-right, bottom-right,
		// bottom-left, then top-left.
		secondRect = new Rect(getWidth()/2,getHeight()/2,getWidth(), getHeight());
		thirdRect = new Rect(0,getHeight()/2,getWidth()/2,getHeight());
		fourthRect = new Rect(0,0,getWidth()/2,getHeight()/2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		drawBackground(canvas);

		if ( isRunning()  ) {
			
			if (precounts>-1 && precounts<PRECOUNT) {
				String prep = getResources().getString(R.string.getready);
				// With PRECOUNT 5, draws for precounts 0 to 4 show 5, 4, 3, 2, 1; counts stays at
				// 0 meanwhile.
				prep+= " - "+(PRECOUNT-precounts++);
				canvas.drawText(prep,getWidth()/2-70,(getHeight()/2-12)+(30),textPaint);
			} else if (counts<COUNTERSECONDS/4) { 
				drawRects(canvas,1);
				countUp(canvas);
			} else if (counts<COUNTERSECONDS/2) { 
				drawRects(canvas,2);
				countUp(canvas);
			} else if (counts<COUNTERSECONDS/4*3) { 
				drawRects(canvas,3);
				countUp(canvas);
			} else if (counts<COUNTERSECONDS) { 
				drawRects(canvas,4);
				countUp(canvas);
			} else if (counts<COUNTERSECONDS+5) {
				String fin = getResources().getString(R.string.finished);
				canvas.drawText(fin,getWidth()/2-60,(getHeight()/2)+(30),textPaint);
				counts++;
			} else {
				stopCounter();
			}
		} 
	}

	private void countUp(Canvas canvas) {

		//draw center dot
		canvas.drawCircle(getWidth()/2, getHeight()/2, 5, counterPaint);
		//draw down angle
		float x_center = getWidth()/2;
		float y_center = getHeight()/2;
		RectF rect = new RectF(x_center-COUNTERSIZE/2,y_center-COUNTERSIZE/2,x_center+COUNTERSIZE/2,y_center+COUNTERSIZE/2);
		
		// Elapsed fraction in degrees: at counts 30 of 120, start is 90 and sweep 270, so after
		// the shift the wedge runs clockwise from the right back to the top and shrinks as time
		// passes.
		float startAngle = (counts % COUNTERSECONDS)*1f/COUNTERSECONDS * 360;
		float sweepAngle = 360 - startAngle;
		
		startAngle += -90; //start at top of circle
		
		canvas.drawArc(rect, startAngle, sweepAngle, true, counterPaint);
		counts++;
	}

	private void drawRects(Canvas canvas, int i) {
		canvas.drawRect(firstRect, (i==1?highlightPaint:standardPaint));		
		canvas.drawRect(secondRect, (i==2?highlightPaint:standardPaint));
		canvas.drawRect(thirdRect, (i==3?highlightPaint:standardPaint));
		canvas.drawRect(fourthRect, (i==4?highlightPaint:standardPaint));

	}

	private void drawBackground( Canvas canvas ) {
		upper.draw(canvas);
	
		lower.draw(canvas);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_UP == event.getAction()) {
			if (isRunning()) {
				if (activity.TOUCHTOEND) {
					stopCounter();
				}
			} else {
				if (activity.TOUCHTOSTART) {
					startCounter();
				}
			}
		}
		// Consuming every event keeps the gesture coming to this view, so ACTION_UP arrives.
		return true;
	}



	void stopCounter() {
		if (counter!=null) counter.cancel();
		// Setting counts back to -1 makes isRunning false, and the redraw then shows only the
		// background.
		counts = -1;
		precounts = -1;
		if (wakelock != null && wakelock.isHeld()) {
			Log.d(TAG, "release wakelock");
			wakelock.release();
		}
		postInvalidate();
	}

	boolean isRunning() {
		// The view counts as running whenever counts is 0 or more; stopCounter sets it back to -1.
		return (getCounts() > -1);
	}

	/**
	 * Each call makes a new Timer and wake lock, so it first cancels and releases the earlier ones.
	 */
	void startCounter() {
		stopCounter();
		counts = 0;
		precounts = 0;
		counter = new Timer();
		// The first tick fires at once, then one every 1000 ms.
		counter.schedule(new UpdateTask(this), 0, 1000);
		// A bright screen lock keeps the display on while brushing; stopCounter releases it.
		wakelock = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BrushyViewTag");
		wakelock.acquire();
		Log.d(TAG, "acquired wakelock");
		
	}
	
	public int getCounts() {
		return counts;
	}

	public void killWakeHolder() {
		stopCounter();
		
	}



}
