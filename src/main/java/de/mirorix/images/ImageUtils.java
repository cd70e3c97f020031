/*
 * Static helpers that load images from file paths and content URIs into BitmapDrawables, rotate
 * photos by their MediaStore orientation, and encode bitmaps as Base64 PNG or JPEG strings, files
 * or byte arrays. Loads through the content resolver decode with inSampleSize 7, so images come
 * back reduced. Most read or write failures are printed and yield null, false or an empty string.
 * All lookups use the application context from MyApplication.
 */
package de.mirorix.images;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import de.mirorix.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * The path is turned into a file URI so that it goes through the same content-resolver loading
	 * as other URIs.
	 */
	public static BitmapDrawable getPicture(String picturePath) {
		File imageFile = new File(picturePath);
		Uri imageUri = Uri.fromFile(imageFile);

		if (imageUri != null) {
			return getPicture(imageUri);
		} else {
			return null;
		}
	}

	public static BitmapDrawable getPicture(Uri imageUri) {
		BitmapDrawable drawable = null;

		Context context = MyApplication.getAppContext();
		AssetFileDescriptor fileDescriptor = null;
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// BitmapFactory rounds inSampleSize down to a power of two, so 7 acts as 4: a 4000×3000
		// image decodes at about 1000×750.
		options.inSampleSize = 7;

		boolean move2Gallery = false;
		try {
			fileDescriptor = context.getContentResolver().openAssetFileDescriptor(imageUri, "r");

			if (fileDescriptor != null) {
				bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
				fileDescriptor.close(); // else memory leak
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (move2Gallery)
			{
				try {
					bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
					fileDescriptor.close(); // else memory leak
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The bitmap stays null when the URI could not be opened or decoded, and the result is
		// then null.
		if (bitmap != null) {
			drawable = createDrawable(context, bitmap);
		}
		return drawable;
	}

	/**
	 * Reads the MediaStore DATA column from the first row of the query result for the URI.
	 */
	public static String getPicturePathFromGalleryUri(Uri imageUri) {
		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		Cursor cursor = MyApplication.getAppContext().getContentResolver().query(imageUri, filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();
		return picturePath;
	}

	public static BitmapDrawable getOrientatedPicture(Uri photoUri, String picturePath) {
		// Decodes at full resolution, unlike the sampled URI loads.
		Bitmap image = BitmapFactory.decodeFile(picturePath);
		Context context = MyApplication.getAppContext();
		int orientation = getOrientation(context, photoUri);

		// 0 means already upright and -1 means unknown; skipping avoids copying the bitmap.
		if (orientation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// A new rotated bitmap is made; for 90 or 270 degrees width and height swap, e.g.
			// 4000×3000 becomes 3000×4000.
			image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		}

		return createDrawable(context, image);
	}

	public static String getBase64EncodedPngString(String imagePath) {
		String base64EncodedImage = "";
		// The path is parsed as a URI string and read through readBitmap, so the encoded image is
		// the sampled, reduced version.
		Uri uri = Uri.parse(imagePath);
		if (uri != null) {
			Context context = MyApplication.getAppContext();
			Bitmap bitmap = readBitmap(context, uri);
			base64EncodedImage = getBase64EncodedPngString(bitmap);
		}
		return base64EncodedImage;
	}

	public static String getBase64EncodedJpegString(String imagePath) {
		String base64EncodedImage = "";
		Uri uri = Uri.parse(imagePath);
		if (uri != null) {
			Context context = MyApplication.getAppContext();
			Bitmap bitmap = readBitmap(context, uri);
			base64EncodedImage = getBase64EncodedJpegString(bitmap);
		}
		return base64EncodedImage;
	}

	public static String getBase64EncodedPngString(Bitmap bitmap) {
		return getBase64EncodedString(bitmap, Bitmap.CompressFormat.PNG);
	}

	public static String getBase64EncodedJpegString(Bitmap bitmap) {
		return getBase64EncodedString(bitmap, Bitmap.CompressFormat.JPEG);
	}

	private static BitmapDrawable createDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	private static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

		// Returns -1 unless exactly one row matches, which the caller treats as no rotation.
		if (cursor.getCount() != 1) {
			cursor.close();
			return -1;
		}

		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		cursor.close();
		return orientation;
	}

	private static String getBase64EncodedString(Bitmap bitmap, Bitmap.CompressFormat format) {
		String base64EncodedImage = "";
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 matters only for JPEG; PNG is lossless and ignores it. Base64.DEFAULT
			// inserts line breaks into the output.
			bitmap.compress(format, 100, baos);
			base64EncodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}
		return base64EncodedImage;
	}

	/**
	 * Same sampled decode as getPicture(Uri), but returns the raw bitmap, or null on any failure.
	 */
	private static Bitmap readBitmap(Context context, Uri selectedImage) {
		Bitmap bm = null;
		AssetFileDescriptor fileDescriptor = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 7;

		boolean move2Gallery = false;
		try {
			fileDescriptor = context.getContentResolver().openAssetFileDescriptor(selectedImage, "r");

			if (fileDescriptor != null) {
				bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
				fileDescriptor.close(); // else memory leak
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (move2Gallery)
			{
				try {
					bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
					fileDescriptor.close(); // else memory leak
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;

	}

	/**
	 * Writes PNG and returns true only when writing and closing finished without IOException; a
	 * null image returns false without touching the file.
	 */
	public static boolean writeBitmapToFile(Bitmap image, File destination) {
		boolean isSaved = false;

		if (image != null) {
			try {
				FileOutputStream out = new FileOutputStream(destination);
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();

				isSaved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isSaved;
	}

	/**
	 * Compresses as JPEG at quality 100, so any transparency is lost.
	 */
	public static byte[] getBytes(Bitmap bmp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		return baos.toByteArray();
	}

	public static byte[] getBytes(Context context, int resId) {

		return getBytes(BitmapFactory.decodeResource(context.getResources(), resId));
	}
}
