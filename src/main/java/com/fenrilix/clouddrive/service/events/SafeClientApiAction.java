package com.fenrilix.clouddrive.service.events;

/**
 * This is the base class for the actions to be performed on the clientfile
 * We use subtyping and actions accordingly
 */
public class SafeClientApiAction {
}
