/*
 * Holds one version description: a version string, a url, an int size starting at 0 and an info
 * text. The version is a String, so a caller that compares two versions must parse them itself.
 */
package com.melmezo.travel.service.entity;

public class VersionEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String version = "";
	private String url = "";
	private int size;
	private String info = "";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
