/*
 * Shows the camera items passed in the launching intent as a multi-select thumbnail grid, and
 * copies a chosen subset to a per-camera destination folder through CameraSyncService. On API 21+
 * the folder comes from the document-tree picker and is held as a DocumentFile with a persisted
 * URI grant; below that it comes from a file picker and is held as a File. Either form is stored
 * per camera UUID in PrefStore. The adapter marks items already in the folder, and copying starts
 * and binds the service, whose progressUpdate and completed callbacks drive a progress dialog and
 * refresh the grid.
 */
package ch.renvilia.dlnacamsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.support.v4.provider.DocumentFile;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;

public class GalleryActivity extends Activity implements CameraSyncServiceCallback {
	/**
	 * Intent extra keys read in onCreate and reused when the copy job's intent for the service is
	 * built.
	 */
	public static String KEY_LIST_CAMERA_ITEM_INFO = "LIST_CAMERA_ITEM_INFO";
	public static String KEY_CAMERA_UUID = "CAMERA_UUID";
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; showProgressDialog reads
	 * progress from it.
	 */
	private CameraSyncService cameraSyncService;	
	/**
	 * Non-null only between initServiceConnection and unbindService, so it also marks whether a
	 * binding is open.
	 */
	private ServiceConnection cameraSyncServiceConnection;
	
	private ArrayList<CameraItemInfo> listCameraItemInfo;
	private TextView txtDestinationFolder;
	private ImageOptions imageOptions;
	private ImageOptions imageOptionsNoAnimation;
	private CameraItemInfoAdapter adapter;
	private GridView imageGrid;
	
	/**
	 * API 21+ destination; on older versions destinationDirectoryFile is used instead, and only
	 * one of the two is set per run.
	 */
	private DocumentFile destinationDirectory;	
	private Uri destinationDirectoryUri;
	private File destinationDirectoryFile;	
	String destinationDirectoryPath;
	
	private ProgressDialog progressDialog;
	
	private static String KEY_IMAGE_GRID_STATE = "ImageGridState";
	private static String KEY_IMAGE_GRID_CHECKED_ITEMS = "ImageGridCheckedItems";
	
