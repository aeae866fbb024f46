/*
 * Builds JavaScript call strings for the $solmare.nativeUtils callbacks, which carry native
 * results back to the page. Text arguments go inside JS string literals through escapeJsString. It
 * escapes backslashes, both quote kinds, line breaks, other control characters, U+2028 and U+2029.
 */
package com.solrodex.sgp.web;

import org.json.JSONObject;

public class JsScripts {
    static final String TAG = JsScripts.class.getSimpleName();

    public static String purchaseListScript(JSONObject json) {
        String execScript = "";
        if (json != null) {
            String jsonResult = json.toString();
            // Square brackets become spaces, so JSON arrays lose their brackets. For example
            // {"a":[1,2]} becomes {"a": 1,2 }, and the page callback receives that form.
            jsonResult = jsonResult.replaceAll("\\[", " ");
            jsonResult = jsonResult.replaceAll("\\]", " ");
            // Backslashes and single quotes are escaped because the result is wrapped in '...' below,
            // so the page gets the JSON's own escapes.
            jsonResult = jsonResult.replace("\\", "\\\\");
            jsonResult = jsonResult.replaceAll("'", "\\\\'");
            execScript = String.format("$solmare.nativeUtils.getPurchaseListCb('%s')", jsonResult);
        } else {
            // A null JSON object gives the callback an empty string.
            execScript = "$solmare.nativeUtils.getPurchaseListCb('')";
        }
        return execScript;
    }

    public static String purchaseCallbackScript(String message, int status, String currency) {
        // Message and status go in double quotes and currency in single quotes, so a status of 0
        // reaches JS as the string "0".
        return String.format("$solmare.nativeUtils.execPurchaseCb(%s);", "\"" + escapeJsString(message) + "\"" + "," + "\"" + status + "\"" + ", '" + escapeJsString(currency) + "'");
    }

    public static String tapjoyCallbackScript(String message) {
        return String.format("$solmare.nativeUtils.execTapjoyCb(%s);", "\"" + escapeJsString(message) + "\"");
    }

    public static String fanCallbackScript(String msg, boolean isConnect) {
        String execScript = "";
        if (isConnect)  {
            // A connected state passes 'show' as the second argument; otherwise it passes an empty
            // string.
            execScript = "$solmare.nativeUtils.callFanCb('" + escapeJsString(msg) + "','show')";
        } else {
            execScript = "$solmare.nativeUtils.callFanCb('" + escapeJsString(msg) + "','')";
        }
        return execScript;
    }

    public static String adrValidCallbackScript(int result, String tag) {
        // result is an int formatted with %s, so it arrives as a string such as '1'.
        return String.format("$solmare.nativeUtils.adrValidCallback('%s','%s');",result, escapeJsString(tag));
    }

    public static String adrShowCallbackScript(String message, String tag, String sessionId, boolean isReward) {
        // isReward is written as a bare JS boolean; the other three arguments are quoted strings.
        return String.format("$solmare.nativeUtils.adrShowCallback('%s','%s','%s',%s);",escapeJsString(message), escapeJsString(tag), escapeJsString(sessionId), isReward ? "true" : "false");
    }

    private static String escapeJsString(String value) {
        // String.valueOf turns null into the text "null", so null arguments reach JS as that word.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append("\\u").append(String.format("%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
