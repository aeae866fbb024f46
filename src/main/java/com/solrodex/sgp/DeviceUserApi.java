/*
 * Sends device-user get, set and delete requests for one Android ID and reports the outcome
 * through a DeviceUserCallback. Each request method stores the caller's callback and the
 * DeviceUserInfo it sent, builds a form-encoded parameter string with buildQuery, and hands the
 * URL and parameters to a JsonRequestTask wired to the shared responseListener. When the JSON
 * reply arrives, the listener checks the status, compares any returned user with the stored one,
 * and calls onFinish or onError. On a staging build running in an emulator, all three methods skip
 * the network and return the given user at once.
 */
package com.solrodex.sgp;

import com.solrodex.sgp.common.RuntimeEnvChecker;
import com.solrodex.sgp.common.VmManager;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.JsonRequestTask;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUserApi
{
	static final String TAG	= DeviceUserApi.class.getSimpleName();

	/* ---------------------------------------------
	 * 各種インスタンス
	 */
	private SgpApplication					app					= null;
	private VmManager						vmManager			= null;
	private RuntimeEnvChecker				resourceChecker		= null;
	/**
	 * Base URL from RuntimeEnvChecker plus the operation name; each request overwrites it, and it
	 * is read only to start that request and write its log line.
	 */
	private String							requestUrl			= null;
	/**
	 * Callback of the latest request. The listener reads this field when a reply arrives, so a
	 * reply goes to whichever callback was stored last.
	 */
	private DeviceUserCallback				callback			= null;
	/**
	 * User sent with the latest request. The listener compares the reply's ids against it, and
	 * returns it unchanged when an OK reply has no entry.
	 */
	private DeviceUserInfo					pendingUser			= null;

	/* ---------------------------------------------
	 * インターフェース
	 */
	public interface DeviceUserCallback
	{
		void onFinish( DeviceUserInfo tDeviceUserInfo );
		void onError( int tErrorCode );
	}


	/* ---------------------------------------------
	 * コンストラクタ
	 */
	public DeviceUserApi( SgpApplication tApp )
	{
		app = tApp;
		vmManager = app.getVMManager();
		// The checker supplies the base URL that every request method appends its operation name
		// to.
		resourceChecker = new RuntimeEnvChecker( app.getResource(), vmManager );
	}




	/* ---------------------------------------------
	 * クエリを生成
	 */
	public String buildQuery( HashMap< String, String > params )
	{
		// Writes each key as key=value with & between pairs, both sides URL-encoded as UTF-8; a
		// null value writes the bare key. For example {marketType=2, androidId=a b} gives
		// marketType=2&androidId=a+b, though pair order follows HashMap iteration and is not
		// fixed. An empty map gives an empty string.
		StringBuilder bld = new StringBuilder();
		boolean isFirst = true;

		try
		{
			for( String key : params.keySet() )
			{
				// isFirst stops a separator from being written before the first pair.
				if( isFirst )
				{
					isFirst = false;
				}
				else
				{
					bld.append( "&" );
				}

				bld.append( URLEncoder.encode( key, "UTF-8" ) );
				if( params.get( key ) != null )
				{
					bld.append( "=" );
					bld.append( URLEncoder.encode( params.get( key ), "UTF-8" ) );
				}
			}
		}
		catch( UnsupportedEncodingException e )
		{
			// On failure the string built so far is still returned.
			Logger.logError( TAG, "makeQuery UnsupportedEncodingException" );
		}

		return bld.toString();
	}


	/* ---------------------------------------------
	 * コマンドのリスナー
	 */
	JsonRequestTask.JsonCallback responseListener = new JsonRequestTask.JsonCallback()
	{
		@Override
		public void onJsonReceived(JSONObject jsonObject)
		{
			// Starts from the user that was sent, so an OK reply without an entry still finishes
			// with that user.
			DeviceUserInfo deviceUserInfo = pendingUser;
			// Status stays 0 when the reply is null or has no status key; 0 falls to the default
			// branch and is reported as onError(0).
			int status = 0;
			try
			{
				if( jsonObject != null && jsonObject.has( "status" ) == true )
				{
					// The cast needs status to be a JSON integer; any other type throws
					// ClassCastException, which the last catch reports as 900.
					status = (Integer) jsonObject.get( "status" );
				}

				switch( status )
				{
				case HttpURLConnection.HTTP_OK:
					// OK falls through into the CREATED/ACCEPTED case, so after a matching entry,
					// or with no entry at all, onFinish runs with deviceUserInfo.
					if( jsonObject.has( "entry" ) )
					{
						JSONObject userInfo = (JSONObject)jsonObject.get( "entry" );
						if( userInfo != null )
						{
							// The entry must carry a non-empty androidId, otherwise this
							// constructor throws JSONException and the caller gets onError(600).
							deviceUserInfo = new DeviceUserInfo( userInfo, status );
							// AndroidId と AppIdの照合
							if(deviceUserInfo.getAndroidId().equals(pendingUser.getAndroidId())  &&
								deviceUserInfo.getAppId().equals(pendingUser.getAppId()))
							{
								// 正常なので、何もしない
							}
							else
							{
								// Both androidId and appId must match exactly. A mismatch is
								// logged and reported as 999, and onFinish is not called.
								Logger.logError( TAG, "Q:" + pendingUser.getAndroidId() + "," + pendingUser.getAppId() + " A:" + deviceUserInfo.getAndroidId() + "," + deviceUserInfo.getAppId() );
								// エラー扱い
								callback.onError( 999 );
								return;
							}
						}
					}
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_ACCEPTED:
					// CREATED and ACCEPTED finish with the user that was sent, because only OK
					// reads an entry.
					callback.onFinish( deviceUserInfo );
					break;
				default:
					// Every other status, HTTP error codes included, is passed to onError
					// unchanged.
					callback.onError( status );
					break;
				}
			}
			catch( JSONException e )
			{
				// JSON errors map to 600 and any other exception to 900; the null check on
				// callback applies only on these paths.
				Logger.logError( TAG, e.getMessage() );
				if( callback != null )
				{
					callback.onError( 600 );
				}
			}
			catch( Exception e )
			{
				Logger.logError( TAG, e.getMessage() );
				if( callback != null )
				{
					callback.onError( 900 );
				}
			}
		}
	};


	/* ---------------------------------------------
	 * デバイスIDの取得
	 */
	public void getDeviceUser( DeviceUserCallback tCallback, DeviceUserInfo tDeviceUser )
	{
		// Only a staging build on an emulator takes this shortcut. The callback runs synchronously
		// with the input user, and no request is made and no field is written.
		if( app.getResource().isStaging() == true && vmManager.isEmulator() != false )
		{
			tCallback.onFinish( tDeviceUser );
		}
		else
		{
			try
			{
				// Stored before the task starts, so the listener can find it when the reply
				// arrives.
				callback = tCallback;
				JsonRequestTask task = new JsonRequestTask( SgpUtility.getUserAgent( app ) );
				task.setListener( responseListener );

				requestUrl = resourceChecker.getBaseUrl() + "get";

				HashMap< String, String > params = new HashMap< String, String >();
				{
					// Get sends only androidId to identify the user; set adds the remaining ids.
					params.put( "warningDevice", app.getWarningDevice() );
					params.put( "marketType", "2" );
					params.put( "androidId", tDeviceUser.getAndroidId() );
				}
				String postParam = buildQuery( params );

				Logger.logDebug( TAG, "/deviceuser/get mUrl = " + requestUrl + " param " + postParam );
				// Set before execute so the listener has the sent user to match the reply against.
				pendingUser = tDeviceUser;

				// リクエストを生成して発行
				task.execute( requestUrl, postParam );
			}
			catch( Exception e )
			{
				// Any exception here is only printed, and the callback is not called for this
				// request.
				e.printStackTrace();
			}
		}
	}


	/* ---------------------------------------------
	 * デバイスIDの設定
	 */
	public void setDeviceUser( DeviceUserCallback tCallback, DeviceUserInfo tDeviceUser )
	{
		if( app.getResource().isStaging() == true && vmManager.isEmulator() != false )
		{
			tCallback.onFinish( tDeviceUser );
		}
		else
		{
			try
			{
				callback = tCallback;
				JsonRequestTask task = new JsonRequestTask( SgpUtility.getUserAgent( app ) );
				task.setListener( responseListener );

				// Follows the same flow as getDeviceUser with the set endpoint. DeviceUserInfo
				// keeps unset ids as "" rather than null, so each key is still written with = and
				// an empty value, for example googleId=.
				requestUrl = resourceChecker.getBaseUrl() + "set";

				HashMap< String, String > params = new HashMap< String, String >();
				{
					params.put( "warningDevice", app.getWarningDevice() );
					params.put( "marketType", "2" );
					params.put( "androidId", tDeviceUser.getAndroidId() );
					params.put( "termId", tDeviceUser.getTermId() );
					params.put( "authCode", tDeviceUser.getAuthCode() );
					params.put( "googleId", tDeviceUser.getGoogleId() );
					params.put( "facebookId", tDeviceUser.getFacebookId() );
				}
				String postParam = buildQuery( params );

				// authCode を含むためパラメータはログに出さない
				Logger.logDebug( TAG, "/deviceuser/set mUrl = " + requestUrl );
				pendingUser = tDeviceUser;

				// リクエストを生成して発行
				task.execute( requestUrl, postParam );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}


	/* ---------------------------------------------
	 * デバイスIDの削除
	 */
	public void deleteDeviceUser( DeviceUserCallback tCallback, DeviceUserInfo tDeviceUser )
	{
		if( app.getResource().isStaging() == true && vmManager.isEmulator() != false )
		{
			tCallback.onFinish( tDeviceUser );
		}
		else
		{
			try
			{
				callback = tCallback;
				JsonRequestTask task = new JsonRequestTask( SgpUtility.getUserAgent( app ) );
				task.setListener( responseListener );

				// Delete sends the same three parameters as get; only the endpoint name differs.
				requestUrl = resourceChecker.getBaseUrl() + "delete";

				HashMap< String, String > params = new HashMap< String, String >();
				{
					params.put( "warningDevice", app.getWarningDevice() );
					params.put( "marketType", "2" );
					params.put( "androidId", tDeviceUser.getAndroidId() );
				}
				String postParam = buildQuery( params );

				Logger.logDebug( TAG, "/deviceuser/delete mUrl = " + requestUrl + " param " + postParam );
				pendingUser = tDeviceUser;

				// リクエストを生成して発行
				task.execute( requestUrl, postParam );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
}
