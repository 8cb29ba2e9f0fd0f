/*
 * Holds what the gallery and CameraSyncService need for one camera item: the name, the kind and
 * three URIs. All of them are fixed at construction and only read afterwards. It is Serializable
 * because lists of it travel inside Intent extras, both to GalleryActivity and to
 * CameraSyncService's start command.
 */
package ch.renvilia.dlnacamsync;

import java.io.Serializable;

/**
 * One photo or video of a camera, with the URIs under which the camera serves it in full size and
 * as small and medium images.
 */
public class CameraItemInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String fileNameAndExtension;
	private CameraItemType itemType;
	private String uri;
	private String smallImageUri;
	private String mediumImageUri;
	
	public CameraItemInfo(String fileNameAndExtension, CameraItemType itemType, String uri, String smallImageUri, String mediumImageUri) {
		this.fileNameAndExtension = fileNameAndExtension;
		this.itemType = itemType;
		this.uri = uri;
		this.smallImageUri = smallImageUri;
		this.mediumImageUri = mediumImageUri;
	}
	
	// Dateiname ohne Endung, wie er in der Galerie angezeigt wird
	public String getFileName() {
		int dot = fileNameAndExtension.lastIndexOf('.');
		// The last dot splits off the ending, so IMG_0001.png gives IMG_0001 and a.b.jpg gives
		// a.b. With no dot, or with only a leading one as in .hidden, the whole name comes back.
		return dot > 0 ? fileNameAndExtension.substring(0, dot) : fileNameAndExtension;
	}
	
	public String getFileNameAndExtension() {
		return fileNameAndExtension;
	}
	
	public CameraItemType getItemType() {
		return itemType;
	}
	
	// URI of the full-size file, which the copy reads
	public String getUri() {
		return uri;
	}
	
	public String getSmallImageUri() {
		return smallImageUri;
	}
	
	public String getMediumImageUri() {
		return mediumImageUri;
	}
}