	private String deviceUuid;
	private AQuery aq;
	/**
	 * Snapshot of the destination folder's files, keyed by name, rebuilt by refreshDocumentFiles;
	 * it stays null on the pre-21 path because destinationDirectory is never set there.
	 */
	private HashMap<String, DocumentFile> destinationDirectoryDocumentFiles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gallery);
		aq = new AQuery(this);
		// Limits AQuery to one network thread, so thumbnails are fetched one at a time.
		AjaxCallback.setNetworkLimit(1);
		getActionBar().setDisplayHomeAsUpEnabled(true); // Zurück-Pfeil im Titel
		txtDestinationFolder = (TextView) findViewById(R.id.gallery_destination_folder_textview);
		
		txtDestinationFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0 marks the document-tree picker and 1 the file picker;
				// onActivityResult branches on these codes.
				if (Build.VERSION.SDK_INT >= 21) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					startActivityForResult(intent, 0);
				} else {
					Intent i = new Intent(GalleryActivity.this, FilePickerActivity.class);
					i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
					i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
					// Configure initial directory by specifying a String.
					i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

					startActivityForResult(i, 1);
				}
			}
		});
	
		// Requires the launching intent to carry the serialized item list and the camera UUID.
		Bundle bundle = getIntent().getExtras();
		listCameraItemInfo = (ArrayList<CameraItemInfo>)bundle.getSerializable(KEY_LIST_CAMERA_ITEM_INFO);
		deviceUuid = bundle.getString(KEY_CAMERA_UUID);
		
		// The stored string is a tree URI on API 21+ and a plain path below, matching what
		// onActivityResult and testAndSetFilePath save.
		String path = PrefStore.getDeviceDirectory(this, deviceUuid);
		if (path != null) {
			if (Build.VERSION.SDK_INT >= 21) {
				destinationDirectoryUri = Uri.parse(path);
				try {
					destinationDirectory = DocumentFile.fromTreeUri(this, destinationDirectoryUri);
					// A stored folder that no longer exists loses its grant and its preference, so
					// the user has to pick a new one.
					if (!destinationDirectory.exists()) {
						releaseUriPermission(destinationDirectoryUri);
						destinationDirectory = null;
						PrefStore.setDeviceDirectory(this, null, deviceUuid);
					} else {
						txtDestinationFolder.setText(destinationDirectory.getName());
					}
				} catch (IllegalArgumentException iae) {
					// gespeicherter URI ist ungültig
					destinationDirectoryUri = null;
				}
			} else {
				// The pre-21 path is used as stored, without checking that it still exists.
				destinationDirectoryFile = new File(path);
				txtDestinationFolder.setText(path);
			}
		}
			
		imageOptions = new ImageOptions();
        imageOptions.memCache = false;
        imageOptions.fileCache = true;
        imageOptions.animation = AQuery.FADE_IN;

        // Both call sites in the adapter use this option set: disk cache on, memory cache off, no
        // fade-in.
        imageOptionsNoAnimation = new ImageOptions();
        imageOptionsNoAnimation.memCache = false;
        imageOptionsNoAnimation.fileCache = true;
		
		imageGrid = (GridView)findViewById(R.id.gallery_gridview);
		// A long press enters action mode handled by MultiChoiceModeListener; plain taps then
		// toggle items.
		imageGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		imageGrid.setMultiChoiceModeListener(new MultiChoiceModeListener());
		imageGrid.setFastScrollEnabled(true);
		// The adapter wraps the same list object, so grid positions equal indices into
		// listCameraItemInfo in the action handlers.
		adapter = new CameraItemInfoAdapter(this, R.layout.gallery_item, listCameraItemInfo);
		imageGrid.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_gallery, menu);
		
		// Hides whichever item menu_gallery defines last, so this depends on that menu's order.
		MenuItem itemInvisible = menu.getItem(menu.size() - 1);
		itemInvisible.setVisible(false);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	case android.R.id.home: // <- Zurücksprung
	    		onBackPressed();
	    		return true;
	    	case R.id.action_refresh:
	    		refreshImageGrid();
	    		return true;
			case R.id.action_settings:
				Intent intent = new Intent(getBaseContext(), PreferencesActivity.class);
				startActivity(intent);
				return true;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
		
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Document-tree result: the old folder's grant is released first so that grants for
		// abandoned folders are not kept.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			// Bei Verzeichniswechsel einstellen
			if (destinationDirectoryUri != null) {
				releaseUriPermission(destinationDirectoryUri);
			}

			destinationDirectoryUri = data.getData();
			// Only the read and write bits the picker actually granted are taken; a persistable
			// grant keeps access across restarts.
			final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			getContentResolver().takePersistableUriPermission(destinationDirectoryUri, takeFlags);
			PrefStore.setDeviceDirectory(this, destinationDirectoryUri.toString(), deviceUuid);

			destinationDirectory = DocumentFile.fromTreeUri(this, destinationDirectoryUri);      
			txtDestinationFolder.setText(destinationDirectory.getName());
			// The file map is rebuilt before the grid redraws, because getView reads it for the
			// downloaded icon.
			refreshDocumentFiles();
			refreshImageGrid();
    	} else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {		
			// FilePicker liefert Content-URIs seines FileProviders; testAndSetFilePath macht daraus die Datei
    		if (data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
    			// ClipData exists from API 16; older versions read the picker's EXTRA_PATHS string
    			// list instead.
    			if (Build.VERSION.SDK_INT >= 16) {
	    			ClipData clipData = data.getClipData();
	    		    if (clipData != null) {
	    		        for(int i = 0; i < clipData.getItemCount(); i++){
	    		            Uri uri = clipData.getItemAt(i).getUri();
	    		            testAndSetFilePath(uri);
	    		        }
	    		    }
    			} else {
    				ArrayList<String> filePaths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);
                    if (filePaths != null) {
                        for (String path: filePaths) {
                            Uri uri = Uri.parse(path);
                            testAndSetFilePath(uri);
                        }
                    }
    			}
    		    
    		} else {
    			Uri uri = data.getData();
    			testAndSetFilePath(uri);
    		}
    	}
	}

	/**
	 * Converts the picker URI to a File and proves the folder is writable by creating and deleting
	 * a probe file. The folder is saved and the grid refreshed only on success; an IOException
	 * just shows a toast and keeps the old folder.
	 */
	private void testAndSetFilePath(Uri uri) {
		File directory = Utils.getFileForUri(uri);
		// Testen ob Verzeichnis beschrieben werden kann
		File testFile = new File(directory, "WriteTest.bak");
		try {
			testFile.createNewFile();
			testFile.delete();
			PrefStore.setDeviceDirectory(this, directory.toString(), deviceUuid);
	 	  	txtDestinationFolder.setText(directory.toString());
	   	  	destinationDirectoryFile = directory;
	   	  	// Does nothing here on pre-21, since destinationDirectory stays null on that path.
	   	  	refreshDocumentFiles();
	   	  	refreshImageGrid();
		} catch (IOException e) {
			Toast.makeText(this, R.string.toast_cannot_write_directory, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void progressUpdate(final int progress, final int maxProgress, final String currentFile) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.setProgress(progress);
					progressDialog.setMax(maxProgress);
					progressDialog.setMessage(String.format(getString(R.string.text_copy_progress), currentFile));
				}
			}
	    });			
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Rebinds only to a service that is already running, such as after rotation;
		// onServiceConnected then shows the dialog or calls completed.
		if (StaticFunctions.isMyServiceRunning(this, CameraSyncService.class)) {
			// Service an die Activity binden, da der Dienst bereits aktiv ist
			initServiceConnection();
			Intent intent = new Intent(this, CameraSyncService.class);
			bindService(intent, cameraSyncServiceConnection, Context.BIND_AUTO_CREATE);			
		}	
		
		// Refreshed on every start so the downloaded icons reflect files changed while the
		// activity was hidden.
		refreshDocumentFiles();
		refreshImageGrid();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The dialog is dismissed and the binding dropped; the service keeps running because it
		// was started with startService.
		if (progressDialog != null){
	        progressDialog.dismiss();
		}
		
		unbindService();
    }
	
	@Override
	public void completed() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		unbindService();
		refreshDocumentFiles();
		refreshImageGrid();
	}
	
	// speichert den aktuellen Status, damit er nach einer Orientierungsänderung wieder hergestellt werden kann
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		
		outState.putParcelable(KEY_IMAGE_GRID_STATE, imageGrid.onSaveInstanceState());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		
		// Restores the grid state saved under KEY_IMAGE_GRID_STATE.
		imageGrid.onRestoreInstanceState(savedInstanceState.getParcelable(KEY_IMAGE_GRID_STATE));
	}
	
	private void releaseUriPermission(Uri uri) {
		try {
    		getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Exception e) {
			// no permission -> ignore
		}
	}
	
    /**
     * Rebuilds the grid without losing the user's place. The scroll state and a copy of the
     * checked positions are taken before the adapter is reset, then written back. Example: with
     * items 2 and 5 checked out of 10, the loop sets 2 and 5 true and the rest false, because
     * SparseBooleanArray.get returns false for missing keys.
     */
    public void refreshImageGrid() { 
    	Parcelable state = imageGrid.onSaveInstanceState();
    	SparseBooleanArray checked = imageGrid.getCheckedItemPositions().clone();
    	
    	adapter.notifyDataSetChanged();
    	imageGrid.invalidateViews();
        imageGrid.setAdapter(adapter);
        
        imageGrid.onRestoreInstanceState(state);
        
        for (int i = 0; i < imageGrid.getCount(); i++) {
        	imageGrid.setItemChecked(i, checked.get(i));
        }        	
    }
    
    /**
     * Only the API 21+ path uses the map; the pre-21 adapter checks each File directly.
     */
    private void refreshDocumentFiles() {
    	if (destinationDirectory != null) {
    		destinationDirectoryDocumentFiles = StaticFunctions.getDocumentFileHashMap(destinationDirectory);
    	}
    }
    
    /**
     * With no map yet, every item counts as not downloaded.
     */
    private boolean getDocumentFileExists(String filename) {
    	if (destinationDirectoryDocumentFiles != null) {
    		return destinationDirectoryDocumentFiles.containsKey(filename);
    	}
    	
    	return false;
    }

	/**
	 * The null guard keeps a second call from unbinding twice, since unbindService throws for a
	 * connection that is not bound; both onStop and completed call it.
	 */
	private void unbindService() {
		if (cameraSyncServiceConnection != null) {
			unbindService(cameraSyncServiceConnection);
			cameraSyncServiceConnection = null;
		}
	}	
	
	/**
	 * Reads the current progress from the bound service, so it must run only after
	 * onServiceConnected has set cameraSyncService. The dialog cannot be dismissed by back; its
	 * cancel button fires the service's cancel PendingIntent instead.
	 */
	private void showProgressDialog() {
    	progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(cameraSyncService.getCurrentFileProgress());
        progressDialog.setMax(cameraSyncService.getMaxCurrentFileProgress());
        progressDialog.setMessage(String.format(getString(R.string.text_copy_progress), cameraSyncService.getProgressText()));
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PendingIntent cancelIntent = CameraSyncService.getCancelIntent(GalleryActivity.this);
				try {
					cancelIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A failed cancel is reported through ACRA and the dialog stays open.
					ACRA.getErrorReporter().handleException(e);		
					e.printStackTrace();
				}
			}          	
        });
    	
    	progressDialog.show();
	}
    
    private void initServiceConnection() {
		cameraSyncServiceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				cameraSyncService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cast holds only for CameraSyncService's own binder.
				CameraSyncService.CameraSyncServiceBinder csBinder = (CameraSyncService.CameraSyncServiceBinder)binder; 
				cameraSyncService = csBinder.getService();
				
				// A job that finished while unbound goes straight to completed. Otherwise the
				// dialog is created before the callback is registered, so the first progressUpdate
				// finds a non-null dialog.
				if (cameraSyncService.getCompleted()) {
					completed();
				} else {
					showProgressDialog();
					cameraSyncService.setCallback(GalleryActivity.this);	
				}
			}
		};
    }
    
	private class CameraItemInfoAdapter extends ArrayAdapter<CameraItemInfo>{

		public CameraItemInfoAdapter(Context context, int resource, ArrayList<CameraItemInfo> items) {
			super(context, resource, items);
		}	
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A fresh view is inflated and initialised; the cast requires gallery_item's root to
			// be a CheckableGalleryItem.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.gallery_item, null);
				// ImageView erst nach aufblasen der XML-Datei möglich
				((CheckableGalleryItem)view).init();
			} else {
				// The tag holds the position whose image was loaded into this view. Example: a
				// recycled view tagged 7 asked for position 7 is returned untouched; asked for 12
				// it is rebound.
				if (view.getTag() != null) {
					// ImageView wird nur aktualisiert, wenn es sich zugehörige Element auch geändert hat
					// macht das entscheidende Element bei der Performance aus!
					int cameraItemInfoNumber = (int)view.getTag();
					if (cameraItemInfoNumber == position) {
						return view;
					}
				}
			}
	
			ImageView imageView = (ImageView) view.findViewById(R.id.gallery_item_imageview);
			ImageView videoIconImageView = (ImageView) view.findViewById(R.id.gallery_item_videoicon_imageview);
			ImageView downloadedIconImageView = (ImageView) view.findViewById(R.id.gallery_item_downloadedicon_imageview);
			TextView txtView = (TextView) view.findViewById(R.id.gallery_item_textview);
			
			CameraItemInfo cameraItemInfo = listCameraItemInfo.get(position);
			txtView.setText(cameraItemInfo.getFileName());
			if (cameraItemInfo.getItemType() == CameraItemType.IMAGE) {
				videoIconImageView.setVisibility(View.INVISIBLE);
			} else {
				videoIconImageView.setVisibility(View.VISIBLE);
			}
			
			// The old image and position tag are cleared so a recycled view never briefly shows
			// another item's picture, nor keeps a position whose binding it no longer shows.
			view.setTag(null);
			imageView.setImageDrawable(null);
			
			// The downloaded icon comes from a map lookup by name and extension on API 21+, and
			// from File.exists against the destination below that.
			if (Build.VERSION.SDK_INT >= 21) {
				if (destinationDirectoryDocumentFiles != null) {					
					if (getDocumentFileExists(cameraItemInfo.getFileNameAndExtension())) {
						downloadedIconImageView.setVisibility(View.VISIBLE);
					} else {
						downloadedIconImageView.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				if (destinationDirectoryFile != null) {
					File file = new File(destinationDirectoryFile, cameraItemInfo.getFileNameAndExtension()); 
					if (file.exists()) {
						downloadedIconImageView.setVisibility(View.VISIBLE);
					} else {
						downloadedIconImageView.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			// Für Videos oder wenn in den Einstellungen gewählt nur kleine Vorschaubilder laden
			String imageUrl;
			// Example: a photo with the small-images preference off gets the medium image; any
			// movie, or any item with the preference on, gets the small one.
			if (cameraItemInfo.getItemType() != CameraItemType.MOVIE && !PrefStore.getGalleryLoadSmallImages(getContext())) {
				imageUrl = cameraItemInfo.getMediumImageUri();
			} else {
				imageUrl = cameraItemInfo.getSmallImageUri();
			}
			
			// Images already cached load at once and tag the view with its position.
			Bitmap cachedBitmap = aq.getCachedImage(imageUrl);
			if (cachedBitmap != null) {
				aq.id(imageView).image(imageUrl, imageOptionsNoAnimation);
				// Tag speichert hier den Index des Bildes, somit kann später das Bild gecheckt werden
				view.setTag(position);
			} else {				
				// While AQuery delays loading during a fast scroll, the tag stays null, so the
				// next getView for this position rebinds and loads the image.
				if (!aq.shouldDelay(position, view, parent, imageUrl)) {
					aq.id(imageView).image(imageUrl, imageOptionsNoAnimation);	
					// Tag speichert hier den Index des Bildes, somit kann später das Bild gecheckt werden
					view.setTag(position);
				}
			}				

			return view;
		}
	}
	
	/**
	 * Drives the action mode of the multi-select grid: select-all variants, and copying the
	 * checked items.
	 */
	public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        getMenuInflater().inflate(R.menu.gallery_menu_select, menu);
	        // Title shows checked over total, for example "3/40".
	        setTitle(mode);
	        return true;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return true;
	    }

	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	// Live check state of the grid, read only by the copy action.
	    	SparseBooleanArray checkedItems = imageGrid.getCheckedItemPositions();
	    	ArrayList<CameraItemInfo> itemsToSync = new ArrayList<CameraItemInfo>();	    		
	    	
	    	switch (item.getItemId()) {	            	
        	case R.id.action_select_all:
    	    	for (int i = 0; i < imageGrid.getCount(); i++) {	        
    	    		imageGrid.setItemChecked(i, true);		        
    	    	} 
  	        	return true;
        	case R.id.action_select_all_photos:
        		// Replaces the selection rather than adding to it: only images end up checked, all
        		// other items are cleared.
        		for (int i = 0; i < imageGrid.getCount(); i++) {	
        			boolean valueToSet = listCameraItemInfo.get(i).getItemType() == CameraItemType.IMAGE;
    	    		imageGrid.setItemChecked(i, valueToSet);		        
    	    	} 
	            return true;
        	case R.id.action_select_all_videos:
        		for (int i = 0; i < imageGrid.getCount(); i++) {
        			boolean valueToSet = listCameraItemInfo.get(i).getItemType() == CameraItemType.MOVIE;
    	    		imageGrid.setItemChecked(i, valueToSet);		        
    	    	} 
  	            return true;
  	        case R.id.action_copy_selected:
  	        	// Without a destination for the current API path, a toast is shown and the action
  	        	// mode stays open.
  	        	if (Build.VERSION.SDK_INT >= 21) {
  	        		if (destinationDirectory == null) {
			    	    Toast.makeText(GalleryActivity.this, R.string.toast_please_select_destination_directory, Toast.LENGTH_LONG).show();
			    	    return true;
  	        		}
  	        	} else {
  	        		if (destinationDirectoryFile == null) {
			    	    Toast.makeText(GalleryActivity.this, R.string.toast_please_select_destination_directory, Toast.LENGTH_LONG).show();
			    	    return true;
  	        		}
  	        	}
  	        		
  	        	// Starts a job only when no sync service is running; otherwise the tap does
  	        	// nothing and the mode stays open.
  	        	if (!StaticFunctions.isMyServiceRunning(GalleryActivity.this, CameraSyncService.class)) {
	    	    	// Service läuft aktuell nicht
	    	    	for (int i = 0; i < imageGrid.getCount(); i++) {	    	    		
	    	    		if (checkedItems.get(i)) {
	    	    			CameraItemInfo cameraItemInfo = listCameraItemInfo.get(i);
       		                itemsToSync.add(cameraItemInfo);
	    	    		}
	    	    	}	
      		    	
      		    	Intent intentService = new Intent(GalleryActivity.this, CameraSyncService.class);
      		    	intentService.setAction("ch.renvilia.dlnacamsync.CameraSyncService.START");
      		    	// The service receives the selected items, the full list, the camera UUID and
      		    	// the destination, a Uri on API 21+ or a path string below, under the same
      		    	// key.
      		    	intentService.putExtra("ITEMS_TO_SYNC", itemsToSync);
      		    	intentService.putExtra(KEY_LIST_CAMERA_ITEM_INFO, listCameraItemInfo);
      		    	intentService.putExtra(KEY_CAMERA_UUID, deviceUuid);
      		    	if (Build.VERSION.SDK_INT >= 21) {
      		    		intentService.putExtra("DESTINATION_DIRECTORY_URI", destinationDirectory.getUri());
      		    	} else {
      		    		intentService.putExtra("DESTINATION_DIRECTORY_URI", destinationDirectoryFile.getPath());
      		    	}
      		    	// Started before binding, so the job outlives this activity; the binding then
      		    	// triggers onServiceConnected, which shows the progress dialog.
      		    	startService(intentService);
      		    	
      		    	initServiceConnection();	    		    	
      		    	bindService(intentService, cameraSyncServiceConnection, Context.BIND_AUTO_CREATE);
      		    	mode.finish();
  	        	}
  	            return true;
	    	// Any other item is consumed without action.
	    	default:
	            return true;
	    	}
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	        // Do nothing, action mode is finishing	    	
	    }

	    @Override
	    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
	        setTitle(mode);
	    }
	   
	    /**
	     * Called on creation and after every check change, so the count stays current.
	     */
	    private void setTitle(ActionMode mode) {
	        mode.setTitle(String.format("%s/%s", imageGrid.getCheckedItemCount(), listCameraItemInfo.size())); 
	    }
	}	
}
