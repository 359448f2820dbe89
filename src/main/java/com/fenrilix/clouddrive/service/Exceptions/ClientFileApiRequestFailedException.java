package com.fenrilix.clouddrive.service.Exceptions;

/**
 * Thrown when a client file API request fails.
 */
public class ClientFileApiRequestFailedException extends Exception
{

}
