/*
 * Connects one activity to the Google Play in-app billing v3 service and runs purchases of "inapp"
 * items through it. startSetup binds the service, checks v3 support and reports to a
 * SetupListener. launchPurchaseFlow stores a PurchaseListener and a request code, then starts the
 * Play buy intent; the activity must pass its onActivityResult arguments to handleActivityResult,
 * which builds the Purchase and reports to that listener. consumeItem, getProductDetails and
 * queryPurchases return false or null until onServiceConnected has set billingService. dispose
 * unbinds and drops the activity, service and listener. Outcomes are integer codes, which
 * responseToString turns into text.
 */
package com.solrodex.sgp.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.billing.ProductInfo;
import com.solrodex.sgp.billing.PurchaseItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * IAB
 * 
 */
public class BillingHelper {

	private final static String TAG = BillingHelper.class.getSimpleName();

	private SgpApplication application = null;
	private ServiceConnection serviceConnection;
	private Activity activity;

	/**
	 * Set from the binder in onServiceConnected and set to null on disconnect and in dispose; the
	 * query and consume methods test it before each remote call.
	 */
	public IInAppBillingService billingService;
	private PurchaseListener purchaseListener;
	/**
	 * Saved only once a buy intent has been started; handleActivityResult ignores any result with
	 * a different code. It stays 0 until the first purchase.
	 */
	private int requestCode;
	private String packageName;
	/**
	 * Set to "inapp" by launchPurchaseFlow and passed to the Purchase that handleActivityResult
	 * builds.
	 */
	private String purchaseType;

	/**
	 * True only after isBillingSupported returned 0; dispose sets it back to false, and checkSetup
	 * logs a warning while it is false.
	 */
	private boolean setupComplete = false;
	private boolean setupFailed = false;
	/**
	 * Set by dispose; a service connection that arrives afterwards is ignored, and
	 * checkNotDisposed logs when it is set.
	 */
	private boolean disposed = false;
	private long timestamp = 0;

	private HashMap<String, PurchaseItem> productDetailsMap = null;
	private ArrayList<ProductInfo> skuDetailsList = null;

	private HashMap<String, Integer> responseCodes = null;

	/**
	 * The activity is needed both to start the buy intent and to reach the application, whose
	 * package name goes with every billing call; a null activity throws at once.
	 */
	public BillingHelper(Activity activity) {

		if (activity == null) {
			throw new RuntimeException();
		}

		this.activity = activity;
		// The cast needs the app's Application class to be SgpApplication; any other class throws
		// ClassCastException here.
		application = (SgpApplication) activity.getApplication();
		packageName = application.getPackageName();
	}

	// ----------------
	// ---- Setup ----
	// IAB サービスの初期設定
	// ----------------
	
	public void startSetup(final SetupListener listener) {
		// isConnected is true as soon as a connection object exists, so a second call made after a
		// bind attempt reports code 333 and does not bind again.
		if(isConnected()) {
			if(listener != null){
				listener.onSetupFailed(333, "startSetup isConnect() return");
			}
			
			return;
		}
		checkNotDisposed();
		
		if (setupComplete) {
			if (listener != null) {
				listener.onSetupFailed(333, "IAB helper is already set up.");
			}
		}
		
		// サービスへ接続
		serviceConnection = new ServiceConnection() {
			// Only billingService is cleared, so serviceConnection stays set and isConnected still
			// returns true; startSetup will not bind again until dispose has run.
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logDebug(TAG, "Billing service disconnected.");
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// サービス切断状態ではない
				if (!disposed) {
					// 接続したサービスを取得
					billingService = IInAppBillingService.Stub.asInterface(service);
					// A 0 from isBillingSupported means v3 "inapp" billing is supported; any other
					// code is passed unchanged to onSetupFailed.
					try {
						// InAppPurchase のV3 対応が確認できれば成功とする
						int response = billingService.isBillingSupported(3, packageName, "inapp");
						// V3対応の場合は0 V3非対応の場合はそれ以外の値が返る
						if (response != 0) {
							if (listener != null) {
								listener.onSetupFailed(response, "Error checking for billing v3 support.");
							}
							setupFailed = false;
							return;
						}

						// The flag is set before onSetupFinished runs, so the listener can call
						// consumeItem or the query methods from inside the callback.
						setupComplete = true;
						disposed = false;

					} catch (RemoteException e) {
						// -1001 is the helper code that responseToString reads as "Remote
						// exception during initialization".
						if (listener != null) {
							listener.onSetupFailed(-1001, "RemoteException while setting up in-app billing.");
						}
						e.printStackTrace();
						return;
					}

					if (listener != null) {
						listener.onSetupFinished(0, "Setup successful.");
					}
				}
			}
		};
		
