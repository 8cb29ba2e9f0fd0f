/*
 * Stand-in for the donations library's DonationsFragment, which no registry here serves. Billing is
 * not rebuilt: it lists the Google catalog's labels, and every donation is answered unpaid.
 */
package org.sufficientlysecure.donations;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DonationsFragment extends Fragment {
	private static final String ARG_GOOGLE_CATALOG_VALUES = "googleCatalogValues";
	private TextView status;

	public static DonationsFragment newInstance(boolean debug, boolean googleEnabled, String googlePubkey,
			String[] googleCatalog, String[] googleCatalogValues, boolean paypalEnabled, String paypalUser,
			String paypalCurrencyCode, String paypalItemName, boolean flattrEnabled, String flattrProjectUrl,
			String flattrUrl, boolean bitcoinEnabled, String bitcoinId) {
		DonationsFragment fragment = new DonationsFragment();
		Bundle args = new Bundle();
		// Only the catalog labels are kept; the library's fragment also uses the other arguments
		// to offer PayPal, Flattr and Bitcoin and to start Google billing.
		args.putStringArray(ARG_GOOGLE_CATALOG_VALUES, googleCatalogValues);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		for (final String label : getArguments().getStringArray(ARG_GOOGLE_CATALOG_VALUES)) {
			Button button = new Button(getActivity());
			button.setText(label);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					status.setText("Not paid: " + label);
				}
			});
			layout.addView(button);
		}
		status = new TextView(getActivity());
		layout.addView(status);
		return layout;
	}

	// A billing result that the activity forwards: without billing it is never a payment.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		status.setText("Not paid (billing result " + resultCode + ")");
	}
}
