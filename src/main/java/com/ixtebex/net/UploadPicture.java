/*
 * Uploads a picture file with its form fields by passing them straight to the inherited
 * asyncUpload.
 */
package com.ixtebex.net;

import android.content.Context;

import java.io.File;
import java.util.Map;

/**
 * 上传图片，连同表单参数；回调接口沿用 UploadAudio.UploadCallBack（即 UploadPicture.UploadCallBack）。
 */
public class UploadPicture extends UploadAudio {

	public UploadPicture(Context context) {
		super(context);
	}

	/**
	 * Overloads the inherited single-file upload so the form fields are sent as parts before the
	 * file.
	 */
	public void asyncUploadFile(File file, String url, Map<String, String> params,
			UploadCallBack callBack) {
		asyncUpload(file, url, params, callBack);
	}
}
