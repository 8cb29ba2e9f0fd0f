/*
 * Runs one copy per ACTION_START intent. onStartCommand reads the item list and the destination
 * from the extras and hands them to a new thread, which streams each item's full-size URI into a
 * file created in the destination. An activity binds through CameraSyncServiceBinder and registers
 * a CameraSyncServiceCallback for live progress. The getters let a newly bound activity read the
 * current file's name, byte count and length, which the copy thread keeps in volatile fields.
 * ACTION_CANCEL only raises a flag that the loop checks, and when the loop ends the completion is
 * posted to the main thread, which informs the callback and stops the service.
 */
package ch.renvilia.dlnacamsync;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Copies the selected camera items into the destination folder on a thread of its own and reports
 * the progress to the bound activity. The destination is a tree Uri on API 21+ and a path below.
 */
public class CameraSyncService extends Service {
	public static final String ACTION_START = "ch.renvilia.dlnacamsync.CameraSyncService.START";
	public static final String ACTION_CANCEL = "ch.renvilia.dlnacamsync.CameraSyncService.CANCEL";
	
	private final IBinder binder = new CameraSyncServiceBinder();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because the activity sets it on the main thread while the copy thread reads it;
	 * while it is null, progress goes only into the fields below.
	 */
	private volatile CameraSyncServiceCallback callback;
	private volatile boolean cancelled;
	private volatile boolean completed;
	private volatile int currentFileProgress;
	private volatile int maxCurrentFileProgress;
	private volatile String progressText = "";
	
	public class CameraSyncServiceBinder extends Binder {
		public CameraSyncService getService() {
			return CameraSyncService.this;
		}
	}
	
	// Sent by the progress dialog's Cancel button
	public static PendingIntent getCancelIntent(Context context) {
		Intent intent = new Intent(context, CameraSyncService.class).setAction(ACTION_CANCEL);
		// Request code 0 and an explicit component give an equal PendingIntent on every call, and
		// it starts this service with ACTION_CANCEL rather than binding to it.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
		} else if (intent != null && ACTION_START.equals(intent.getAction())) {
			// The destination is read untyped because it is either a tree Uri or a String path;
			// openOutput tells the two apart.
			final ArrayList<CameraItemInfo> itemsToSync = (ArrayList<CameraItemInfo>) intent.getSerializableExtra("ITEMS_TO_SYNC");
			final Object destination = intent.getExtras().get("DESTINATION_DIRECTORY_URI");
			// Network reads and file writes run off the main thread, and each START begins a
			// thread of its own.
			new Thread(new Runnable() {
				@Override
				public void run() {
					copyItems(itemsToSync, destination);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	// Cancel takes effect between two items, so no file is left half written.
	private void copyItems(ArrayList<CameraItemInfo> itemsToSync, Object destination) {
		for (CameraItemInfo cameraItemInfo : itemsToSync) {
			if (cancelled) {
				break;
			}
			try {
				copyItem(cameraItemInfo, destination);
			} catch (IOException e) {
				Log.e("CameraSyncService", "Copy failed: " + cameraItemInfo.getUri(), e);
			}
		}
		// Set before the post, so getCompleted already reads true for an activity that binds
		// before the callback has run.
		completed = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.completed();
				}
				stopSelf();
			}
		});
	}
	
	private void copyItem(CameraItemInfo cameraItemInfo, Object destination) throws IOException {
		String fileName = cameraItemInfo.getFileNameAndExtension();
		URLConnection connection = new URL(cameraItemInfo.getUri()).openConnection();
		// The input stream is opened first, so the destination file is only created once the
		// camera has answered. Both streams are closed even when a read or write throws.
		try (InputStream in = connection.getInputStream(); OutputStream out = openOutput(destination, fileName)) {
			progressText = fileName;
			// getContentLength gives -1 when the response names no length, and that value is then
			// passed on as the maximum.
			maxCurrentFileProgress = connection.getContentLength();
			currentFileProgress = 0;
			// A 64 KiB buffer: a 150000-byte file takes at least three reads, for example 65536,
			// 65536 and 18928 bytes, each followed by a progress update with the running total.
			byte[] buffer = new byte[65536];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				currentFileProgress += read;
				if (callback != null) {
					callback.progressUpdate(currentFileProgress, maxCurrentFileProgress, fileName);
				}
			}
		}
	}
	
	private OutputStream openOutput(Object destination, String fileName) throws IOException {
		if (destination instanceof Uri) {
			DocumentFile file = DocumentFile.fromTreeUri(this, (Uri) destination).createFile("application/octet-stream", fileName);
			if (file == null) {
				throw new IOException("Cannot create " + fileName);
			}
			return getContentResolver().openOutputStream(file.getUri());
		}
		return new FileOutputStream(new File((String) destination, fileName));
	}
	
	public void setCallback(CameraSyncServiceCallback callback) {
		this.callback = callback;
	}
	
	public boolean getCompleted() {
		return completed;
	}
	
	public int getCurrentFileProgress() {
		return currentFileProgress;
	}
	
	public int getMaxCurrentFileProgress() {
		return maxCurrentFileProgress;
	}
	
	public String getProgressText() {
		return progressText;
	}
}
