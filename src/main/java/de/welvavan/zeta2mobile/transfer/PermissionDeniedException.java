package de.welvavan.zeta2mobile.transfer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import de.welvavan.zeta2mobile.connect.Method;

import java.io.IOException;

/**
 * {@link PermissionDeniedException} will be thrown if storage permission is denied by the user.
 */
public class PermissionDeniedException extends IOException {

	/**
	 * Fixed text, whatever constructor was used.
	 */
	@Override
	public String getMessage() {
		return "I/O permission denied.";
	}

	/**
	 * If the current Android version requires WRITE_EXTERNAL_STORAGE permission
	 * for the app and if that permission is not granted, throws a PermissionDeniedException.
	 * @param context The context used for checking the permission
	 * @throws PermissionDeniedException
	 */
	public static void throwOnMissingWritePermission(Context context) throws PermissionDeniedException {
		Method.begin(context);
		try {
			// Runtime permissions exist only from API 23 (M); before that, write access is granted
			// at install time and nothing is checked.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  
					&&  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED)
				throw new PermissionDeniedException();
			
			Method.end();
		} catch (PermissionDeniedException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}		
	}

}
