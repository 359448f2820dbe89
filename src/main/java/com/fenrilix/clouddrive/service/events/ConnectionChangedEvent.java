/*
 * Immutable event telling listeners whether a connection is now available.
 */
package com.fenrilix.clouddrive.service.events;

public class ConnectionChangedEvent
{
	private final boolean connected;

	public ConnectionChangedEvent(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isConnected()
	{
		return connected;
	}
}
