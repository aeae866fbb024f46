/*
 * Looks up a Facebook-only user and reports the result to an ApiCallback. It builds the query
 * through buildParams and sends it with apiName through a JsonRequestTask on serverUrl. A 200 with
 * an "entry" object gives onFinished a TermUserInfo parsed from that entry. A 404 also goes to
 * onFinished, so callers must check httpCode to tell a found user from an unknown one. Other
 * statuses go to onError.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermUserInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.JsonRequestTask;
import com.solrodex.sgp.net.JsonRequestTask.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOnlyFbApi extends BaseApi {
	
	static String tag = GetOnlyFbApi.class.getSimpleName();
	
	public GetOnlyFbApi( String url, String baseUrl, String warningDevice ) {
		apiName = url;
		serverUrl = baseUrl;
		this.warningDevice = warningDevice;
	}
	
	/**
	 * termUserInfo is final because the listener hands it back on a 404.
	 */
	public void send(final ApiCallback callback, final TermUserInfo termUserInfo) {
		String params = buildParams( termUserInfo );
		// the query carries the auth code, so it is not logged
		Logger.logInfo(tag, "SgpGetOnlyFBAPI " + apiName );
		JsonRequestTask getOnlyFBAPI = new JsonRequestTask( serverUrl);
		getOnlyFBAPI.setListener(new JsonCallback() {
			
			@Override
			public void onJsonReceived(JSONObject jsonObject) {
				// Defaults to 0 when there is no response or no "status", and 0 matches neither
				// 200 nor 404, so it reaches onError.
				int httpStatusCode = 0;
				try {
					if ( jsonObject != null )
					{
						Logger.logDebug(tag, "SgpGetOnlyFBAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4) );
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
					} else if ( httpStatusCode == 404 && callback != null ) {
						// not found: report back with the info that was sent
						callback.onFinished( httpStatusCode, termUserInfo );
					} else if ( callback != null ) {
						callback.onError( httpStatusCode );
					}
				} catch (JSONException e) {
					// JSON read errors surface as status 424 rather than as an exception.
					Logger.logError(tag, e.getMessage() );
					if ( callback != null ) {
						callback.onError( 424 );
					}
				}
			}
		});
		getOnlyFBAPI.execute( apiName, params );
	}

}
