/*
 * Scans QR codes one preview frame at a time. requestPreviewFrame registers a one-shot callback,
 * onPreviewFrame posts the frame to a decode HandlerThread, and decode sends success or failure to
 * the main-thread handler. On success the handler passes the text on and finishes; on failure it
 * asks for the next frame. The camera opens only after the surface exists, either from onResume or
 * from surfaceCreated. onPause releases the camera and quits the thread, so each resume builds a
 * new thread and camera. At most one frame is requested at a time, because the next request comes
 * only after a failed decode.
 */
package com.obrobex.im.activity.message.qrcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obrobex.im.R;
import com.obrobex.im.bll.LZIMQRCodeBll;
import com.obrobex.im.util.L;
import com.obrobex.im.view.QRcodeViewfinderResultPointCallback;
import com.obrobex.im.view.QRcodeViewfinderView;

import java.util.EnumMap;
import java.util.Map;

/**
 * 功能：二维码扫描。相机的预览帧逐帧交给解码线程，解出文本后交给LZIMQRCodeBll处理，解不出则取下一帧继续扫描
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";

	private Camera camera;
	/**
	 * True while the preview surface exists; it decides whether onResume opens the camera at once
	 * or waits for surfaceCreated.
	 */
	private boolean hasSurface;
	private QRcodeViewfinderView viewfinderView;
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
			DecodeHintType.class);
	/**
	 * A single reader is reused for every frame. Only the decode thread uses it, and it is reset
	 * after each attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private SoundPool soundPool;
	private int beepSoundId;

	// 解码线程的结果回到主线程
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A failed decode only asks for another frame, so scanning goes on until a code is
			// read or the activity pauses.
			if (msg.what == R.id.decode_succeeded) {
				handleDecode((String) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				requestPreviewFrame();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_scan);
		viewfinderView = (QRcodeViewfinderView) findViewById(R.id.viewfinder_view);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				new QRcodeViewfinderResultPointCallback(viewfinderView));
		findViewById(R.id.qrcode_backbt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// One stream is enough for the single beep. The sound is loaded once here and released in
		// onDestroy.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		beepSoundId = soundPool.load(this, R.raw.qrcode_beep, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new decode thread is created on each resume because onPause quits the previous one.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// 预览界面建立后再打开相机
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Removes decode results still waiting in the queue, so they are not handled after the
		// pause.
		handler.removeCallbacksAndMessages(null);
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame is delivered to a
			// released camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		decodeThread.quit();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// Any exception while opening or starting the camera is only logged, and in that case
			// no frame is requested.
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			requestPreviewFrame();
		} catch (Exception e) {
			L.d(TAG, "打开相机失败: " + e.getMessage());
		}
	}

	/** 取一帧预览交给解码线程 */
	private void requestPreviewFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The preview width and height travel in arg1 and arg2, and the frame bytes in obj.
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/** 在解码线程中解取景框内（预览中央、边长为短边5/8的正方形）的二维码 */
	private void decode(byte[] data, int width, int height) {
		// Example: a 1280x720 preview gives frameSize 720*5/8 = 450, cropped starting at left
		// (1280-450)/2 = 415 and top (720-450)/2 = 135.
		int frameSize = Math.min(width, height) * 5 / 8;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
				(width - frameSize) / 2, (height - frameSize) / 2, frameSize, frameSize, false);
		Message message;
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints)
					.getText();
			message = handler.obtainMessage(R.id.decode_succeeded, text);
		} catch (ReaderException e) {
			message = handler.obtainMessage(R.id.decode_failed);
		} finally {
			// Runs after every attempt, successful or not, and clears the reader's state before
			// the next frame.
			reader.reset();
		}
		// Exactly one message goes back to the main thread for each frame.
		message.sendToTarget();
	}

	private void handleDecode(String resultText) {
		L.d(TAG, "二维码内容: " + resultText);
		// Plays the beep at full volume on both channels, without looping, at normal rate.
		soundPool.play(beepSoundId, 1, 1, 0, 0, 1);
		// The second argument tells the handler whether the text is an http or https URL.
		LZIMQRCodeBll.getInstance().processQRCodeResult(this,
				URLUtil.isNetworkUrl(resultText), resultText);
		// Finishes after the first result, so each launch reads at most one code.
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag stops a repeated surfaceCreated, with no surfaceDestroyed in between, from
		// opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only clears the flag; the camera itself is released in onPause.
		hasSurface = false;
	}
}
