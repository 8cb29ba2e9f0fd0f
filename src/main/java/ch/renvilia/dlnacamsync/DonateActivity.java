/*
 * Hosts the donations library's fragment in a plain activity. onCreate builds a DonationsFragment
 * from the static product catalog and a matching values array from resources, and installs it
 * under a fixed tag. onActivityResult later finds the fragment by that tag and hands it the
 * purchase results.
 */
package ch.renvilia.dlnacamsync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.sufficientlysecure.donations.DonationsFragment;

public class DonateActivity extends FragmentActivity {
	// Google Play key, public key for signature verification
	private static final String GOOGLE_PUBKEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	
	/**
	 * Product identifiers handed to the fragment in the same call as the
	 * donation_google_catalog_values resource array, so both lists should keep the same order.
	 */
	private static final String GOOGLE_CATALOG[] = {"dlnacamsync.donation.1",
		"dlnacamsync.donation.2",
		"dlnacamsync.donation.3",
		"dlnacamsync.donation.5",
		"dlnacamsync.donation.10",
		"dlnacamsync.donation.20"
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.donations_activity);
				
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment donationsFragment = 
            DonationsFragment.newInstance(false, true, GOOGLE_PUBKEY, GOOGLE_CATALOG, 
            		getResources().getStringArray(R.array.donation_google_catalog_values), false, null, 
            		null, null, false, null, null, false, null);
		// replace rather than add, so the container holds only one donations fragment; the tag
		// must match the lookup in onActivityResult.
		ft.replace(R.id.donations_activity_container, donationsFragment, "donationsFragment");
		ft.commit();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		FragmentManager fm=getSupportFragmentManager();
		Fragment df = fm.findFragmentByTag("donationsFragment");   
	    // If no fragment carries the tag, the result is dropped.
	    if(df!=null){                                                                   
	        df.onActivityResult(requestCode, resultCode, data);
	    }
	}
}
