/*
 * Switches the device cursor mode through a vendor control API. The constructor tries to build the
 * API object and leaves it null if construction throws or its class is missing. setCursorEnable
 * checks for null on every call and logs instead of calling, and it swallows any exception, so
 * callers never see a failure.
 */
package net.pelbetro.ntobeplayer.utils;

import android.content.Context;
import android.innoapi.InnoControlApi;
import android.util.Log;

public class CursorUtils {

    private static final String TAG = "CursorUtils";

    private InnoControlApi mInnoControlApi = null;
    private Context mContext = null;

    public CursorUtils(Context context) {
        mContext = context;
        // NoClassDefFoundError is an Error, not an Exception, so without the second catch a device
        // lacking the API class would crash here.
        try {
            mInnoControlApi = new InnoControlApi(mContext);
        } catch (Exception e) {
            // control API unavailable on this device
        } catch (NoClassDefFoundError error) {
            // control API unavailable on this device
        }
    }

    public void setCursorEnable(boolean enable) {
        try {
            if (enable) {
                if (mInnoControlApi != null) {
                    // Enabling passes 2 and disabling passes 0; no other mode value is used here.
                    mInnoControlApi.setCursorMode(2);
                }else{
                    Log.d(TAG," CursorEnable Null");
                }


            } else {

                if (mInnoControlApi != null) {
                    mInnoControlApi.setCursorMode(0);
                }else{
                    Log.d(TAG," CursorEnable Null");
                }
            }

        } catch (Exception e) {
        }
    }

}
