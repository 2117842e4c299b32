package com.ixtebex.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件工具
 */
public class FileUtils {
	private static final int MAX_SIDE = 1024;

	/**
	 * Decodes srcPath scaled down by powers of two until its longer side is at most 1024 px and
	 * writes it as a JPEG (quality 60) to destPath.
	 */
	public static File compressFile(String srcPath, String destPath) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(srcPath, opts);
		if (bm == null) {
			throw new IOException("cannot decode " + srcPath);
		}
		File dest = new File(destPath);
		FileOutputStream fos = new FileOutputStream(dest);
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 60, fos);
		} finally {
			fos.close();
			bm.recycle();
		}
		return dest;
	}
}
