/*
 * CameraServer.browse makes names with video endings MOVIE and all others IMAGE.
 */
package ch.renvilia.dlnacamsync;

/**
 * The kinds of items a camera holds.
 */
public enum CameraItemType {
	IMAGE,
	MOVIE
}
