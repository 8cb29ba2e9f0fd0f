/*
 * Keeps the checked state in a field and mirrors it on an overlay view, which the GridView toggles
 * through Checkable in its multi-choice mode.
 */
package ch.renvilia.dlnacamsync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Root view of a grid cell. The grid checks it in multi-select, and an overlay shows the state.
 */
public class CheckableGalleryItem extends FrameLayout implements Checkable {
	private boolean checked;
	private View checkedView;
	
	public CheckableGalleryItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Erst nach dem Aufblasen der XML-Datei aufrufen
	public void init() {
		checkedView = findViewById(R.id.gallery_item_checked_view);
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}
	
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Only init looks up checkedView, so setChecked must not run before it. INVISIBLE keeps
		// the overlay's space in the layout.
		checkedView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
