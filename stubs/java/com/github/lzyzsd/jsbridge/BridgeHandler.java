// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a handler the page calls by name.
package com.github.lzyzsd.jsbridge;

/** Handles one call from the page; the bridge passes the name the page called, so one handler can serve several names. */
public interface BridgeHandler {
    void handler(String method, String data, CallBackFunction function);
}
