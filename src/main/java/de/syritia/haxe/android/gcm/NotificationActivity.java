/*
 * Subclasses MainActivity without adding or overriding anything, so it behaves exactly like it.
 */
package de.syritia.haxe.android.gcm;

import de.syritia.blaetterkatalog.customer.energetix.MainActivity;

public class NotificationActivity extends MainActivity 
{
}
