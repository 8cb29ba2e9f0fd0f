/*
 * Drives GalleryActivity under Robolectric against a real local HTTP server from CameraServer. The
 * server holds the three sample files of StartApp.makeSampleFolder, and destinations live in a
 * temporary folder reached through DocumentTreeProvider or as a plain path. The helpers build a
 * gallery from an item list and a camera UUID, read back grid cells, and wait for background work
 * by sleeping and draining the main looper. Copy tests bind the activity to a CameraSyncService
 * built by Robolectric and hand it the recorded intents, so its real copy thread reads from the
 * camera.
 */
package ch.renvilia.dlnacamsync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.support.v4.content.FileProvider;
import android.view.*;
import android.widget.*;

import ch.renvilia.dlnacamsync.stubs.*;

import com.androidquery.util.Constants;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	private static final String UUID = "uuid:camera-1";
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private File cameraFolder;
	private File destination;
	private CameraServer camera;

	@Before
	public void setUp() throws Exception {
		// IMG_0001.png, IMG_0002.png, MOV_0003.mp4
		cameraFolder = StartApp.makeSampleFolder(temp.newFolder("camera"));
		destination = temp.newFolder("Pictures");
		camera = new CameraServer(cameraFolder);
		// Registers the document provider, so tree Uris under its authority resolve to files in
		// the temporary folders.
		Robolectric.setupContentProvider(DocumentTreeProvider.class, DocumentTreeProvider.AUTHORITY);
	}

	@After
	public void tearDown() {
		// Stops the HTTP server after each test so that its port and thread are freed.
		camera.stop();
	}

	private GalleryActivity gallery(String uuid, ArrayList<CameraItemInfo> items) {
		Intent intent = new Intent(app, GalleryActivity.class)
				.putExtra(GalleryActivity.KEY_LIST_CAMERA_ITEM_INFO, items).putExtra(GalleryActivity.KEY_CAMERA_UUID, uuid);
		return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
	}

	private GridView grid(String uuid) {
		// Each call builds a fresh activity from a fresh listing of the camera folder.
		return gallery(uuid, camera.browse()).findViewById(R.id.gallery_gridview);
	}

	private static String label(Activity activity) {
		return ((TextView) activity.findViewById(R.id.gallery_destination_folder_textview)).getText().toString();
	}

	private static int visibility(GridView grid, int position, int id) {
		return grid.getChildAt(position).findViewById(id).getVisibility();
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 250 times with 20 ms sleeps, about 5 seconds in all. After each sleep it
		// runs the posted main-thread tasks, so callbacks posted by background threads get
		// delivered; the final assert fails if the condition never held.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static int thumbnailWidth(GridView grid, int position) throws InterruptedException {
		ImageView image = grid.getChildAt(position).findViewById(R.id.gallery_item_imageview);
		// Thumbnails load in the background, so the test waits for the drawable before it reads
		// the bitmap width.
		waitUntil(() -> image.getDrawable() != null);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	// Clicks an item of the selection's action mode and gives the title then shown
	private static CharSequence selectionAction(GridView grid, int id) {
		// mChoiceActionMode is AbsListView's private field for the open multi-choice mode. It is
		// read again after the action, because an action that ends the mode leaves the field null.
		ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(id, 0);
		mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
		return mode == null ? null : mode.getTitle();
	}

	@Test
	public void gridShowsNamesVideoMarksAndThumbnailsFromTheCamera() throws Exception {
		GridView grid = grid(UUID);

		assertEquals("MOV_0003", ((TextView) grid.getChildAt(2).findViewById(R.id.gallery_item_textview)).getText().toString());
		assertEquals(View.INVISIBLE, visibility(grid, 0, R.id.gallery_item_videoicon_imageview));
		assertEquals(View.VISIBLE, visibility(grid, 2, R.id.gallery_item_videoicon_imageview));
		// Photos load the medium image, 300 pixels wide, and the video the small one, 100 pixels
		// wide, while the small-images setting is off.
		assertEquals(CameraServer.MEDIUM_WIDTH, thumbnailWidth(grid, 0));
		assertEquals(CameraServer.SMALL_WIDTH, thumbnailWidth(grid, 2));
	}

	// A view recycled while flinging is bound again when it comes back to the position it showed before.
	@Test
	public void viewDelayedWhileFlingingIsBoundAgainForItsOldPosition() {
		camera.stop(); // nothing gets cached, so a fling delays every item
		GridView grid = grid(UUID);
		View item = grid.getChildAt(0);
		// Sets the grid's scroll state, kept under AQuery's tag, to fling, so the bindings below
		// are delayed.
		grid.setTag(Constants.TAG_NUM, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// The same view is bound for position 2 and then again for position 0, and it must end up
		// showing IMG_0001.
		grid.getAdapter().getView(2, item, grid);
		grid.getAdapter().getView(0, item, grid);
		assertEquals("IMG_0001", ((TextView) item.findViewById(R.id.gallery_item_textview)).getText().toString());
	}

	@Test
	public void smallImagesSettingMakesPhotosLoadSmall() throws Exception {
		// Turning the switch on writes the preference that PrefStore reads, so the next gallery
		// loads photos at 100 pixels instead of 300.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		((SwitchPreference) settings.findPreference("gallery_load_small_images")).setChecked(true);

		assertTrue(PrefStore.getGalleryLoadSmallImages(app));
		assertEquals(CameraServer.SMALL_WIDTH, thumbnailWidth(grid(UUID), 0));
	}

	@Test
	public void optionsMenuRefreshesKeepingChecksOpensSettingsAndGoesUp() {
		GalleryActivity activity = gallery(UUID, camera.browse());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.getItem(menu.size() - 1).isVisible());
		assertTrue(menu.findItem(R.id.action_refresh).isVisible() && menu.findItem(R.id.action_settings).isVisible());

		GridView grid = activity.findViewById(R.id.gallery_gridview);
		grid.setItemChecked(1, true);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
		assertTrue(grid.isItemChecked(1));
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// android.R.id.home, the action bar's Up button, finishes the gallery.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void selectionSelectsAllOrByTypeAndTitleCounts() {
		GridView grid = grid(UUID);
		// Checking one item opens the action mode that holds the selection actions.
		grid.setItemChecked(1, true);

		// Titles count checked items over all items: all three, then only the two photos, then
		// only the video.
		assertEquals("3/3", selectionAction(grid, R.id.action_select_all));
		assertEquals("2/3", selectionAction(grid, R.id.action_select_all_photos));
		assertFalse(grid.isItemChecked(2));
		assertEquals("1/3", selectionAction(grid, R.id.action_select_all_videos));
		assertTrue(grid.isItemChecked(2) && !grid.isItemChecked(0));
	}

	@Test
	public void pickedFolderIsKeptPerCameraRestoredWithMarksAndClearedWhenGone() throws Exception {
		GalleryActivity activity = gallery(UUID, camera.browse());
		// Tapping the folder label opens the system tree picker.
		activity.findViewById(R.id.gallery_destination_folder_textview).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = DocumentTreeProvider.treeUri(destination);
		// IMG_0002.png is placed in the folder before it is chosen, so the gallery must mark item
		// 1 as already copied.
		assertTrue(new File(destination, "IMG_0002.png").createNewFile());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

		// The label shows the chosen folder's name, and the marks appear only after the posted
		// tasks have run.
		assertEquals("Pictures", label(activity));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, visibility(activity.findViewById(R.id.gallery_gridview), 1, R.id.gallery_item_downloadedicon_imageview));
		// The Uri permission must be persisted and the Uri string stored for this camera only;
		// another UUID still shows the prompt.
		assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertEquals(tree.toString(), PrefStore.getDeviceDirectory(app, UUID));
		assertEquals(app.getString(R.string.text_choose_destination_folder), label(gallery("uuid:camera-2", camera.browse())));

		// A new gallery for the same camera restores the folder and checks each item's name
		// against the files in it.
		GridView grid = grid(UUID);
		assertEquals("Pictures", label((Activity) grid.getContext()));
		assertEquals(View.INVISIBLE, visibility(grid, 0, R.id.gallery_item_downloadedicon_imageview));
		assertEquals(View.VISIBLE, visibility(grid, 1, R.id.gallery_item_downloadedicon_imageview));

		// Once the folder is gone, opening the gallery must forget the stored folder and release
		// the permission.
		Files.delete(new File(destination, "IMG_0002.png").toPath());
		Files.delete(destination.toPath());
		grid(UUID);
		assertNull(PrefStore.getDeviceDirectory(app, UUID));
		assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
	}

	// Below API 21 FilePicker hands back a content URI of its FileProvider.
	@Test
	public void filePickerFolderIsStoredOnlyWhenWritable() {
		GalleryActivity activity = gallery(UUID, camera.browse());
		String authority = "ch.renvilia.dlnacamsync.provider";
		// A folder that does not exist must be refused with a toast, leaving nothing stored.
		Uri missing = FileProvider.getUriForFile(activity, authority, new File(destination, "missing"));
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(missing));
		assertEquals(app.getString(R.string.toast_cannot_write_directory), ShadowToast.getTextOfLatestToast());
		assertNull(PrefStore.getDeviceDirectory(app, UUID));

		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(activity, authority, destination)));
		// A writable folder is stored as its file path, not as the content Uri.
		assertEquals(destination.getPath(), PrefStore.getDeviceDirectory(app, UUID));
		assertEquals(destination.getPath(), label(activity));
	}

	// The service as Robolectric runs it, bound with its real binder
	private ServiceController<CameraSyncService> bindableService() {
		ServiceController<CameraSyncService> service = Robolectric.buildService(CameraSyncService.class).create();
		// Makes the activity's bindService connect to this very service instance, so the activity
		// and the test share one object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraSyncService.class), service.get().onBind(null));
		return service;
	}

	// Robolectric only records what is started; the last intent goes to the service by hand.
	private void deliverLastStartedService(ServiceController<CameraSyncService> service) {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// startCommand gets flags 0 and the count of started intents as its start id.
		service.withIntent(started.get(started.size() - 1)).startCommand(0, started.size());
	}

	private ProgressDialog copyAll(GalleryActivity activity, ServiceController<CameraSyncService> service) {
		GridView grid = activity.findViewById(R.id.gallery_gridview);
		// Checking item 0 opens the action mode, and select all then checks all three items before
		// the copy.
		grid.setItemChecked(0, true);
		selectionAction(grid, R.id.action_select_all);
		// The copy action ends the action mode, so no title is left.
		assertNull(selectionAction(grid, R.id.action_copy_selected));
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is taken first, then the recorded start intent is delivered so the copy
		// thread begins.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		deliverLastStartedService(service);
		return dialog;
	}

	@Test
	public void copySelectedAsksForAFolderThenWritesTheCameraFilesWithProgressAndMarks() throws Exception {
		GalleryActivity activity = gallery(UUID, camera.browse());
		GridView grid = activity.findViewById(R.id.gallery_gridview);
		grid.setItemChecked(0, true);
		// No folder is stored for this camera yet, so copying only asks for one and starts
		// nothing.
		selectionAction(grid, R.id.action_copy_selected);
		assertEquals(app.getString(R.string.toast_please_select_destination_directory), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(DocumentTreeProvider.treeUri(destination)));
		ProgressDialog dialog = copyAll(activity, bindableService());
		// The dialog closes when the service reports completion on the main thread.
		waitUntil(() -> !dialog.isShowing());
		for (String name : cameraFolder.list()) {
			assertArrayEquals(Files.readAllBytes(new File(cameraFolder, name).toPath()), Files.readAllBytes(new File(destination, name).toPath()));
		}
		// Files are copied in name order, so the dialog's maximum ends at the 150000 bytes of
		// MOV_0003.mp4.
		assertEquals(new File(cameraFolder, "MOV_0003.mp4").length(), dialog.getMax());
		assertEquals(View.VISIBLE, visibility(grid, 2, R.id.gallery_item_downloadedicon_imageview));
	}

	// The first item's download is held open until Cancel has reached the service.
	@Test
	public void cancelStopsTheCopyBeforeTheRest() throws Exception {
		// Stores the destination up front, so the copy starts without the picker.
		PrefStore.setDeviceDirectory(app, DocumentTreeProvider.treeUri(destination).toString(), UUID);
		// A socket on a free loopback port, with a backlog of one, takes the first item's
		// download; accept waits at most 10 seconds.
		ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		held.setSoTimeout(10000);
		ArrayList<CameraItemInfo> items = camera.browse();
		CameraItemInfo first = items.get(0);
		items.set(0, new CameraItemInfo(first.getFileNameAndExtension(), first.getItemType(),
				"http://127.0.0.1:" + held.getLocalPort() + "/", first.getSmallImageUri(), first.getMediumImageUri()));
		ServiceController<CameraSyncService> service = bindableService();
		ProgressDialog dialog = copyAll(gallery(UUID, items), service);

		// Once the connection is accepted, the copy thread is inside item 0, waiting for the
		// response.
		Socket download = held.accept();
		// Cancel goes out as the PendingIntent, and deliverLastStartedService then hands it to the
		// service, which sets the cancel flag.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deliverLastStartedService(service);
		Scanner request = new Scanner(download.getInputStream());
		// Reads the request's header lines up to the blank line before answering.
		while (!request.nextLine().isEmpty()) {
			// the request's header lines
		}
		// A one-byte body ends item 0; the loop then sees the flag and stops before IMG_0002.
		download.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 1\r\n\r\nx".getBytes());
		download.close();
		waitUntil(() -> service.get().getCompleted());

		assertEquals(1, new File(destination, "IMG_0001.png").length());
		assertFalse(new File(destination, "IMG_0002.png").exists());
		held.close();
	}

	@Test
	public void onStartReattachesToARunningCopyOrCompletesAtOnce() throws Exception {
		// Robolectric's ActivityManager is told that this service runs, so the gallery finds a
		// copy in progress.
		ServiceController<CameraSyncService> service = bindableService();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CameraSyncService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		grid(UUID);
		shadowOf(Looper.getMainLooper()).idle();
		// On start, the gallery shows the progress dialog for the running copy.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// An empty list with no destination finishes at once and posts completion, which closes
		// the dialog.
		service.withIntent(new Intent(CameraSyncService.ACTION_START).putExtra("ITEMS_TO_SYNC", new ArrayList<CameraItemInfo>())).startCommand(0, 1);
		waitUntil(() -> !dialog.isShowing());
		grid(UUID);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the service reports completed, another gallery shows no dialog and keeps no
		// connection bound.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
