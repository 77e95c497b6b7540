/*
 * Notification ids, with separate values for the installer and the CAS manager.
 */
package com.zenvarel.jcas.dtvcommon;

public class Constants {
    public static final int NOTIFICATION_ID_INSTALLER = 1;
    public static final int NOTIFICATION_ID_CAS_MANAGER = 2;
}
