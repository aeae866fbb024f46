/*
 * Builds the URL-encoded query strings sent by the request classes that extend it. Each subclass
 * constructor fills apiName, serverUrl and warningDevice. buildParams seeds a map with
 * warningDevice and a fixed marketType, addEntryParams adds the user's fields, and toQueryString
 * joins them. LinkApi skips buildParams and calls the last two directly.
 */
package com.solrodex.sgp.api;

import android.text.TextUtils;

import com.solrodex.sgp.TermUserInfo;
import com.solrodex.sgp.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public abstract class BaseApi {
	final static String logTag = BaseApi.class.getSimpleName();
	protected String apiName;
	protected String serverUrl;
	protected String warningDevice;
	
	protected String buildParams( TermUserInfo termUserInfo ) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("warningDevice", warningDevice);
		params.put("marketType", "2");
		params = addEntryParams( params, termUserInfo );
		return toQueryString( params );
	}
	
	protected HashMap<String, String> addEntryParams(HashMap<String, String> queryParams, TermUserInfo termUserInfo) {
		// termId is always present, as an empty value when null or empty. The other three fields
		// are left out of the map entirely in that case.
		if ( ! TextUtils.isEmpty( termUserInfo.getTermId() )  ) {
			queryParams.put("termId",termUserInfo.getTermId() );
		} else {
			queryParams.put("termId", "" );
		}
		if ( ! TextUtils.isEmpty( termUserInfo.getAuthCode() ) ) {
			queryParams.put("authCode", termUserInfo.getAuthCode() );
		}
		
		if ( ! TextUtils.isEmpty( termUserInfo.getGoogleId() ) )
		{
			queryParams.put("googleId", termUserInfo.getGoogleId() );
		}
		if ( ! TextUtils.isEmpty( termUserInfo.getFacebookId() ) )
		{
			queryParams.put("facebookId", termUserInfo.getFacebookId() );
		}
		return queryParams;
	}
	
	/**
	 * Pairs come out in HashMap order, which is unspecified, so their order can change between
	 * calls. For example, {termId="", marketType="2"} may give "marketType=2&termId=". A null
	 * value, such as an unset warningDevice, yields the bare key with no '='.
	 */
	public String toQueryString(  HashMap<String, String> params ) {
		StringBuilder sb = new StringBuilder();
		
		boolean f = true;
		
		try {
			for ( String key : params.keySet() ) {
				if ( f ) {
					f = false;
				} else {
					sb.append( "&" );
				}
	            sb.append(URLEncoder.encode(key, "UTF-8"));
	            if ( params.get( key ) != null ) {
		            sb.append("=");
		            sb.append(URLEncoder.encode( params.get( key ), "UTF-8"));
	            }
	        }
		} catch (UnsupportedEncodingException e) {
			Logger.logError(logTag, "makeQuery UnsupportedEncodingException");
		}

	    return sb.toString();

	}
}
