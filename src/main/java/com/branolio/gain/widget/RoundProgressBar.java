/*
 * Draws a ring with a progress arc or filled wedge and a percentage label, and can animate the
 * value up or down. Layout attributes set the colors, sizes, max, text visibility and stroke or
 * fill style. setProgress clamps the value and schedules a redraw. startPaint posts
 * ProgressRunnable, which steps progress by one and sends MSG_PROGRESS to ProgressHandler, which
 * calls setProgress; the runnable then reposts itself until progress reaches 0 or max. setTrend
 * picks the direction and needs to be called before startPaint.
 */
package com.branolio.gain.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.branolio.gain.R;

import java.lang.ref.WeakReference;

/**
 * 圆形进度条
 */
public class RoundProgressBar extends View {

	public static final int FILL = 1;

	public static final int STROKE = 0;

	public static final int ASCENT = 0; 	// 递增
	public static final int DESCENT = 1; 	// 递减
	
	public static final int MSG_PROGRESS = 1;

	public static final String TAG = RoundProgressBar.class.getSimpleName();

	private Paint textPaint = new Paint();

	private Paint roundPaint = new Paint();

	private Paint progressPaint = new Paint();

	private RectF oval = new RectF();

	private int roundColor;

	private int progressColor;

	private int textColor;

	private float textSize;

	private float roundWidth;

	private int max;

	private int progress;

	private boolean textIsDisplayable;

	/**
	 * Either STROKE (0, the default) or FILL (1).
	 */
	private int paintStyle;
	
	/**
	 * ASCENT (0) counts up and DESCENT (1) counts down; it is set with setTrend.
	 */
	private int mTrend;

	private ProgressHandler mProgressHandler;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);

		roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, 0xFFFF0000);
		progressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_progressColor,	0xFF00FF00);
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, 0xFF00FF00);
		textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		paintStyle = mTypedArray.getInt(R.styleable.RoundProgressBar_paintStyle, 0);
		mTypedArray.recycle();
		
		mTrend = 0;
		// A Handler built without a Looper binds to the thread running this constructor.
		mProgressHandler = new ProgressHandler(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTrend != 0 || progress >= 0) {

			// getWidth()/2 uses integer division, and the same value serves as the y centre, so
			// the ring fits a square view.
			float centre = getWidth() / 2; 					// 获取圆心的x坐标
			// Half the stroke is subtracted so the ring's outer edge meets the view edge: width
			// 100 and roundWidth 10 give centre 50 and radius 45.
			float radius = (int) (centre - roundWidth / 2);	// 圆环的半径
			roundPaint.setColor(roundColor); 				// 设置圆环的颜色
			roundPaint.setStyle(Paint.Style.STROKE); 		// 设置空心
			roundPaint.setStrokeWidth(roundWidth); 			// 设置圆环的宽度
			roundPaint.setAntiAlias(true); 					// 消除锯齿
			canvas.drawCircle(centre, centre, radius, roundPaint); // 画出圆环

			/**
			 * 画圆弧 ，画圆环的进度
			 */

			// 设置进度是实心还是空心
			if (paintStyle == FILL) {
				// In fill mode the radius drops by a full stroke plus 3.5 px so the wedge sits
				// inside the ring.
				radius = centre - roundWidth - 3.5f;
			}

			progressPaint.setAntiAlias(true); 				// 消除锯齿
			progressPaint.setStrokeWidth(roundWidth); 		// 设置扇形弧线的宽度
			progressPaint.setColor(progressColor); 			// 设置扇形的颜色
			oval.set(centre - radius, centre - radius, centre + radius, centre + radius); 	// 用于定义的圆弧的形状和大小的界限

			switch (paintStyle) {
				case STROKE: 								// 设置空心
					progressPaint.setStyle(Paint.Style.STROKE);
					// The sweep is scaled to 100, not to max: progress 25 gives 90 degrees.
					canvas.drawArc(oval, 0, 360 * progress / 100, false, progressPaint);
					break;
				case FILL:
					progressPaint.setStyle(Paint.Style.FILL_AND_STROKE); 	// 设置实心
					if (progress != 0) {
						canvas.drawArc(oval, 0, 360 * progress / 100, true, progressPaint); // 根据进度画圆弧
					}
					break;
			}

			/**
			 * 画出进度百分比
			 */

			textPaint.setStrokeWidth(0);
			textPaint.setColor(textColor);
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD); 	// 设置字体
			float textWidth = textPaint.measureText(progress + "%"); 

			if (textIsDisplayable) {
				// x centres the measured text, and adding textSize/2 to centre lowers the baseline
				// so the digits sit near the middle.
				canvas.drawText(progress + "%", centre - textWidth / 2, textSize / 2 + centre, textPaint); // 画出进度百分比
				Log.v(TAG, "Progress: " + progress);
			}
		}
	}

	public synchronized int getMax() {
		return max;
	}

	/*
	 * 同步关键字 synchronized 是当有若干个线程同时运行，当执行到关键部分的时候只允许一个线程运行，其他线程要等待这个线程运行完毕后才能运行
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		// Negative values throw, and values above max are clamped: with max 100, an input of 150
		// becomes 100.
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			// postInvalidate can be called from any thread; onDraw then runs on the UI thread.
			postInvalidate();
		}
	}

	public int getCricleColor() {
		return roundColor;
	}

	public void setCricleColor(int cricleColor) {
		this.roundColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return progressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.progressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	/**
	 * 开始绘制
	 */
	public void startPaint() {
		ProgressRunnable action = new ProgressRunnable();
		post(action);
	}
	
	/**
	 * 设置进度变化趋势
	 * @param trend
	 */
	public void setTrend(int trend) {
		mTrend = trend;
	}
	
    /**
     * 绘制进度 Runnable
     */
	private class ProgressRunnable implements Runnable {

		@Override
		public void run() {
			// Progress at 0 steps up whenever max is positive, even in DESCENT, so a descent
			// started at 0 goes to 1 and then back to 0; with max 0 the value does not change.
			if (progress == 0 || mTrend == 0) {		// progress 为 0 或趋势为递增时递增
				if (max > 0) {
					progress++;
				}
			} else if (progress == max || mTrend == 1) {
				progress--;
			}
			
	        // Outside 0..max nothing is sent or reposted, so the animation stops.
	        if (progress >= 0 && progress <= max) {	// 防止越界时，不断刷新
				mProgressHandler.sendEmptyMessage(MSG_PROGRESS);
				try {
					// This runs on the thread that handles the view's posts and pauses it 1 ms per
					// step.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 递增、递减没结束时，逐帧绘制
				if (progress != max && progress != 0) {
					post(this); // 将绘制任务加入队列，重绘
				}
			}
		}
	}
	
	/**
	 * 刷新类
	 */
	private static class ProgressHandler extends Handler {

		private RoundProgressBar theRoundBar;

		public ProgressHandler(RoundProgressBar roundBar) {
			WeakReference<RoundProgressBar> refRoundBar = new WeakReference<RoundProgressBar>(roundBar);
			// The field keeps the bar returned by get(), not the reference itself.
			theRoundBar = refRoundBar.get();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// Passes the bar's own value back through setProgress so it is clamped and a
				// redraw is requested.
				theRoundBar.setProgress(theRoundBar.progress);
				break;
			}
		}
	}
}
