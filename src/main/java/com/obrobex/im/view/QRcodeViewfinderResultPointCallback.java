/*
 * A zxing ResultPointCallback that hands each possible result point found during decoding to the
 * viewfinder view given at construction.
 */
package com.obrobex.im.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class QRcodeViewfinderResultPointCallback implements ResultPointCallback {

		/**
		 * Fixed for the callback's lifetime; each reported point is added to this view.
		 */
		private final QRcodeViewfinderView viewfinderView;

		public QRcodeViewfinderResultPointCallback(QRcodeViewfinderView viewfinderView) {
			this.viewfinderView = viewfinderView;
		}

		@Override
		public void foundPossibleResultPoint(ResultPoint point) {
			viewfinderView.addPossibleResultPoint(point);
		}
}
