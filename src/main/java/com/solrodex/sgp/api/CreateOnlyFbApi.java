/*
 * Requests creation of a Facebook-only user and passes the result to an ApiCallback, with the same
 * flow as CreateApi. The query comes from buildParams, so it carries warningDevice, marketType and
 * whichever user fields are non-empty. Only a 201 with an "entry" object counts as success, and
 * that entry is parsed into a fresh TermUserInfo for onFinished.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermUserInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.JsonRequestTask;
import com.solrodex.sgp.net.JsonRequestTask.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOnlyFbApi extends BaseApi{
	
	static String tag = CreateOnlyFbApi.class.getSimpleName();
	
	public CreateOnlyFbApi( String url, String baseUrl, String warningDevice ) {
		apiName = url;
		serverUrl = baseUrl;
		this.warningDevice = warningDevice;
	}
	
	public void send(final ApiCallback callback, final TermUserInfo termUserInfo) {
		
		String params =  buildParams( termUserInfo );
		// the query carries the auth code, so it is not logged
		Logger.logInfo( tag, "SgpCreateOnlyFBAPI " + apiName );
		
		JsonRequestTask createAPI = new JsonRequestTask( serverUrl);
		createAPI.setListener(new JsonCallback() {
			
			@Override
			public void onJsonReceived(JSONObject jsonObject) {
				// Remains 0 for a null response or a missing "status", which then falls through to
				// onError(0).
				int	httpStatusCode = 0;
				try {
					if ( jsonObject != null )
					{
						Logger.logDebug(tag, "SgpCreateOnlyFBAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4) );
						if ( jsonObject.has("status") ){
							httpStatusCode = (Integer)jsonObject.get("status");
						}
					}
					if ( httpStatusCode == 201 )
					{
						if ( jsonObject.has("entry") ) {
							
							JSONObject entry = (JSONObject)jsonObject.get("entry");
							TermUserInfo userInfo = new TermUserInfo( entry );
							if ( callback != null ) {
								callback.onFinished( httpStatusCode, userInfo );
							}
						}
					} else if ( callback != null ) {
						callback.onError( httpStatusCode );
					}
				} catch (JSONException e) {
					// Any JSONException, including one from formatting the debug log, becomes
					// status 424 for the caller.
					Logger.logError(tag, e.getMessage() );
					if ( callback != null ) {
						callback.onError( 424 );
					}
				}
			}
		});
		createAPI.execute( apiName, params );
	}
	
}
