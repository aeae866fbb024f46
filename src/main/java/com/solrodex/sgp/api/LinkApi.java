/*
 * Sends the user's ids to the link endpoint and reports the outcome to an ApiCallback. Its query
 * holds only the entry fields from addEntryParams, with no warningDevice or marketType. A 201
 * counts as success and passes the caller's own TermUserInfo to onFinished, since the reply is not
 * parsed into an entry. Any other status, or a JSON error reported as 424, goes to onError.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermUserInfo;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.JsonRequestTask;
import com.solrodex.sgp.net.JsonRequestTask.JsonCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkApi extends BaseApi{

	static String tag = LinkApi.class.getSimpleName();
	
	public LinkApi( String url, String baseUrl, String warningDevice ) {
		apiName = url;
		serverUrl = baseUrl;
		this.warningDevice = warningDevice;
	}
	
	public void send(final ApiCallback callback, final TermUserInfo termUserInfo) {
		
		// Bypasses buildParams, so the only key always present is termId, possibly empty.
		String params = toQueryString( addEntryParams( new HashMap<String, String>(), termUserInfo ) );
		// the query carries the auth code, so it is not logged
		Logger.logInfo(tag, "SgpLinkAPI "+apiName );
			
			JsonRequestTask sendingLinkData = new JsonRequestTask( serverUrl );
			
			sendingLinkData.setListener(new JsonCallback() {
				
				@Override
				public void onJsonReceived(JSONObject jsonObject) {
					// Stays 0 if the reply is null or has no "status", so onError receives 0.
					int	httpStatusCode = 0;
					try {
						if ( jsonObject != null )
						{
							Logger.logDebug(tag, "SgpLinkAPI onPostJsonFinished jsonObject = " + jsonObject.toString(4) );
							if ( jsonObject.has("status") ){
								httpStatusCode = (Integer)jsonObject.get("status");
							}
						}
						if ( httpStatusCode == 201 )
						{
							if ( callback != null ) {
								// The object returned is the same one that was sent, unchanged by
								// the reply.
								callback.onFinished(  httpStatusCode, termUserInfo );
							}
						} else {
							if ( callback != null ) {
								callback.onError( httpStatusCode );
							}
						}
					} catch (JSONException e) {
						Logger.logError(tag, e.getMessage() );
						if ( callback != null ) {
							callback.onError( 424 );
						}
					}
				}
			});
			
			sendingLinkData.execute( apiName, params );

	}

}
