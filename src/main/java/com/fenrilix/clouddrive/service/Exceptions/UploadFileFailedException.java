/*
 * Exception for a failed upload that records the file name and one of the Error codes. The code is
 * either given directly or worked out from a wrapped cause. The Throwable constructor only ever
 * sets NO_SPACE_ON_DRIVE. Otherwise the code stays UNKNOWN_ERROR, so UPLOAD_ALREADY_EXISTS comes
 * only from the int constructor.
 */
package com.fenrilix.clouddrive.service.Exceptions;

import android.os.Build;
import android.support.annotation.IntDef;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Thrown when a file upload fails.
 * Carries an error code that can be interpreted.
 */
public class UploadFileFailedException extends Exception
{
	@IntDef({UNKNOWN_ERROR, NO_SPACE_ON_DRIVE, UPLOAD_ALREADY_EXISTS})
	@Retention(RetentionPolicy.SOURCE)
	public  @interface Error
	{
	}

	public static final int UNKNOWN_ERROR           = 0;
	public static final int NO_SPACE_ON_DRIVE       = 1;
	public static final int UPLOAD_ALREADY_EXISTS   = 2;

	private int error = UNKNOWN_ERROR;
	private String fileName = null;

	public UploadFileFailedException(@Error int error, String fileName)
	{
		this.error = error;
		this.fileName = fileName;
	}

	public UploadFileFailedException(Throwable e, String fileName)
	{
		super(e);
		this.fileName = fileName;

		if (!(e instanceof IOException)) return;

		Throwable cause = e.getCause();

		if (cause == null) return;

		// From API 21 the errno is compared directly; older platforms have no ErrnoException, so
		// the cause's message text is searched for ENOSPC instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if ((cause instanceof ErrnoException && ((ErrnoException) cause).errno == OsConstants.ENOSPC))
				error = NO_SPACE_ON_DRIVE;
		}
		else
		{
			if (cause.getMessage() == null) return;
			if (cause.getMessage().contains("ENOSPC"))
				error = NO_SPACE_ON_DRIVE;
		}
	}

	public int getErrorCode()
	{
		return error;
	}

	public String getFileName()
	{
		return fileName;
	}
}
