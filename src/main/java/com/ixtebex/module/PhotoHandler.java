/*
 * Lets the user take a photo or pick one from the gallery, optionally crops it to a square, writes
 * the result as a JPEG into one shared temp file, shows it in the given ImageView and later
 * uploads that file. selectedPhoto opens a chooser dialog that starts the camera or gallery
 * activity under its own request code. The host Activity must forward its onActivityResult to
 * onActivityResults, which dispatches on that code. When _iscutfor is true, camera and gallery
 * results go through the crop activity, and the REQ_CUTTING result is displayed and stored.
 * _picFile is the shared state that startUpload sends, so upload should follow a stored result.
 */
package com.ixtebex.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.base.util.CLog;
import com.ixtebex.media.FileUtils;
import com.ixtebex.net.UploadPicture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class PhotoHandler {

	private final Activity _activity;
	/**
	 * When true, both camera and gallery results are sent through startPhotoZoom before being
	 * stored.
	 */
	private final boolean _iscutfor;
	private File _picFile;
	private ImageView _imgView;
	private String _compressPath;
	/**
	 * Passed unchanged to UploadPicture.asyncUploadFile as the upload type.
	 */
	private final String _uploadtype;
	
	/**
	 * onActivityResults matches this code and does nothing with it.
	 */
	public static final int FILECHOOSER_RESULTCODE = 1;

	/**
	 * All request codes share one switch in onActivityResults, so each must differ from the others
	 * and from FILECHOOSER_RESULTCODE.
	 */
	private static final int REQ_CAMERA = 2;
	private static final int REQ_CHOOSE = 3;
	private static final int REQ_CUTTING = 4;

	public PhotoHandler(Activity activity, ImageView iv, boolean iscutfor,
			String uploadtype) {
		CLog.d("photoHandler", "初始化PhotoHandler对象");
		this._activity = activity;
		this._imgView = iv;
		this._iscutfor = iscutfor;
		this._uploadtype = uploadtype;
		// 相机返回的图片储存的位置
		_compressPath = Environment.getExternalStorageDirectory().getPath()
				+ "/ixtebex/temp";
		// Creates the temp directory so that FileOutputStream can open compress.jpg inside it; the
		// boolean result is ignored.
		new File(_compressPath).mkdirs();
		_compressPath += File.separator + "compress.jpg";
		// Every path writes to and uploads from this one file, ixtebex/temp/compress.jpg on
		// external storage, so each new pick overwrites the last one.
		this._picFile = new File(_compressPath);
	}
	
	/**
	 * 检查SDcard
	 **/
	private final boolean checkSDcard() {
		CLog.d("CheckSDcard", "检查是否存在SD卡");
		// On false the toast is already shown, so callers only need to skip their work.
		boolean isExists = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!isExists) {
			Toast.makeText(_activity, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
		}
		return isExists;
	}

	/**
	 * 选了要上传的照片文件
	 * */
	public void selectedPhoto() {
		CLog.d("selectpicture", "开始选取照片");
		if(checkSDcard()){	
		String[] selectPicTypeStr = { "来自于相机", "来自于相册" };
		new AlertDialog.Builder(_activity)
		.setItems(selectPicTypeStr,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped item's index: 0 opens the camera, 1 and any other
						// index open the gallery.
						switch (which) {
						case 0:
							openCarcme();
							break;
						case 1:
							chosePic();
							break;
						default:
							chosePic();
						}
					}
				})
		.setTitle("请选择上传图片").show();
		} 
	}

	/**
	 * 启动相机
	 **/
	private void openCarcme() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		_activity.startActivityForResult(intent, REQ_CAMERA);
	}

	/**
	 * 从本地相册选取图片
	 **/
	private void chosePic() {
		CLog.d("chosePic", "本地相册选取照片");
		// Deletes the previous result before picking, so if the pick is cancelled _picFile points
		// at a missing file rather than the old image.
		if (!TextUtils.isEmpty(_compressPath)) {
			_picFile = new File(_compressPath);
			if (_picFile.exists()) {
				_picFile.delete();
			}
		}
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		_activity.startActivityForResult(intent, REQ_CHOOSE);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// The extras ask for a 1:1 crop of 300x300 pixels, and return-data asks for the cropped
		// Bitmap in the "data" extra that the REQ_CUTTING branch reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("return-data", true);
		_activity.startActivityForResult(intent, REQ_CUTTING);
	}

	/**
	 * 图片上传至服务器
	 */
	public void startUpload(final UploadPicture.UploadCallBack callBackListener,final Map<String, String> params) {
		// Sends whatever _picFile points to at call time and does not check that the file exists.
		CLog.d("startupdate", "调用上传图片的方法");
		new UploadPicture(_activity).asyncUploadFile(this._picFile,
				this._uploadtype, params, callBackListener);
	}

	/**
	 * Stores the camera result, a Bitmap in the "data" extra. When cropping follows, it writes at
	 * quality 100 because the crop result is compressed again at 60. Otherwise it writes at 60 and
	 * shows the Bitmap directly.
	 */
	private void saveFileInSd(Intent intent) {
		// 保存相机返回的图片
		// 判断sd卡是否存在
		if (checkSDcard() && intent != null) {
			Bitmap selectPhoto = (Bitmap) intent.getExtras().get("data");
			FileOutputStream fileOutputStream = null;
			this._picFile = new File(_compressPath);
			try {
				fileOutputStream = new FileOutputStream(this._picFile);
				if (_iscutfor) {
					selectPhoto.compress(CompressFormat.JPEG, 100,
							fileOutputStream);
					// The file URI is handed to the crop activity, and its result comes back later
					// under REQ_CUTTING.
					this.startPhotoZoom(Uri.fromFile(_picFile));
				} else {
					selectPhoto.compress(CompressFormat.JPEG, 60,
							fileOutputStream);
					// 显示图片
					_imgView.setImageBitmap(selectPhoto);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(_activity, "照相机权限不正确或SD卡无法保存，请关闭重新尝试",
						Toast.LENGTH_SHORT).show();
			} finally {
				// Runs on success and on failure; fileOutputStream is null only when opening the
				// file threw.
				if (fileOutputStream != null) {
					try {
						fileOutputStream.flush();
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes the cropped Bitmap at quality 60 over the shared file. Unlike saveFileInSd it does
	 * not check intent for null, so callers must.
	 */
	private void saveFileInSdAndUpload(Intent intent) {
		// 保存下剪切所得的图片
		// 判断sd卡是否存在
		if (checkSDcard()) {
			Bitmap selectPhoto = (Bitmap) intent.getExtras().get("data");
			FileOutputStream fos = null;
			this._picFile = new File(_compressPath);
			try {
				fos = new FileOutputStream(this._picFile);
				selectPhoto.compress(CompressFormat.JPEG, 60, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(_activity, "照相机权限不正确或SD卡无法保存，请关闭重新尝试",
						Toast.LENGTH_SHORT).show();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 从相册选择图片后的回调
	 * 
	 * @param intent
	 * @return 返回一张图片
	 */
	private Bitmap getBitmapByChosePic(Intent intent) {
		// Resolves the gallery content URI to a file path through the MediaStore DATA column. It
		// accepts only paths ending in .png, .PNG, .jpg or .JPG, so "a.Jpg" is rejected. It
		// compresses the image into the shared path with FileUtils.compressFile and decodes the
		// result. It returns null on every failure, and the caller passes that null straight to
		// setImageBitmap.
		try {
			/* 取得相片 */
			Cursor cursor = null;
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = _activity.managedQuery(intent.getData(), proj, null, null,
					null);
			// A null cursor is reported with the same format toast as a wrong extension.
			if (cursor == null) {
				Toast.makeText(_activity, "上传的图片仅支持png或jpg格式",
						Toast.LENGTH_SHORT).show();
				return null;
			} else {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				if (path == null
						|| !(path.endsWith(".png") || path.endsWith(".PNG")
								|| path.endsWith(".jpg") || path.endsWith(".JPG"))) {
					Toast.makeText(_activity, "上传的图片仅支持png或jpg格式",
							Toast.LENGTH_SHORT).show();
					return null;
				}
				// Clears the previous result before compressFile writes the new one to the same
				// path.
				File oldFile = new File(_compressPath);
				if (oldFile.exists()) {
					oldFile.delete();
				}
				// 压缩文件
				File newFile = FileUtils.compressFile(path, _compressPath);
				// 解码为图片
				return BitmapFactory.decodeFile(newFile.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * 处理相机、相册和裁剪返回的结果
	 **/
	public void onActivityResults(int requestCode, int resultCode, Intent intent) {
		// resultCode is never checked, so a cancelled activity is recognized only when it returns
		// a null intent.
		CLog.d("onActivityResults", "在onActivityResult中处理返回结果");
		try {
			switch (requestCode) {
			case FILECHOOSER_RESULTCODE:
				break;
			case REQ_CAMERA:
				if (intent != null) {
					saveFileInSd(intent);
				}
				break;
			case REQ_CHOOSE:
				if (intent != null) {
					CLog.d("req_chose", "intent不为空");
					// 保存下选取的图片，将原图处理
					if (_iscutfor) {
						// The gallery URI goes to the crop activity as it is, without first being
						// copied into the temp file.
						startPhotoZoom(intent.getData());
					} else {
						Bitmap bm = getBitmapByChosePic(intent);
						_imgView.setImageBitmap(bm);
					}
				}
				break;
			case REQ_CUTTING:
				if (intent != null) {
					// The cropped Bitmap is shown first, and saveFileInSdAndUpload then reads the
					// same extra again to write it.
					Bundle extras = intent.getExtras();
					Bitmap bitmap = (Bitmap) extras.get("data");
					_imgView.setImageBitmap(bitmap);
					// 将在剪切返回的bitmap保存在文件中
					saveFileInSdAndUpload(intent);
				}
				break;
			}
		} catch (Exception e) {
			CLog.d("exception", "发现异常，程序终止");
			e.printStackTrace();
		}

	}
}
