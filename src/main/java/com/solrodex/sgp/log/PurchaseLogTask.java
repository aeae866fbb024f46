/*
 * Sends one purchase log request in the background. The first argument is appended as the query
 * string to a fixed URL, and only the HTTP status code of the response is read. That status, or -1
 * when nothing was sent or the request failed, is passed to logResult on the UI thread.
 */
package com.solrodex.sgp.log;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

import com.solrodex.sgp.net.HttpConnections;

public class PurchaseLogTask extends AsyncTask<String, Void, Integer>{
	/**タグ*/
	static final String TAG = PurchaseLogTask.class.getSimpleName();
	/**ログのURL*/
	final String logUrl = "https://log.vendor.example/app/purchase_action.php";

	@Override
	protected Integer doInBackground(String... params) {
		return sendLog(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		logResult(result);
	}

	/** ログ送信 */
	protected Integer sendLog(String... params) {
		HttpURLConnection connection = null;
		int status = -1;

		// The do/while(false) lets each break jump to the single return, leaving status at -1 for
		// missing params or no connection.
		do {
			if (params == null || params.length == 0) {
				break;
			}

			// Only params[0] is used, for example "app=a1&phase=p" gives
			// ".../purchase_action.php?app=a1&phase=p".
			String logUrl = PurchaseLogTask.this.logUrl + "?" + params[0];
			Logger.logWarning(TAG, "LOG_API = " + logUrl);

			connection = HttpConnections.openConnection(logUrl);

			if (connection == null) {
				Logger.logError(TAG, "connection null");
				break;
			}

			try {
				// HTTPステータスコードのみ取得する
				status = connection.getResponseCode();
				Logger.logWarning(TAG, "LOG_STATUS connection status = " + status);
			} catch (Exception e) {
				// Any failure here leaves status at -1; the finally block still closes the
				// connection.
				Logger.logError(TAG, "Exception");
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

		} while(false);

		return Integer.valueOf(status);
	}

	/** ログ送信結果 */
	protected void logResult(Integer status) {
		Logger.logDebug(TAG, "onPostExecute status = " + status);
	}
}
