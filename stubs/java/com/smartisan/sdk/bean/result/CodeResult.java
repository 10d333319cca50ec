// Stand-in for the Smartisan push SDK (com.smartisan.sdk): the answer to a turn on/off request.
package com.smartisan.sdk.bean.result;

public class CodeResult {
    private final int code;
    private final String message;

    public CodeResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** result code, 0 on success */
    public int a() {
        return code;
    }

    /** message */
    public String b() {
        return message;
    }
}
