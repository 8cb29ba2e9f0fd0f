/*
 * Builds DonateActivity through Robolectric and checks the donations fragment it hosts. The test
 * expects one button per catalog entry, in order, then a status text, then the unpaid answer to a
 * click, and finally the handling of an activity result.
 */
package ch.renvilia.dlnacamsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

	@Test
	public void showsTheCatalogLabelsAnswersUnpaidAndForwardsResults() {
		DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("donationsFragment");
		assertEquals(R.id.donations_activity_container, fragment.getId());
		ViewGroup view = (ViewGroup) fragment.getView();
		String[] labels = activity.getResources().getStringArray(R.array.donation_google_catalog_values);
		assertEquals(6, labels.length);
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((Button) view.getChildAt(i)).getText().toString());
		}
		// The status text is the child right after the buttons, index 6 for six labels.
		TextView status = (TextView) view.getChildAt(labels.length);

		view.getChildAt(3).performClick();
		assertEquals("Not paid: " + labels[3], status.getText().toString());
		// The result goes to the activity, not to the fragment, so a changed status shows that the
		// activity passes it on.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
		assertTrue(status.getText().toString().contains("billing result 0"));
	}
}
