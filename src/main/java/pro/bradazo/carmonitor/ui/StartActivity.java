/*
 * Decides the first screen at launch from the user session. An unregistered user gets
 * SetupFragment. A registered user with a profile is sent to BradazoActivity if a device address
 * is saved, or to SplashScreenActivity otherwise, and this activity finishes. A registered user
 * without a profile gets MainFragment.
 */
package pro.bradazo.carmonitor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.fragments.MainFragment;
import pro.bradazo.carmonitor.ui.fragments.SetupFragment;

public class StartActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SherlockFragment fragment;
		
		super.onCreate(savedInstanceState);
  		
        setContentView(R.layout.start);
        
        if (!BradazoApp.getUserSession().isRegistered()) {
        	fragment = new SetupFragment();
        } else {        	
        	if (BradazoApp.getUserSession().hasProfile()) {
        		startActivity(BradazoApp.getUserSession().hasDeviceAddress() ? new Intent(this, BradazoActivity.class) : new Intent(this, SplashScreenActivity.class));
        		
        		finish();
    			// Returning here skips the fragment transaction, because this activity is already
    			// finishing.
    			return;        		
        	} 
        
        	fragment = new MainFragment();
        }
        
		// The chosen fragment replaces whatever is in the container, with no transition animation.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(R.id.startFragmentContainer, fragment);
	    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
	    ft.commit();

	}

}
