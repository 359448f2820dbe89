package com.fenrilix.clouddrive.service.Exceptions;

import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;

/**
 * Helps to tell whether an IOException was caused by missing space on the device (ENOSPC).
 */
public class NotEnoughSpaceOnDeviceException extends Exception
{
	/**
	 * Returns true only for an IOException whose cause, or whose own message when there is no
	 * cause, points to ENOSPC; any other throwable, including null, gives false.
	 */
	public static boolean isNotEnoughSpaceOnDeviceException(Throwable th)
	{
		if (!(th instanceof IOException)) return false;

		Throwable cause = th.getCause();

		// Without a cause, the exception's own message is checked
		if (cause == null) return th.getMessage() != null && th.getMessage().contains("ENOSPC");

		// From Lollipop the errno of an ErrnoException cause is compared; older versions fall back
		// to matching "ENOSPC" in the cause's message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return (cause instanceof ErrnoException && ((ErrnoException) cause).errno == OsConstants.ENOSPC);
		}
		else
		{
			if (cause.getMessage() == null) return false;
			if (cause.getMessage().contains("ENOSPC")) return true;
			return false;
		}
	}
}
