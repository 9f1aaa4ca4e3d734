/*
 * Records which of the three MethodChannel.Result callbacks fired and what it carried; all three
 * set answered, so a test can tell no answer from a null success.
 */
package com.fenbenex.alrite_mobile;

import io.flutter.plugin.common.MethodChannel;

/** What the Dart side receives for one call. */
class Reply implements MethodChannel.Result {
    boolean answered;
    Object value;
    String errorCode;
    boolean notImplemented;

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answered = true;
        this.errorCode = errorCode;
    }

    @Override
    public void notImplemented() {
        answered = true;
        notImplemented = true;
    }
}
