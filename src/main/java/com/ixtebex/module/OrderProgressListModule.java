/*
 * Immutable step of an order's progress: a status code, the drawable id and note that
 * OrderProgressListAdapter shows for it.
 */
package com.ixtebex.module;

//订单进度的一步：状态码、图标、说明
public class OrderProgressListModule {
	private final int status;
	private final int imageId;
	private final String note;

	public OrderProgressListModule(int status, int imageId, String note) {
		this.status = status;
		this.imageId = imageId;
		this.note = note;
	}

	public int getStatus() {
		return status;
	}

	public int getImageId() {
		return imageId;
	}

	public String getNote() {
		return note;
	}
}
