/*
 * Stand-in for the set-top box's control API (android.innoapi), which is not to be had off the
 * device. It keeps the cursor mode it is given. setVerify() answers -1, never the value that
 * FileExplorerActivity's device check wants, so that check stays in force.
 */
package android.innoapi;

import android.content.Context;

public class InnoControlApi {

    private int mCursorMode;

    public InnoControlApi(Context context) {
    }

    public void setCursorMode(int mode) {
        mCursorMode = mode;
    }

    public int setVerify() {
        return -1;
    }
}