		// 接続サービスをインテントで指定
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limiting the intent to the Play Store package makes it resolve only to that app's
		// billing service; recent Android versions refuse to bind an implicit service intent.
		intent.setPackage("com.android.vending");

		// 接続先サービスにサービスが存在が確認できればバインド
		if (application == null || application.getPackageManager() == null) {
			if (listener != null) {
				listener.onSetupFailed(3, "Billing service unavailable on device.");
			}
		} else {
			// An empty result means no installed service handles the action; code 3 matches
			// "Billing Unavailable" in responseToString.
			if (null == application.getPackageManager().queryIntentServices(intent, 0)) {
				if (listener != null) {
					listener.onSetupFailed(3, "Billing service unavailable on device.");
				}
				Logger.logDebug(TAG, "null == queryIntentServices");
			} else if (!application.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
				// Binding is asynchronous: this method returns at once, and the listener is told
				// the outcome later from onServiceConnected.
				application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			} else {
				if (listener != null) {
					listener.onSetupFailed(3, "Billing service unavailable on device.");
				}
			}
		}
	}

	// ---------------
	// --- dispose ---
	// サービスバインド解除
	// ---------------
	public void dispose() {

		// setupComplete is cleared even when nothing was bound, but the rest of the cleanup runs
		// only when a connection exists, and it runs whether or not unbindService throws.
		setupComplete = false;

		if (serviceConnection != null) {
			try {
				if (application != null) {
					application.unbindService(serviceConnection);
				}
			} catch (Exception e) {

				Logger.logDebug(TAG, "dispose Exception");
			}finally{
				
				// Helper から利用されているものは開放しておく
				disposed = true;

				// With application null, a later startSetup on this object reports code 3 without
				// binding, so a new BillingHelper is needed after dispose.
				application = null;
				serviceConnection = null;
				billingService = null;
				purchaseListener = null;
				activity = null;
			}
		}
	}
	
	/** 明示的なDisposeチェック */
	private void checkNotDisposed(){
		// Only logs; callers go on running after the warning.
		if(disposed){
			Logger.logWarning(TAG, "checkNotDisposed mDisposed == true " );
		}
	}

	// ******************************************************************
	// Result
	// ******************************************************************
	
	/**
	 * 購入画面から返って来た結果を処理する
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Returns false only for a request code that launchPurchaseFlow did not use, so the
		// activity can handle that result itself; true means the result was handled, whether it
		// succeeded or failed.
		Logger.logDebug(TAG, "handleActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		// Activity から返って来たRequestCode　が　今回 IAB の起動時に指定した　RequestCode ではない場合は false
		if (requestCode != this.requestCode) {
			Logger.logDebug(TAG, "requestCode != mRequestCode");
			return false;
		}
		
		checkNotDisposed();
		
		// データが送られて来なかったので失敗
		if (data == null) {
			
			// -1002 is the helper code for "Bad response received".
			Logger.logWarning(TAG, "handleActivityResult data == null");
			if (purchaseListener != null) {
				purchaseListener.onPurchaseError(-1002, "Null data in IAB result");
				Logger.logDebug(TAG, "mPurchaseListener != null");
			}
			return true;
		}

		// データ内のレスポンスコードを判定
		int responseCode = getResponseCodeFromIntent(data);
		Logger.logDebug(TAG, "resultcode = " + responseCode);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");		// JSON 形式のデータ
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE"); 		// 署名
		
		// 購入成功
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			
			Logger.logDebug(TAG, "Successful resultcode resultCode = " + resultCode);
			Logger.logInfo(TAG, "Purchase data: " + purchaseData);
			Purchase purchase = null;
			try {
				purchase = new Purchase(purchaseType, purchaseData, signature);
				purchase.getSku();
			} catch (JSONException e) {
				Logger.logWarning(TAG, "onPurchaseError Failed to parse purchase data JSONException.");
				e.printStackTrace();
				if (purchaseListener != null) {
					purchaseListener.onPurchaseError(-1002, "Failed to parse purchase data.");
				}
				return true;
			}

			if (purchaseListener != null) {
				purchaseListener.onPurchaseFinished(0, "Success", purchase);
				Logger.logDebug(TAG, "onPurchaseFinished RESULT_OK");
			}

		}
		// RESULT_OK だがレスポンスコードがエラー
		else if (resultCode == Activity.RESULT_OK) {
			// An OK result with a nonzero service code goes to onPurchaseFinished with a null
			// purchase rather than to onPurchaseError, so listeners must check the code.
			Logger.logDebug(TAG, "resultCode == Activity.RESULT_OK");
			if (purchaseListener != null) {
				purchaseListener.onPurchaseFinished(responseCode, "Problem purchashing item.", null);
			}
		}
		// ユーザーキャンセル
		else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel is always reported as -1005, whatever service code came back; that code is
			// only logged.
			Logger.logDebug(TAG, "Purchase canceled - Response: " + responseToString(responseCode));
			if (purchaseListener != null) {
				purchaseListener.onPurchaseError(-1005, "User canceled.");
			}
		}
		// その他エラー
		else {
			Logger.logWarning(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + responseToString(responseCode));
			if (purchaseListener != null) {
				purchaseListener.onPurchaseError(-1006, "Unknown purchase response.");
			}
		}

		return true;
	}

	/**
	 * GoogleBillingAPI の　レスポンスコードを文字列に変換
	 * 
	 * @param responseCode
	 * @return
	 */
	private static String responseToString(int responseCode) {
		// Entry n holds the text for service code n, so 7 gives "7:Item Already Owned".
		String[] iab_msgs = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned"
				.split("/");
		// Entry k holds helper code -1000 - k, and entry 0 is "0:OK".
		String[] iabhelper_msgs = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt"
				.split("/");
		// Example: -1005 gives index 5, "-1005:User cancelled"; -1011 gives index 11, past the
		// end, so "-1011:Unknown IAB Helper Error". Codes from -999 to -1 fall through to the next
		// line, and 333 becomes "333:Unknown".
		if (responseCode <= -1000) {
			// -1000 からの差を Helper 用メッセージの添字にする
			int index = -1000 - responseCode;
			return index >= 0 && index < iabhelper_msgs.length ? iabhelper_msgs[index] : String.valueOf(responseCode) + ":Unknown IAB Helper Error";
		}
		return responseCode >= 0 && responseCode < iab_msgs.length ? iab_msgs[responseCode] : String.valueOf(responseCode) + ":Unknown";
	}

	/**
	 * セットアップ済みかを確認する（未完了時は警告ログのみ）
	 * 
	 * @param operation
	 * @throws IllegalStateException
	 */
	private void checkSetup(String operation) throws IllegalStateException {
		// Only logs a warning; the method throws nothing itself.
		if (!setupComplete) {
			Logger.logWarning(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
		}
	}

	/**
	 * 商品購入
	 * 
	 * @param productId
	 */
	public void launchPurchaseFlow(PurchaseListener purchaseListener, int requestCode, String productId) {

		Logger.logDebug(TAG, "inAppPurchase productId = " + productId + " requestCode = " + requestCode);
		this.purchaseType = "inapp";
		// Each call replaces the stored listener, and it is stored before the remote call so
		// errors from this attempt reach the new one.
		this.purchaseListener = purchaseListener;

		try {

			// 購入APIを実行
			Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, productId, "inapp", null);
			// A missing RESPONSE_CODE counts as 0; a value that is not an Integer or Long throws
			// RuntimeException, which escapes this method because only the two exceptions below
			// are caught.
			int response = getResponseCodeFromBundle(buyIntentBundle);
			Logger.logDebug(TAG, "inAppPurchase response = " + response);
			// APIの実行結果が正常以外だった場合
			if (response != 0) {
				Logger.logWarning(TAG, "Unable to buy item, Error response: " + responseToString(response));
				if (this.purchaseListener != null) {
					this.purchaseListener.onPurchaseError(response, "Unable to buy item, Error response");
				}
			}
			// 購入処理続行
			else {

				// 購入手続きAPIでビルドされた購入情報のパラメータを取得
				PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");

				// 処理完了後の応答をActivityで受け取るように設定
				this.requestCode = requestCode;
				Logger.logDebug(TAG, "inAppPurchase " + productId + ". Request code: " + requestCode);

				// The Play purchase screen's result arrives in the activity's onActivityResult
				// with this request code.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			}
		} catch (IntentSender.SendIntentException e) {
			Logger.logWarning(TAG, "SendIntentException productId " + productId);
			e.printStackTrace();

			if (this.purchaseListener != null) {
				Logger.logDebug(TAG, "onPurchaseFinished IABHELPER_SEND_INTENT_FAILED");
				// -1004 is the helper code for "Send intent failed".
				this.purchaseListener.onPurchaseError(-1004, "IABHELPER_SEND_INTENT_FAILED");
			}
		} catch (RemoteException e) {
			Logger.logWarning(TAG, "RemoteException while launching purchase flow for productId " + productId);
			e.printStackTrace();

			if (this.purchaseListener != null) {
				Logger.logDebug(TAG, "onPurchaseFinished IABHELPER_REMOTE_EXCEPTION");
				this.purchaseListener.onPurchaseError(-1001, "IABHELPER_REMOTE_EXCEPTION");
			}
		}
	}

	/**
	 * データ内のレスポンスコード判定
	 * 
	 * @param data
	 * @return
	 */
	private int getResponseCodeFromIntent(Intent data) {
		// 返って来たbundle内からresponse codeを取り出す
		Object responseObject = data.getExtras().get("RESPONSE_CODE");

		// A missing code is taken as 0 (OK); a Long is narrowed to int, and any other type throws
		// RuntimeException out of handleActivityResult.
		if (responseObject == null) {
			Logger.logWarning(TAG, "RESPONSE_CODE = null Intent with no response code, assuming OK (known issue)");
			return 0;
		}

		if (responseObject instanceof Integer) {
			return ((Integer) responseObject).intValue();
		}

		if (responseObject instanceof Long) {
			return (int) ((Long) responseObject).longValue();
		}

		Logger.logWarning(TAG, "Unexpected type for intent response code.");
		Logger.logWarning(TAG, responseObject.getClass().getName());
		throw new RuntimeException("Unexpected type for intent response code: " + responseObject.getClass().getName());
	}

	/**
	 * Bundle 内のレスポンスコード判定
	 * 
	 * @param bundle
	 * @return
	 */
	private int getResponseCodeFromBundle(Bundle bundle) {
		// 処理結果のレスポンスコードを取得
		Object responseObject = bundle.get("RESPONSE_CODE");
		// Same rules as getResponseCodeFromIntent, but used for the Bundle that getBuyIntent
		// returns.
		if (responseObject == null) {
			Logger.logDebug(TAG, "Bundle with null response code, assuming OK (known issue)");
			return 0;
		}

		if (responseObject instanceof Integer) {
			return ((Integer) responseObject).intValue();
		}

		if (responseObject instanceof Long) {
			return (int) ((Long) responseObject).longValue();
		}

		Logger.logWarning(TAG, "Unexpected type for bundle response code.");
		Logger.logWarning(TAG, responseObject.getClass().getName());
		throw new RuntimeException("Unexpected type for bundle response code: " + responseObject.getClass().getName());
	}

	/**
	 * 消費型のアイテムを消費処理させる
	 * 
	 * @param purchase
	 */
	public boolean consumeItem(Purchase purchase) {

		Logger.logDebug(TAG, "consumeItem purchase = " + purchase.getSku());

		// Stays false unless consumePurchase returns 0: no service, a type other than "inapp", a
		// nonzero code or a RemoteException all give false.
		boolean result = false;

		if (billingService != null) {

			checkNotDisposed();
			try {
				checkSetup("consume");
			} catch (IllegalStateException e) {
				Logger.logWarning(TAG, "consumeItem IllegalStateException");
				return result;
			}

			// インアプ（消費型）以外は不正
			if (!purchase.type.equals("inapp")) {
				Logger.logWarning(TAG, "consumeItem IabException Items of type '" + purchase.type + "' can't be consumed.");
			} 
			// 消費型アイテムのインアプなら
			else {
				String token = purchase.getToken();
				String sku = purchase.getSku();
				
				// トークンかSKUが空の場合は警告のみ
				if (token == null || token.equals("") || sku == null || sku.equals("")) {
					Logger.logWarning(TAG, "consumeItem is missing token = " + token + " sku = " + sku + " ");
				}
				try {
					// 購入トークンを利用して消費処理
					int response = billingService.consumePurchase(3, packageName, token);

					// 消費成功
					if (response == 0) {
						Logger.logDebug(TAG, "Successfully consumed sku: " + sku);
						result = true;

					}
					// 失敗
					else {
						Logger.logDebug(TAG, "Error consuming consuming sku " + sku + ". " + responseToString(response));
					}

				} catch (RemoteException e) {
					Logger.logWarning(TAG, "RemoteException  while consuming. PurchaseInfo: " + purchase);
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * アプリで取得できる商品情報のリストを取得する
	 */
	
	public HashMap<String, ProductInfo> getProductDetails(Bundle requestBundle) {
		Logger.logVerbose(TAG, "getProductListFromGoogle");
		
		ArrayList<String> detailsList = null;
		
		HashMap<String,ProductInfo>  productMap = null;
		
		// Returns null when the bundle or service is missing, the helper is not connected, the
		// call fails, the code is nonzero or parsing throws; otherwise returns a map keyed by SKU.
		if (requestBundle == null) {
			Logger.logDebug(TAG, "getProductListFromGoogle bundle is null");
		} else if (billingService == null) {
			Logger.logDebug(TAG, "getProductListFromGoogle mService is null");
		} else if (!isConnected()) {
			Logger.logDebug(TAG, "getProductListFromGoogle !isConnect()");
		} else {
			Bundle skuDetails;
	
			try {
				// The request bundle is passed straight to getSkuDetails, so it must already carry
				// the SKU list in the form that call expects.
				skuDetails = billingService.getSkuDetails(3, packageName, "inapp", requestBundle);
				Logger.logDebug(TAG, "getProductListFromGoogle mPackageName = " + packageName);
	
			} catch (RemoteException e) {
				Logger.logWarning(TAG, "getSkuDetails RemoteException");
				e.printStackTrace();
				return productMap;
			}
	
			int code;
			try {
				code = skuDetails.getInt("RESPONSE_CODE");
				Logger.logDebug(TAG, "code = " + code);
				if (code == 0) {
					// Pull the skuDetails out of the Bundle
					detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
	
					HashMap<String, ProductInfo> resultMap = new HashMap<String, ProductInfo>();
					Logger.logInfo(TAG, "detailsList sizes = " + resultMap.size());
					
					// 商品の詳細
					for (String thisResponse : detailsList) {
	
						ProductInfo productInfo = new ProductInfo("inapp", thisResponse);
						resultMap.put(productInfo.getSku(), productInfo);
	
					}
					// The map is published only after the whole loop, so an exception while
					// parsing any entry returns null rather than a partial map.
					productMap = resultMap;
				}
				else if (code == 3) {
					productMap = null;
				}
				else {
					Logger.logWarning(TAG, "code その他");
					productMap = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logDebug(TAG, "getProductListFromGoogle Exception");
				
			}
		}
		return productMap;
	}

	/** サービス接続状態の確認 */
	private boolean isConnected() {
		// True from the moment startSetup creates the connection, before the service is bound, and
		// still true after a disconnect; false only after dispose or before any setup.
		return serviceConnection != null || billingService != null;
	}

	/**
	 * 単発課金支払い終了済み情報の確認
	 */
	public ArrayList<Purchase> queryPurchases() {

		// Stays null when there is no service, the call fails, the code is nonzero, or either list
		// is missing or empty.
		ArrayList<Purchase> inAppPurchaseDataList = null;
		Bundle ownedItems;

		if (billingService != null) {
			try {
				// The null continuation token asks for the first batch of owned items, and no
				// further batch is requested.
				ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
			} catch (RemoteException e) {

				Logger.logWarning(TAG, "getPurchasesData RemoteException");
				e.printStackTrace();
				return inAppPurchaseDataList;
			}

			try {
				int code;

				code = ownedItems.getInt("RESPONSE_CODE");

				Logger.logDebug(TAG, "responseCode = " + code);

				if (code == 0) {

					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// A missing data list throws here, before the null check below; the catch then
					// logs it and null is returned.
					int dataSize = purchaseDataList.size();
					Logger.logDebug(TAG, "getPurchasesData dataSize = " + dataSize);

					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					if (null != purchaseDataList && 0 < purchaseDataList.size() && signatureList != null) {

						dataSize = purchaseDataList.size();
						Logger.logDebug(TAG, "getPurchasesData purchaseDataList.size() = " + dataSize);
						inAppPurchaseDataList = new ArrayList<Purchase>();
						Purchase purchase = null;

						// The signature list is read in step with the data list; if it is shorter,
						// or a Purchase fails to parse, the exception is caught after the list was
						// created, so the purchases built so far are returned.
						for (int i = 0; i < purchaseDataList.size(); ++i) {

							purchase = new Purchase("inapp", purchaseDataList.get(i), signatureList.get(i));
							Logger.logDebug(TAG, "getPurchasesData purchase [" + i + "] = " + purchase.getSku());
							inAppPurchaseDataList.add(purchase);
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logWarning(TAG, "getPurchasesData Exception");
			}
		}

		return inAppPurchaseDataList;
	}
	
	/** IAB 用リスナーインターフェース */
	public interface PurchaseListener {
		/**
		 * 商品購入終了イベント
		 * 
		 * @param resultcode
		 *            結果コード
		 * @param reason
		 *            メッセージ
		 * @param purchase
		 *            購入情報
		 */
		public void onPurchaseFinished(int resultcode, String reason, Purchase purchase);

		/**
		 * 商品購入エラー終了イベント
		 * 
		 * @param errorCode
		 *            エラーコード
		 * @param reason
		 *            エラーメッセージ
		 */
		public void onPurchaseError(int errorCode, String reason);
	}

	/**
	 * Receives startSetup's outcome: onSetupFinished always with 0; onSetupFailed with the
	 * service's code, 333 when already connected or set up, 3 when no billing service is found, or
	 * -1001 on a RemoteException.
	 */
	public interface SetupListener {
		/**
		 * IAB アプリ内課金セットアップ完了イベント<br>
		 */
		public void onSetupFinished(int returnCode, String msg);

		/**
		 * IAB アプリ内課金セットアップエラーイベント<br>
		 * 
		 * @param returnCode
		 */
		public void onSetupFailed(int returnCode, String msg);
	}
}
