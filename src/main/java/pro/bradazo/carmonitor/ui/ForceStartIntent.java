/*
 * An Intent to a target class that always carries "forceStart" set to true.
 */
package pro.bradazo.carmonitor.ui;

import android.content.Context;
import android.content.Intent;

class ForceStartIntent extends Intent {
	final ChooseDeviceClickListener owner;

	ForceStartIntent(ChooseDeviceClickListener owner, Context context, Class target) {
		super(context, target);
		this.owner = owner;
		this.putExtra("forceStart", true);
	}
}
