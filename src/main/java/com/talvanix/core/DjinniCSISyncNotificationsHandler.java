package com.talvanix.core;

/**
 * Receives sync notifications; set with DjinniCSICore.SetSyncNoficationsHandler.
 */
public abstract class DjinniCSISyncNotificationsHandler {
}
