// Stand-in for the Smartisan push SDK (com.smartisan.sdk): the answer to a register/unregister request.
package com.smartisan.sdk.bean.result;

public class TokenResult {
    private final int code;
    private final String message;
    private final String token;

    public TokenResult(int code, String message, String token) {
        this.code = code;
        this.message = message;
        this.token = token;
    }

    /** result code, 0 on success */
    public int a() {
        return code;
    }

    /** message */
    public String b() {
        return message;
    }

    /** token, empty when there is none */
    public String e() {
        return token;
    }
}
