package com.fenrilix.clouddrive.service.events;

/**
 * Request to import images.
 */
public class ImportImagesRequest
{
	/**
	 * Carries no data; the request itself is the signal.
	 */
	public ImportImagesRequest()
	{
	}
}
