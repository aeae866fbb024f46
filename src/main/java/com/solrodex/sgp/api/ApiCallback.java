/*
 * Receives an API request's outcome: a status code, with user info on success.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermUserInfo;

public interface ApiCallback {
	public void onFinished( int httpCode, TermUserInfo termUserInfo );
	public void onError( int httpCode );
}
