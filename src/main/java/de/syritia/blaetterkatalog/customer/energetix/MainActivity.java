/*
 * GameActivity subclass that keeps its latest constructed instance statically; getInstance returns
 * null before any instance exists.
 */
package de.syritia.blaetterkatalog.customer.energetix;

import org.velritor.nme.GameActivity;

public class MainActivity extends GameActivity {
	private static MainActivity mSelf = null;

	public MainActivity() {
		mSelf = this;
	}

	public static MainActivity getInstance() {
		return mSelf;
	}

}
