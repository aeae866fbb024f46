/*
 * Looks up the host app's resources by name at run time with getIdentifier and the app's package
 * name, so SDK code can read strings and drawables without compile-time IDs. Several string
 * resources act as switches: SVNO picks release, staging or develop and is parsed again on each
 * call, while FABRIC_MODE and DEBUG_MODE are read once and cached in the instance.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * AndroidProjectリソースの取得を行う。<br>
 * SDKが自身のリソースを取得するための仕組み<br>
 * Fabricモード,デバッグモード,SVNO値など、アプリの有り様を変化させる<br>
 * 切り替えフラグの設定ヘルパーの役目も持つ
 */
public class SgpResource {
	static final String TAG = SgpResource.class.getSimpleName();

	private Context mContext = null;
	/**
	 * Boxed so that null means not yet read; the first getFabricMode or getDebugMode call fills
	 * it, and later calls reuse the value.
	 */
	private Boolean	mFabricMode = null;
	private Boolean mDebugMode = null;
	private Resources  mRes;

	public static final int SVNO_RELEASE = 0;
	public static final int SVNO_STAGING = 1;
	public static final int SVNO_DEVELOP = 2;

	public static boolean isProgressShow = false;

	private static final String DEF_TYPE_STRING = "string";
	private static final String DEF_TYPE_DRAWABLE = "drawable";

	public SgpResource(Context context) {
		mContext = context;
		mRes = context.getResources();
	}

	public String getResourceString(String name) {
		String value = null;
		if(mRes == null) {
			mRes = mContext.getResources();
		}
		int resourceId = mRes.getIdentifier(name, DEF_TYPE_STRING, mContext.getPackageName());
		// getIdentifier returns 0 for an unknown name, so a missing string gives null rather than
		// an exception.
		if(resourceId > 0) {
			value = mRes.getString(resourceId);
		}
		return value;
	}

	public Drawable getResourceDrawable(String name){
		Drawable drawable = null;
		int resourceId = getResourceId(name, DEF_TYPE_DRAWABLE);
		if(resourceId > 0) {
			drawable = mRes.getDrawable(resourceId);
		}
		return drawable;
	}

	public int getResourceId( String name , String defType) {
		return mRes.getIdentifier(name, defType, mContext.getPackageName());
	}

	public boolean getBooleanValue( String name) {
		String value = getResourceString(name);
		boolean result = false;
		if(value != null) {
			// Only text that Boolean.parseBoolean accepts, "true" in any letter case, gives true;
			// null, "false" and anything else give false.
			if (!value.equals("false")) {
				result = Boolean.parseBoolean(value);
			}
		}
		return result;
	}

	public int getResourceDrawableId(String name){
		return getResourceId(name, DEF_TYPE_DRAWABLE);
	}

	public int getSvno()
	{
		int result = 0;
		try {
			String val = getResourceString("SVNO");
			// A missing or non-numeric SVNO leaves 0, which isRelease counts as release; for
			// example, "2" gives SVNO_DEVELOP.
			if (val != null) {
				result = Integer.parseInt(val);
			}
		} catch (NumberFormatException e) {
			// 数値でない場合は既定値のまま。エラーログは出さない
		}
		return result;
	}

	/**
	 * 設定値よりFabricモードの設定を行う
	 * @return true:Fabricモードで動作, false:Fabric を動作させない
	 */
	public boolean getFabricMode()
	{
		if(mFabricMode== null) {
			String value = getResourceString("FABRIC_MODE");
			mFabricMode = (value == null) ? false : Boolean.parseBoolean(value);
		}
		return mFabricMode;
	}

	public boolean getDebugMode()
	{
		if(mDebugMode== null) {
			String value = getResourceString("DEBUG_MODE");
			mDebugMode = (value == null) ? false : Boolean.parseBoolean(value);
		}
		return mDebugMode;
	}
	public boolean isRelease() {return getSvno() == SVNO_RELEASE;}

	public boolean isStaging() {return getSvno() == SVNO_STAGING;}

	public boolean isDeveloper() {return getSvno() == SVNO_DEVELOP;}

    public int getIcon(Context context) {
		int icon = 0;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The icon resource ID from the manifest's application entry; it is 0 if the package
			// lookup fails.
			icon = applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			icon = 0;
		}
		return icon;
	}
}
