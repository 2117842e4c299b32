/*
 * Mutable bean for a published app version: version text, download link, description and a flag
 * kept as text. UpdateManager reads the version, description and link of the first entry it
 * receives.
 */
package com.ixtebex.module;

//版本更新信息Module
public class UpdateInfo {
	private String version;
	private String url;
	private String description;
	private String updateflag;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUpdateflag() {
		return updateflag;
	}

	public void setUpdateflag(String updateflag) {
		this.updateflag = updateflag;
	}
}
