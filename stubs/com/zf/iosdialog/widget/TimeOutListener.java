/*
 * Replacement for the loading-dialog library the app was built with (not served by any registry):
 * the listener a LoadingDialog calls when it is still showing after its timeout.
 */
package com.zf.iosdialog.widget;

public interface TimeOutListener {
    void timeOutConnectError();
}
