/*
 * Receives per-file byte counts while a copy runs, and one signal once all items are done.
 */
package ch.renvilia.dlnacamsync;

/**
 * Told by CameraSyncService how a copy goes. progressUpdate may come from the copy thread,
 * completed comes on the main thread.
 */
public interface CameraSyncServiceCallback {
	void progressUpdate(int progress, int maxProgress, String currentFile);
	
	void completed();
}
