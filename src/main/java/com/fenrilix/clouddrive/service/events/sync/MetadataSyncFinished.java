/*
 * Event with no fields, so its type alone carries its meaning.
 */
package com.fenrilix.clouddrive.service.events.sync;

public class MetadataSyncFinished {

    public MetadataSyncFinished() {
    }
}
