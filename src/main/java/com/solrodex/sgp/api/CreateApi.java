/*
 * Sends a create request built from the user's info and reports the outcome to an ApiCallback.
 * send builds the query through BaseApi.buildParams and hands it, with apiName, to a
 * JsonRequestTask aimed at serverUrl. The listener reads an integer "status" from the returned
 * JSON. A 201 carrying an "entry" object produces a new TermUserInfo parsed from that entry; any
 * other status goes to onError.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermUserInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.JsonRequestTask;
import com.solrodex.sgp.net.JsonRequestTask.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateApi extends BaseApi{
	static String tag = CreateApi.class.getSimpleName();
	public CreateApi( String url, String baseUrl, String warningDevice ) {
		apiName = url;
		serverUrl = baseUrl;
		this.warningDevice = warningDevice;
	}
	
	public void send(final ApiCallback callback, final TermUserInfo termUserInfo) {
		
		final String json = buildParams( termUserInfo );
		// the query carries the auth code, so it is not logged
		Logger.logInfo(tag, "SgpCreateAPI " + apiName );
		
		JsonRequestTask createAPI = new JsonRequestTask( serverUrl );
		createAPI.setListener(new JsonCallback() {
			
			@Override
			public void onJsonReceived(JSONObject jsonObject) {
				// Stays 0 when the response is null or has no "status", so those cases end in
				// onError(0).
				int httpStatusCode = 0;
				try {
					if ( jsonObject != null )
					{
						Logger.logDebug(tag, "startPlay onPostJsonFinished jsonObject = " + jsonObject.toString(4) );
						if ( jsonObject.has("status") ){
							httpStatusCode = (Integer)jsonObject.get("status");
						}
					}
					if ( httpStatusCode == 201 )
					{
						// The callback receives the server's entry, not the termUserInfo that was
						// sent.
						if ( jsonObject.has("entry") ) {
							
							JSONObject entry = (JSONObject)jsonObject.get("entry");
							TermUserInfo userInfo = new TermUserInfo( entry );
							
							Logger.logDebug(tag, "CREATE_SUCCESS");
							if ( callback != null ) {
								callback.onFinished( httpStatusCode, userInfo );
							}
						}
					} else if ( callback != null ) {
						callback.onError( httpStatusCode );
					}
				} catch (JSONException e) {
					Logger.logError(tag, e.getMessage() );
					if ( callback != null ) {
						callback.onError( 424 );
					}
				}
			}
			
		});
		createAPI.execute( apiName, json );
	}
	
}
