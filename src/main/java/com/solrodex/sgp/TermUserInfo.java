/*
 * Holds a terminal user's ids and codes, taken either from four strings or from a server JSON
 * object. The string constructor stores its arguments as given, nulls included. The JSON
 * constructor requires non-empty termId and authCode, and fills the optional ids and numeric
 * fields only when they are present. Unlike DeviceUserInfo, unset strings here stay null;
 * DeviceUserInfo's constructor reads these getters and turns null or empty values into "".
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TermUserInfo
{
	static final String TAG	= TermUserInfo.class.getSimpleName();

	/* ---------------------------------------------
	 * メンバ変数
	 */
	private String				termId			= null;
	private String				authCode		= null;
	private String				googleId		= null;
	private String				facebookId		= null;
	private String				invitationCode	= null;
	private int					userType		= 0;
	private int					status			= 0;
	private boolean				changed			= false; // terminalUserInfoが変更されたのかどうか
	public boolean				isContinue		= false;



	/* ---------------------------------------------
	 * コンストラクタ
	 */
	public TermUserInfo(String tTermId, String tAuthCode, String tGoogleId, String tFacebookId)
	{
		reset();

		// No checks are made, so null or empty ids are kept as passed.
		termId = tTermId;
		authCode = tAuthCode;
		googleId = tGoogleId;
		facebookId = tFacebookId;
		invitationCode = null;
		setChange( false );
		isContinue = false;
	}

	public TermUserInfo(JSONObject json) throws JSONException
	{
		reset();

		// json.get throws JSONException when termId is absent, and an empty value is rejected just
		// below; authCode follows the same rule.
		termId = (String) json.get("termId");
		if( TextUtils.isEmpty(termId) == true )
		{
			throw new JSONException("termId is null");
		}

		authCode = (String) json.get("authCode");
		if( TextUtils.isEmpty(authCode) == true )
		{
			throw new JSONException("authCode is null");
		}

		// Optional ids sent as an explicit JSON null stay null.
		if( json.isNull("googleId")  == false )
		{
			googleId = (String) json.get("googleId");
		}
		if( json.isNull("invitationCode")  == false )
		{
			invitationCode = (String) json.get("invitationCode");
		}
		// The Facebook id is read from the key facebook_id, not facebookId.
		if( json.isNull("facebook_id")  == false )
		{
			facebookId = (String) json.get("facebook_id");

		}
		if( json.has("userType") == true )
		{
			// userType and status must arrive as JSON strings holding integers, for example "3"
			// gives 3. A JSON number fails the cast with ClassCastException, and non-numeric text
			// throws NumberFormatException.
			userType = Integer.parseInt( (String) json.get( "userType" ) );
		}
		if( json.has("status")  == true )
		{
			status = Integer.parseInt( (String) json.get( "status" ) );
		}
	}


	/* ---------------------------------------------
	 * リセット
	 */
	private void reset()
	{
		termId			= null;
		authCode		= null;
		googleId		= null;
		facebookId		= null;
		invitationCode	= null;
		userType		= 0;
		status			= 0;
		setChange( false );
		isContinue		= false;
	}


	/* ---------------------------------------------
	 * ゲッター
	 */
	private boolean isChange()
	{
		return changed;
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

	public String getInvitationCode()
	{
		return invitationCode;
	}

	public int getStatus()
	{
		return status;
	}


	/* ---------------------------------------------
	 * 文字列の出力
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString()
	{
		// status is not included in this output, and changed is printed under the label isChange.
		return String.format(
				Locale.US,
				"%s",
				"termId :" + termId +
				", authCode :" + authCode +
				", googleId :" + googleId +
				", facebookId : " + facebookId +
				", invitationId : " + invitationCode +
				", mUserType :" + userType +
				", isChange :" + isChange() +
				",isContinue :" + isContinue
		);
	}


	/* ---------------------------------------------
	 * データ更新フラグの設定
	 */
	private void setChange(boolean changeStatus)
	{
		changed = changeStatus;
	}
}
