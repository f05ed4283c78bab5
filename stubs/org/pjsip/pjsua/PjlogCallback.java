// Stand-in for the SWIG director class PjlogCallback of the native pjsua library (which cannot run
// here): receives pjsip's log lines. The pjsua stand-in writes no log, so it never calls it.
package org.pjsip.pjsua;

public class PjlogCallback {

    public void callLog(int level, String str, int len) {
    }
}
