/*
 * Holds one device user's identifiers (Android ID, app ID, terminal ID, auth code, Google and
 * Facebook ids) plus a status code. The three constructors build it from separate strings, from a
 * TermUserInfo, or from a server JSON entry. Each one first resets all fields, then requires a
 * non-empty androidId and copies the other values only when they are present, so unset string
 * fields read as "" and never as null. DeviceUserApi sends these values as request parameters and
 * builds one from each reply entry to compare ids.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUserInfo
{
	static final String TAG	= DeviceUserInfo.class.getSimpleName();

	/* ---------------------------------------------
	 * メンバ変数
	 */
	private String			androidId	= "";
	private String			appId		= "";
	private String			termId		= "";
	private String			authCode	= "";
	private String			googleId	= "";
	private String			facebookId	= "";
	private int				status		= 0;


	/* ---------------------------------------------
	 * コンストラクタ
	 */
	public DeviceUserInfo( String tAndroidId, String tAppId, TermUserInfo termUserInfo, int tStatus ) throws Exception
	{
		// reset gives every field its empty default before any argument is checked.
		reset();

		// A null or empty androidId throws before anything else is stored, so every constructed
		// object has one.
		if( TextUtils.isEmpty( tAndroidId ) == true )
		{
			throw new Exception( "androidId is empty" );
		}
		androidId = tAndroidId;

		if( TextUtils.isEmpty( tAppId ) == false )
		{
			appId = tAppId;
		}

		// termUserInfo must not be null. Its null or empty ids are skipped and stay "".
		if( TextUtils.isEmpty( termUserInfo.getTermId() ) == false )
		{
			termId = termUserInfo.getTermId();
		}

		if( TextUtils.isEmpty( termUserInfo.getAuthCode() ) == false )
		{
			authCode = termUserInfo.getAuthCode();
		}

		if( TextUtils.isEmpty( termUserInfo.getGoogleId() ) == false )
		{
			googleId = termUserInfo.getGoogleId();
		}

		if( TextUtils.isEmpty( termUserInfo.getFacebookId() ) == false )
		{
			facebookId = termUserInfo.getFacebookId();
		}

		status = tStatus;
	}

	/**
	 * Follows the same rules as the TermUserInfo constructor, with each id passed separately; a
	 * null or empty string leaves that field "".
	 */
	public DeviceUserInfo( String tAndroidId, String tAppId, String tTermId, String tAuthCode, String tGoogleId, String tFacebookId, int tStatus ) throws Exception
	{
		reset();

		if( TextUtils.isEmpty( tAndroidId ) == true )
		{
			throw new Exception( "androidId is empty" );
		}
		androidId = tAndroidId;

		if( TextUtils.isEmpty( tAppId ) == false )
		{
			appId = tAppId;
		}

		if( TextUtils.isEmpty( tTermId ) == false )
		{
			termId = tTermId;
		}

		if( TextUtils.isEmpty( tAuthCode ) == false )
		{
			authCode = tAuthCode;
		}

		if( TextUtils.isEmpty( tGoogleId ) == false )
		{
			googleId = tGoogleId;
		}

		if( TextUtils.isEmpty( tFacebookId ) == false )
		{
			facebookId = tFacebookId;
		}

		status = tStatus;
	}

	public DeviceUserInfo( JSONObject jsonObject, int tStatus ) throws JSONException
	{
		reset();

		// androidId is required: a missing or empty value throws JSONException, which
		// DeviceUserApi reports as error 600.
		if( jsonObject.has( "androidId" ) == true )
		{
			androidId = (String) jsonObject.get( "androidId" );
		}
		if( TextUtils.isEmpty( androidId ) == true )
		{
			throw new JSONException( "androidId is empty" );
		}

		if( jsonObject.has( "appId" ) == true )
		{
			// A present value is cast to String, so a number or a JSON null here throws
			// ClassCastException instead of JSONException.
			appId = (String) jsonObject.get( "appId" );
		}

		if( jsonObject.has( "termId" ) == true )
		{
			termId = (String) jsonObject.get( "termId" );
		}

		if( jsonObject.has( "authCode" ) == true )
		{
			authCode = (String) jsonObject.get( "authCode" );
		}

		if( jsonObject.has( "googleId" ) == true )
		{
			// org.json's NULL sentinel equals null, so an explicit JSON null googleId is skipped
			// and the field stays "".
			if( !( jsonObject.get( "googleId" ).equals( null ) ) )
			{
				googleId = (String) jsonObject.get( "googleId" );
			}
		}

		// An explicit null facebookId, as for a user without a linked account, leaves "".
		if( jsonObject.isNull( "facebookId" ) == false )
		{
			// isNull is also true when the key is absent, so no separate has check is needed.
			facebookId = (String) jsonObject.get( "facebookId" );
		}

		status = tStatus;
	}


	/* ---------------------------------------------
	 * リセット
	 */
	private void reset()
	{
		androidId	= "";
		appId		= "";
		termId		= "";
		authCode	= "";
		googleId	= "";
		facebookId	= "";
		status		= 0;
	}


	/* ---------------------------------------------
	 * ゲッター
	 */
	public String getAndroidId()
	{
		return androidId;
	}

	public String getAppId()
	{
		return appId;
	}

	public String getTermId()
	{
		return termId;
	}

	public String getAuthCode()
	{
		return authCode;
	}

	public String getGoogleId()
	{
		return googleId;
	}

	public String getFacebookId()
	{
		return facebookId;
	}

	/**
	 * The int is boxed into an Integer, so the result is never null.
	 */
	public Integer getStatus()
	{
		return status;
	}


	/* ---------------------------------------------
	 * 文字列の出力
	 */
	@SuppressLint( "DefaultLocale" )
	@Override
	public String toString()
	{
		// Locale.US with a single %s leaves the concatenated text unchanged. The output includes
		// authCode.
		return ( String.format(
				Locale.US,
				"%s",
				"androidId : " + androidId +
				", appId :" + appId +
				", termId :" + termId +
				", authCode :" + authCode +
				", googleId :" + googleId +
				", facebookId : " + facebookId +
				", status :" + status
		) );
	}
}
