/*
 * Plays one raw-resource movie full screen and leaves on the first of three triggers: the movie
 * completes, the frame is touched, or no movie is configured. The movie name comes from the
 * play_file extra, or else from the OPENING_MOVIE resource string. Every exit goes through
 * callBackActivity, which stops playback and posts FinishHandler one second later. FinishHandler
 * then sets a result, returns to the caller, or starts SgpTopActivity, depending on the FORTOP and
 * request_code extras read in onCreate. The screen is kept on between onResume and onPause.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;

/**
 * 動画再生Activityクラス
 */
public class SgpMovieActivity extends Activity {
	/**
	 * ログ出力用TAG
	 */
	final static String TAG = SgpMovieActivity.class.getSimpleName();

	/**
	 * {@link Intent#putExtra(String, java.io.Serializable)}のKEY。ファイルパスが格納される
	 */
	public static final String INTENT_KEY_PLAY_FILE = "play_file";
	/**
	 * {@link Intent#putExtra(String, java.io.Serializable)}のKEY。呼び出し元の{@code requestCode}が格納されます。
	 *
	 * @see SgpMovieActivity#REQUEST_CODE_VALUE_CALL_MENU_LIST
	 */
	public static final String INTENT_KEY_REQUEST_CODE = "request_code";
	/**
	 * {@link Activity#startActivityForResult(Intent, int)}のrequestCode
	 */
	public static final int REQUEST_CODE_VALUE_CALL_MENU_LIST = 1;


	/**
	 * Set from the FORTOP extra. When true, FinishHandler only sets a result and does not start
	 * any screen.
	 */
	private boolean forTop = false;

	/**
	 * INTENT_KEY_REQUEST_CODE の値。REQUEST_CODE_VALUE_CALL_MENU_LIST の場合、終了時は呼び出し元へ戻る。
	 */
	private int requestCode = 0;

	/**
	 * Lets only the first touch or the movie's end finish the movie.
	 */
	private boolean isEventStarted = false;

	private VideoView mVideoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (null != intent) {
			forTop = intent.getBooleanExtra("FORTOP", false);
			requestCode = intent.getIntExtra(INTENT_KEY_REQUEST_CODE, 0);
		}


		// requestWindowFeature must run before setContentView, or Android throws, so the window is
		// configured before the layout is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sgp_movie_layout_land);

		RelativeLayout framerl = (RelativeLayout) findViewById(R.id.SgpMovieFrame);
		mVideoView = (VideoView) findViewById(R.id.SgpVideoView);
		mVideoView.setPadding(0, 0, 0, 0);
		mVideoView.invalidate();


		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != null) {
					try {
						mp.start();
					} catch (Exception ex) {

					}
				}

			}
		});

		mVideoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				Logger.logDebug(TAG, "onCompletion");
				// Completion and touch share this flag, so only the first of them calls
				// callBackActivity.
				if (!isEventStarted) {
					isEventStarted = true;
					callBackActivity();
				}
			}
		});

		mVideoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				Logger.logDebug(TAG, "onError");
				// Returning false leaves the error to VideoView's own default handling.
				return false;
			}
		});


		framerl.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Logger.logDebug(TAG, "onTouch isEventStarted = " + isEventStarted);
				if (!isEventStarted) {
					isEventStarted = true;
					callBackActivity();
				}
				// Returning false lets the frame's own touch handling still run after this
				// listener.
				return false;
			}
		});

		SgpResource res = new SgpResource(this);
		// 指定されたファイルがあればそれを、無ければオープニング動画を再生
		String openingMoviePath = (null == intent) ? null : intent.getStringExtra(INTENT_KEY_PLAY_FILE);
		if (TextUtils.isEmpty(openingMoviePath)) {
			openingMoviePath = res.getResourceString("OPENING_MOVIE");
		}
		if (!TextUtils.isEmpty(openingMoviePath)) {
			String movie = "android.resource://" + getPackageName() + "/" + res.getResourceId(openingMoviePath, "raw");

			// 再生したいファイルのパスをセット
			mVideoView.setVideoPath(movie);

			Logger.logDebug(TAG, "setVideoPath movie = " + movie);
		} else {
			// 表示するビデオ無しのためファイナライズ処理
			callBackActivity();
		}

	}

	@Override
	public final void onPause() {
		releaseWake();
		if (mVideoView != null) {
			try {
				mVideoView.pause();
				// After onPause has paused and rewound the view, isPlaying is false in onResume,
				// so start replays the movie from the beginning.
				mVideoView.seekTo(0);
			} catch (Exception ex) {

			}
		}
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		lockWake();

		if (mVideoView != null) {
			try {
				// A paused view reports false here, so the start branch is the one taken after
				// returning from onPause.
				if (mVideoView.isPlaying()) {
					mVideoView.resume();
				} else {
					mVideoView.start();
				}
			} catch (Exception ex) {

			}
		}
	}

	private void stopMovie() {
		releaseWake();
		if (mVideoView != null) {
			try {
				if (mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
				}
			} catch (Exception e) {

			}
			// Clearing the field makes onPause, onResume and later stopMovie calls skip the view
			// once playback has been stopped.
			mVideoView = null;
		}

	}

	@Override
	public void onDestroy() {
		stopMovie();
		super.onDestroy();
	}

	/**
	 * 動画を停止し、一定時間後に結果を返すかSgpTopActivityを呼び出して自身を終了するメソッド
	 */
	private void callBackActivity() {
		stopMovie();

		final int ANIM_DURATION = 1000;
		Handler handler = new Handler();
		// FinishHandler runs one second later on this thread's looper, after playback has already
		// been stopped.
		handler.postDelayed(new FinishHandler(), ANIM_DURATION);
	}


	private void lockWake() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	private void releaseWake() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private class FinishHandler implements Runnable {
		@Override
		public void run() {
			if (forTop) {
				// The FORTOP caller receives REQUEST_CODE_TOP as the result code.
				setResult(SgpTopActivity.REQUEST_CODE_TOP);
				Logger.logDebug(TAG, "setResult(SgpTopActivity.REQUEST_CODE_TOP)");
			} else if (requestCode == REQUEST_CODE_VALUE_CALL_MENU_LIST) {
				// ゲーム画面から呼ばれた場合は呼び出し元へ戻る
				Logger.logDebug(TAG, "back to caller");
			} else {
				// Any other launch starts SgpTopActivity, including one from the splash screen
				// with neither extra. CLEAR_TOP removes the activities above an existing instance
				// in the task.
				Intent intent = new Intent(SgpMovieActivity.this, SgpTopActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			// 動画プレイヤー関連のビューを開放
			ViewUtil.releaseView(findViewById(R.id.SgpMovieFrame));
			// Finishing happens in all three branches, after the frame's views are released.
			finish();
		}
	}


}
