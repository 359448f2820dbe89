/*
 * Empty class with no fields or methods, so only its type carries meaning.
 */
package com.fenrilix.clouddrive.service.events.sync;

public class ImportNeedsPermission {
}
