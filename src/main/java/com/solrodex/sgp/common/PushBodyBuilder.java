/*
 * Joins the token, auth code and term ID into a form body, each value UTF-8 encoded through
 * HttpConnections.urlEncode so separators inside values cannot split fields.
 */
package com.solrodex.sgp.common;

import com.solrodex.sgp.net.HttpConnections;

/**
 * プッシュトークン登録のフォーム本文を作る。
 */
public class PushBodyBuilder {

    /** 例: token=t&auth_code=a&term_id=1 (null は空文字) */
    public static String build(String token, String authCode, String termId) {
        return "token=" + HttpConnections.urlEncode(token) + "&auth_code=" + HttpConnections.urlEncode(authCode)
                + "&term_id=" + HttpConnections.urlEncode(termId);
    }
}
