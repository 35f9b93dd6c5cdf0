/*
 * Loads remote images into ImageView objects off the UI thread and keeps them in a memory cache.
 * display records which URL each view should show, then either sets a cached bitmap at once or
 * queues a LoadTask on a five-thread pool. The task tries a copy in the file cache or downloads
 * over HTTP, scales it to the requested box, caches it, and posts a DisplayTask back through the
 * handler. viewUrls is checked before downloading, after downloading and again before display. A
 * view that was bound to another URL in the meantime therefore does not receive the older image.
 */
package com.draledor.traveldoor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.draledor.island.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {
	ExecutorService executor;
	FileCache diskCache;
	ImageMemoryCache memoryCache = new ImageMemoryCache();
	/**
	 * Keys are held weakly, so a view no longer referenced elsewhere can be collected. The map is
	 * synchronized because pool threads read it while display writes it.
	 */
	private Map<ImageView, String> viewUrls = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	final int placeholderRes = R.drawable.whitebg;
	/**
	 * The handler is created with no Looper argument, so it posts to the thread that constructs
	 * the ImageLoader. That must be the UI thread for DisplayTask to change views.
	 */
	Handler handler = new Handler();

	public ImageLoader(Context context) {
		diskCache = new FileCache(context);
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Fits the bitmap inside the box while keeping its aspect ratio, using the smaller of the two
	 * ratios. For example, 400x300 into 200x200 gives ratios of 0.5 and about 0.67, so 0.5 is
	 * used. The image becomes 200x150 and is drawn 25 px down on a 200x200 canvas, leaving
	 * transparent bands above and below. A zero box side means that side is free: only the other
	 * side's ratio is used, and the result is the scaled image with no canvas.
	 */
	private Bitmap scaleBitmap(Bitmap rawBitmap, int boxWidth, int boxHeight) {
		float rawWidth = rawBitmap.getWidth();
		float rawHeight = rawBitmap.getHeight();

		float widthRatio = boxWidth / rawWidth;
		float heightRatio = boxHeight / rawHeight;
		float scaleRatio = widthRatio < heightRatio ? widthRatio : heightRatio;
		if (boxHeight == 0)
			scaleRatio = widthRatio;
		else if (boxWidth == 0) {
			scaleRatio = heightRatio;
		}
		int scaledWidth = (int) (rawWidth * scaleRatio);
		int scaledHeight = (int) (rawHeight * scaleRatio);
		int offsetLeft = 0;
		int offsetTop = 0;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleRatio, scaleRatio);

		if (boxWidth != 0 || boxHeight != 0) {
			offsetLeft = (boxWidth - scaledWidth) / 2;
			offsetTop = (boxHeight - scaledHeight) / 2;
		}

		Bitmap toSet;
		if (boxHeight != 0 && boxWidth != 0) {
			toSet = Bitmap
					.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(toSet);
			matrix.postTranslate(offsetLeft, offsetTop);
			canvas.setMatrix(matrix);
			canvas.drawBitmap(rawBitmap, 0, 0, new Paint(
					Paint.FILTER_BITMAP_FLAG));
		} else {
			toSet = Bitmap.createBitmap(rawBitmap, 0, 0, (int) rawWidth,
					(int) rawHeight, matrix, false);

		}
		return toSet;
	}

	private Bitmap decodeSampledFile(File file, int requiredSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass sets inJustDecodeBounds, so only outWidth and outHeight are filled
			// and no pixels are allocated. The file is then reopened because this stream has been
			// consumed.
			FileInputStream stream = new FileInputStream(file);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			int width = options.outWidth;
			int height = options.outHeight;
			int scale = 1;
			// Halves the image while both halved sides stay at or above requiredSize, so the scale
			// is a power of two. For example, 1600x1200 with a requirement of 300 gives a scale of
			// 4, which is 400x300.
			while (true) {
				if (width / 2 < requiredSize || height / 2 < requiredSize)
					break;
				width /= 2;
				height /= 2;
				scale *= 2;
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			FileInputStream stream2 = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, options2);
			stream2.close();
			return bitmap;
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing cache file returns null quietly, which lets downloadBitmap fall through to the
		// network.
		return null;
	}

	private Bitmap downloadBitmap(String url, int width, int height) {
		Bitmap bitmap = null;
		// The sampling target is the larger requested side. For a 300x200 request, the decoded
		// file keeps both sides at 300 px or more when the original allows, before scaleBitmap
		// fits it to the box.
		bitmap = decodeSampledFile(diskCache.getCacheFile(url),
				width > height ? width : height);
		if (bitmap != null)
			return scaleBitmap(bitmap, width, height);

		try {
			HttpGet getRequest = new HttpGet(url);
			HttpResponse response = new DefaultHttpClient().execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode
						+ " while retrieving bitmap from " + url);
				// bitmap is still null here, so any status other than 200 yields null.
				return bitmap;
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					bitmap = BitmapFactory.decodeStream(inputStream);
					// If the stream cannot be decoded, decodeStream returns null and scaleBitmap
					// throws. The Throwable catch below then makes the result null.
					bitmap = scaleBitmap(bitmap, width, height);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// consumeContent releases the response content whether or not decoding
					// succeeded.
					entity.consumeContent();
				}
			}
		} catch (Throwable e) {
			bitmap = null;
			if (e instanceof OutOfMemoryError) {
				e.printStackTrace();
				// On OutOfMemoryError the memory cache is emptied to free space for later loads;
				// this image still returns null.
				memoryCache.clear();
			} else{
				e.printStackTrace();
			}

		}
		return bitmap;
	}

	private void submitLoad(String url, ImageView v, int width, int height) {
		LoadRequest r = new LoadRequest(url, v, width, height);
		executor.submit(new LoadTask(r));
	}

	public void display(String url, ImageView view, int width, int height) {
		// The binding is recorded first, so tasks already queued for this view with another URL
		// see a mismatch and drop their result.
		viewUrls.put(view, url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
		} else {
			submitLoad(url, view, width, height);
			view.setImageResource(placeholderRes);
		}
	}

	class LoadTask implements Runnable {
		LoadRequest request;

		LoadTask(LoadRequest r) {
			request = r;
		}

		@Override
		public void run() {
			try {
				// isRequestCurrent returns true once the view has moved on, so the download runs
				// only while the view still wants this URL. The check is repeated after the slow
				// download because the view may have been rebound in the meantime.
				if (!isRequestCurrent(request)) {
					Bitmap b = downloadBitmap(request.url, request.width,
							request.height);
					memoryCache.put(request.url,
							b);
					if (!isRequestCurrent(request)) {
						DisplayTask task = new DisplayTask(b, request);
						handler.post(task);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	// true when the view is no longer bound to the request's URL
	boolean isRequestCurrent(LoadRequest request) {
		String url = viewUrls.get(request.view);
		return url == null || !url.equals(request.url);
	}

	class DisplayTask implements Runnable {

		LoadRequest request;
		Bitmap bitmap;

		public DisplayTask(Bitmap bitmap, LoadRequest request) {
			this.bitmap = bitmap;
			this.request = request;
		}

		@Override
		public void run() {
			// Checked once more on the handler's thread, where views may be changed. A null bitmap
			// shows the placeholder instead.
			if (!isRequestCurrent(request)) {
				if (bitmap != null)
					request.view.setImageBitmap(bitmap);
				else {
					request.view.setImageResource(placeholderRes);
				}
			}
		}
	}

	private class LoadRequest {
		public LoadRequest(String url, ImageView view, int width, int height) {
			super();
			this.url = url;
			this.view = view;
			this.width = width;
			this.height = height;
		}

		public String url;
		public ImageView view;
		public int width, height;
	}
}
