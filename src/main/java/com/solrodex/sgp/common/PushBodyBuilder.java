package com.solrodex.sgp.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * プッシュトークン登録のフォーム本文を作る。
 */
public class PushBodyBuilder {

    /** 例: token=t&auth_code=a&term_id=1 (null は空文字) */
    public static String build(String token, String authCode, String termId) throws UnsupportedEncodingException {
        return "token=" + encode(token) + "&auth_code=" + encode(authCode) + "&term_id=" + encode(termId);
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
