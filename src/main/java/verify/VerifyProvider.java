/*
 * Declares two operations: starting a verification for an activity with a VerifyParam and a
 * callback, and reporting a version name.
 */
package verify;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.platform.usercenter.sdk.verifysystembasic.callback.VerifySysCallBack;
import com.platform.usercenter.sdk.verifysystembasic.data.VerifyParam;

public interface VerifyProvider {
     /**
      * Implementations may throw PackageManager.NameNotFoundException, which callers must handle.
      */
     void startVerifyForResult(Activity activity, VerifyParam verifyParam,VerifySysCallBack callback) throws PackageManager.NameNotFoundException;
     String getVersionName();
}
