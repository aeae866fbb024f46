/*
 * Fetches the user's play data and reports it to an ApiCallback. The query is built by buildParams
 * and sent with apiName through a JsonRequestTask on serverUrl. The listener takes the integer
 * "status" from the reply. Only a 200 with an "entry" object calls onFinished, with a TermUserInfo
 * parsed from that entry. Every other status goes to onError.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermUserInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.JsonRequestTask;
import com.solrodex.sgp.net.JsonRequestTask.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlayApi extends BaseApi {
	static String tag = GetPlayApi.class.getSimpleName();
	public GetPlayApi( String url, String baseUrl, String warningDevice ) {
		apiName = url;
		serverUrl = baseUrl;
		this.warningDevice = warningDevice;
	}
	
	/**
	 * termUserInfo is not final here because the listener never uses it.
	 */
	public void send( final ApiCallback callback, TermUserInfo termUserInfo)  {
		
		String params = buildParams( termUserInfo );
		// the query carries the auth code, so it is not logged
		Logger.logInfo(tag, "startGetPlay "+apiName );
		JsonRequestTask getPlayAPI = new JsonRequestTask( serverUrl );
		getPlayAPI.setListener(new JsonCallback() {
			
			@Override
			public void onJsonReceived(JSONObject jsonObject) {
				// 0 when the reply is null or lacks "status", which sends it to onError(0).
				int httpStatusCode = 0;
				try {
					if ( jsonObject != null )
					{
						Logger.logDebug(tag, "startGetPlay onPostJsonFinished jsonObject = " + jsonObject.toString(4) );
						if ( jsonObject.has("status") ){
							httpStatusCode = (Integer)jsonObject.get("status");
						}
					}
					if ( httpStatusCode == 200 )
					{
						if ( jsonObject.has("entry") ) {
							JSONObject entry = (JSONObject)jsonObject.get("entry");
							TermUserInfo termInfo = new TermUserInfo( entry );
							if ( callback != null ) {
								callback.onFinished( httpStatusCode, termInfo );
							}
						}
					} else if ( callback != null ) {
						callback.onError( httpStatusCode );
					}
				} catch (JSONException e) {
					// A JSONException during parsing or log formatting is passed on as 424.
					Logger.logError(tag, e.getMessage() );
					if ( callback != null ) {
						callback.onError( 424 );
					}
				}
			}
		});
		getPlayAPI.execute( apiName, params );
	}
	
	
}
