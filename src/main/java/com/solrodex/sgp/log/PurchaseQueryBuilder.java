/*
 * Builds the ampersand-joined key=value query string for a purchase log. Four fixed pairs come
 * first: app, object=purchase, auth_code and market_type=2. Optional pairs follow only when their
 * value is non-empty, and phase is always included. Values are appended exactly as passed. For
 * example, appId "a1", authCode "c" and phase "p", with every optional value empty, gives
 * "app=a1&object=purchase&auth_code=c&market_type=2&phase=p".
 */
package com.solrodex.sgp.log;

import android.text.TextUtils;

public class PurchaseQueryBuilder {
	static final String TAG = PurchaseQueryBuilder.class.getSimpleName();
	
	/** 
	 * クエリ作成
	 * 
	 * @param appId           アプリID
	 * @param authCode        認証コード
	 * @param itemId          商品ID (空の場合は設定しない)
	 * @param nowTimeOverride 現時間 (空の場合は設定しない)
	 * @param phase           フェーズ
	 * @param orderId         オーダーID (空の場合は設定しない)
	 * @param apiCode         apicode (空の場合は設定しない)
	 * @param consume         消費型・非消費型の区別 (空の場合は設定しない)
	 * @param callbackCode    callbackCode (空の場合は設定しない)
	 * @return クエリ文字列。例外発生時はnull
	 */
	static public String buildPurchaseQuery(
			String appId,
			String authCode, 
			String itemId,
			String nowTimeOverride,
			String phase,
			String orderId, 
			String apiCode, 
			String consume,
			String callbackCode
			)
	{
		StringBuffer postParams= null;
	    try {
	        postParams = new StringBuffer();
	        // StringBuffer.append writes a null String as the text "null", so a null appId or
	        // authCode still produces a pair.
	        postParams.append("app").append("=").append(appId);
	        appendSeparator(postParams);
	        postParams.append("object").append("=").append("purchase");
	        appendSeparator(postParams);
	        postParams.append("auth_code").append("=").append(authCode);
	        appendSeparator(postParams);
	        postParams.append("market_type").append("=").append("2");
	       
	        // オプションのため値があれば設定する。
	        if(!TextUtils.isEmpty(itemId)){
		        appendSeparator(postParams);
		        postParams.append("item_id").append("=").append(itemId);
	        }
	        if(!TextUtils.isEmpty(nowTimeOverride)){
		        appendSeparator(postParams);
		        postParams.append("now_time_override").append('=').append(nowTimeOverride);
	        }
	        // phase
	        appendSeparator(postParams);
	        // phase is written even when it is empty ("phase=") or null ("phase=null").
	        postParams.append("phase").append("=").append(phase);
	        if(!TextUtils.isEmpty(orderId)){
		        appendSeparator(postParams);
		        postParams.append("order_id").append("=").append(orderId);
	        }
	        if(!TextUtils.isEmpty(apiCode)){
		        appendSeparator(postParams);
		        postParams.append("api_code").append("=").append(apiCode);
	        }
	        // 消費型・非消費型の区別
	        if(!TextUtils.isEmpty(consume)){
	        	appendSeparator(postParams);
	        	postParams.append("consume").append("=").append(consume);
	        }
	        if(!TextUtils.isEmpty(callbackCode)){
	        	appendSeparator(postParams);
	        	postParams.append("callback_code").append("=").append(callbackCode);
	        }
	        
	    } catch (Exception e) {
	        Logger.logError(TAG, "LogMakeQuery Exception");
	        // Any exception makes the whole query null instead of a partial string.
	        return null;
	    }
	 
	    return postParams.toString();
	}

	/**
	 * Appends "&" and returns the same buffer; callers here ignore the return value.
	 */
	static StringBuffer appendSeparator(StringBuffer stringBuffer) {
		return stringBuffer.append("&");
	}
}
