package com.obrobex.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.obrobex.im.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 二维码扫描取景框：遮住取景框以外的部分，并在框内画出解码时找到的可能结果点
 */
public final class QRcodeViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int maskColor;
	private final int frameColor;
	private final int resultPointColor;
	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	private List<ResultPoint> lastPossibleResultPoints = new ArrayList<ResultPoint>();

	public QRcodeViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		frameColor = getResources().getColor(R.color.viewfinder_frame);
		resultPointColor = getResources().getColor(R.color.possible_result_points);
	}

	/**
	 * 取景框：视图中央的正方形，边长为短边的5/8
	 */
	private Rect getFrame() {
		int size = Math.min(getWidth(), getHeight()) * 5 / 8;
		int left = (getWidth() - size) / 2;
		int top = (getHeight() - size) / 2;
		return new Rect(left, top, left + size, top + size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = getFrame();
		int width = getWidth();
		int height = getHeight();
		paint.setColor(maskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(frameColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawRect(frame, paint);
		paint.setStyle(Paint.Style.FILL);

		// 本次找到的点画大，上一次的点画小且半透明，随后本次的点成为上一次的点
		List<ResultPoint> currentPossible;
		List<ResultPoint> currentLast;
		synchronized (this) {
			currentPossible = possibleResultPoints;
			currentLast = lastPossibleResultPoints;
			lastPossibleResultPoints = currentPossible;
			possibleResultPoints = new ArrayList<ResultPoint>();
		}
		paint.setColor(resultPointColor);
		for (ResultPoint point : currentPossible) {
			canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
		}
		paint.setAlpha(0x50);
		for (ResultPoint point : currentLast) {
			canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
		}
	}

	/**
	 * 解码线程找到可能的结果点（取景框内的坐标）时调用，随后重画
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (this) {
			possibleResultPoints.add(point);
		}
		postInvalidate();
	}
}
