/*
 * Posts receipt data to a given URL through PostRequestTask and turns the JSON reply into a single
 * callback with a status, a success flag and optional data. Status 201 counts as success and
 * carries the "data" string; 430 and 437 count as success without data; every other status reports
 * false. A null reply or an unreadable reply reports status -1, and orderId appears only in the
 * logged exception messages.
 */
package com.solrodex.sgp.payment;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.PostRequestTask;

import org.json.JSONObject;

public class ReceiptSender {
    static final String TAG = ReceiptSender.class.getSimpleName();

    /**
     * authCode, appId and userAgent are passed unchanged to each PostRequestTask.
     */
    private String authCode;
    private String appId;
    private String userAgent;
    private String orderId;

    private Context context = null;

    public ReceiptSender(Context context, String authCode, String appId, String userAgent,
                         String orderId) {
        this.context = context;
        this.authCode = authCode;
        this.appId = appId;
        this.userAgent = userAgent;
        this.orderId = orderId;
    }

    /**
     * Setter function.
     */
    public void setOrderId (String orderId) {
        // Changes only what the later error logs show; the request itself does not use orderId.
        this.orderId = orderId;
    }

    /**
     * 領収書送信.
     */
    @SuppressLint("DefaultLocale")
    public void sendReceipt(final ReceiptCallback receiptCallback, String url, String sendData) {

        Logger.logDebug(TAG, "sendGMReceiptTaskStart url = " + url + " sendData = " + sendData);

        PostRequestTask task = new PostRequestTask(context, authCode, appId, userAgent);
        task.setCallback(new PostRequestTask.Callback() {
            @Override
            public void onSendFinished(JSONObject json) {

                String data = null;
                Logger.logDebug(TAG, "onSendFinished json = " + json);
                int status = -1;
                boolean res = false;
                // Set once the callback has the answer, so an error it throws does not report again.
                boolean reported = false;
                try {
                    if (json == null) {
                        throw new NullJsonException();
                    }
                    // "status" must be a numeric string; a missing or non-numeric value throws
                    // before status is set, so the general handler reports -1 with false.
                    status = Integer.parseInt(json.getString("status"));

                    Logger.logDebug(TAG, "sendGMSaveReceiptTaskStart status " + status);

                    switch (status) {
                        case 201: // Created: 作成されました。
                            // If "data" is missing, this throws before res becomes true, so the
                            // caller receives status 201 with false and null data.
                            data = json.getString("data");
                            Logger.logDebug(TAG, "sendGMSaveReceiptTaskStart param " + data);
                            res = true;
                            break;
                        // 430 and 437 are treated as success but carry no data.
                        case 430:
                        case 437:
                            res = true;
                            break;
                        default:
                            break;
                    }

                    if (receiptCallback != null) {
                        reported = true;
                        receiptCallback.onReceiptAPIFinished(status, res, data);
                    }

                } catch (NullJsonException e) {
                    Logger.logError(TAG, "onSendFinished SgpNullSetJsonDataException");
                    if (receiptCallback != null) {
                        receiptCallback.onReceiptAPIFinished(status, res, null);
                    }
                    final String msg = String.format("SgpNullSetJsonDataException / orderId : %s / status: %d",
                            orderId, status);
                    Logger.logException(e, TAG, msg);
                } catch (Exception e) {
                    Logger.logError(TAG, "onSendFinished Exception");
                    // Prevents a second report when the exception came from the callback itself
                    // rather than from parsing.
                    if (receiptCallback != null && !reported) {
                        receiptCallback.onReceiptAPIFinished(status, res, null);
                    }
                    final String msg = String.format("Exception / orderId : %s / status: %d / JSON: %s",
                            orderId, status, json.toString());
                    Logger.logException(e, TAG, msg);
                }
            }

            // Marks the null-reply case so it is logged apart from parse errors.
            class NullJsonException extends Exception {
            }
        });
        // url and sendData are the task's two parameters; the reply arrives later in
        // onSendFinished.
        task.execute(url, sendData);
    }

    public interface ReceiptCallback {
        void onReceiptAPIFinished(int status, boolean res, String data);
    }
}
