/*
 * Plain holder of a scene's name and two file paths, all null until set; CameraFragment decodes
 * the thumbnail only when it is set and hands the path to each scene button.
 */
package com.hp.marykay.scenecamera.model;

/**
 * One scene of the scene camera: a full-size mask image drawn over the picture and the thumbnail
 * shown on its button. Paths are absolute file paths.
 */
public class Mask {
	private String name;
	private String path;
	private String thumbnail;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
