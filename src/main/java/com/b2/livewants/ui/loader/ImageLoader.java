/*
 * Loads images from URLs into ImageViews and TextViews through a process-wide singleton with two
 * cache levels and a bounded download queue. loadImage first checks an in-memory LRU cache; on a
 * miss it tags the view with a new ImageDownloaderTask and queues it, and runOpenTasks starts up
 * to MAX_ACTIVE queued tasks. A task tries the file-backed second-level cache, then downloads,
 * stores the result in the memory cache and sets it only if the view still carries that task.
 * Bitmaps pushed out of the memory cache are written to temporary JPEG files by a background
 * thread, and their paths are kept in mL2Cache.
 */
package com.b2.livewants.ui.loader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.utils.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();
	
	private static final int CACHE_SIZE_MEMORY_RATIO = 8;
	private static final int MAX_ACTIVE = 20;
	
	private static ImageLoader INSTANCE;
	
	/**
	 * The first caller's context is kept for the life of the singleton; contexts passed later are
	 * ignored.
	 */
	public static synchronized ImageLoader getInstance(Context ctx) {
		if (INSTANCE == null) {
			INSTANCE = new ImageLoader(ctx);
		}
		return INSTANCE;
	}
	
	private Context mCtx;
	private ImageLoaderCache mCache;
	/**
	 * New requests go to the front of pendingTasks; activeTasks holds started tasks until they
	 * finish or are cancelled.
	 */
	private Vector<ImageDownloaderTask> pendingTasks;
	private Vector<ImageDownloaderTask> activeTasks;
	/**
	 * Maps a URL to the path of a saved JPEG; Hashtable is synchronized, and both the downloader
	 * tasks and the saver threads read and write it off the UI thread.
	 */
	private Hashtable<String,String> mL2Cache = new Hashtable<String, String>();
	
	private ImageLoader(Context ctx) {
		mCtx = ctx;
		pendingTasks = new Vector<ImageLoader.ImageDownloaderTask>();
		activeTasks = new Vector<ImageLoader.ImageDownloaderTask>();
		
		final int memClass = ((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Integer division, e.g. a 64 MB memory class gives 8 MB, or 8388608 bytes.
		final int cacheSizeMb = memClass / CACHE_SIZE_MEMORY_RATIO;
		final int cacheSize = 1024 * 1024 * cacheSizeMb;

		Log.i(TAG, String.format("Createing image cache of size %s MB", cacheSizeMb));
		mCache = new ImageLoaderCache(cacheSize);
		
		Resources res = ctx.getResources();
		Helper.setImageLoadTimeouts(
				res.getInteger(R.integer.connection_timeout), 
				res.getInteger(R.integer.socket_timeout));
	}
	
	private class ImageLoaderCache extends LruCache<String, BitmapDrawable> {
		public ImageLoaderCache(int maxSize) {
			super(maxSize);
		}
		
		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			// Counts four bytes per pixel, so a 100 x 50 image weighs 20000 bytes against the
			// byte-sized limit.
			int s = value.getIntrinsicHeight() * value.getIntrinsicWidth() * 4;
			Log.i(TAG, "Cache file is " + s + " bytes: " + key);
			return s;
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			Log.i(TAG, size() + " image data in cache. Removed: " + key);
			
			// Also runs when put replaces an entry and on evictAll from clearCache; a URL already
			// mapped to a file is not written again.
			if (!mL2Cache.containsKey(key)) {
				/*
				 * The removed entry is not saved in L2 Cache,
				 * we save the entry now.
				 */
				new AddImageToL2CacheAsyncTask(key, oldValue.getBitmap()).start();
			}
		}
	}
	
	private class ImageDownloaderTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private String url;
        private ImageView imageView;
		private TextView textView;
        private boolean addToCache;

        public ImageDownloaderTask(TextView textView, String url, boolean addToCache) {
            this.url = url;
            this.textView = textView;
            this.addToCache = addToCache;
            checkUrl();
        }

        public ImageDownloaderTask(ImageView imageView, String url, boolean addToCache) {
            this.url = url;
            this.imageView = imageView;
            this.addToCache = addToCache;
            checkUrl();
        }
        
        private void checkUrl() {
            if(!URLUtil.isValidUrl(url)) {
                // Marks the task cancelled; doInBackground checks this before downloading.
                this.cancel(true);
            }
        }

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			InputStream content = null;
			BitmapDrawable drawable = null;
			boolean hasContent = false;

			if (mL2Cache.containsKey(url)) {
				try {
					Bitmap bmp = BitmapFactory.decodeFile(mL2Cache.get(url));
					// A missing or unreadable file drops the mapping and falls through to a fresh
					// download.
					if (bmp != null && bmp.getWidth() > 0) {
						Log.i(TAG, "Got image from L2 cache: " + url);
						return new BitmapDrawable(mCtx.getResources(), bmp);
					} else {
						Log.i(TAG, "Image got removed from L2 cache: " + url);
						mL2Cache.remove(url);
					}
				} catch (Throwable t) {
					Log.e(TAG, "ImageDownloaderTask ... doInBackground()", t);
				}
			}
			
			try {
				if (!isCancelled()) {
					Log.i(TAG, "Downloading image: " + url);
					Bitmap bmp = Helper.getBitmapFromUrl(url, mCtx); 
					drawable = new BitmapDrawable(mCtx.getResources(), bmp);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not load image from URL", e);
			} catch (Exception e) {
				Helper.handleException(e, TAG, "ImageDownloaderTask ... doInBackground()");
			} finally {
				if (hasContent) {
					try {
						content.close();
					} catch (IOException e) {}
				}
				hasContent = false;
			}
			// Null when the task was cancelled or the download failed.
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable drawable) {
			// Images read from the second-level cache are put back into the memory cache here too.
			if (drawable != null && addToCache) {
				mCache.put(url, drawable);
				Log.i(TAG, "Added Image to cache. New cache size: " + mCache.size());
			}
			
			if (!isCancelled()) {
				if (textView != null) {
					ImageDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(textView);
					// The view may have been reused for another URL since this task started; only
					// the task still stored in its tag may set the image.
					if (this == bitmapDownloaderTask) {
						setImage(textView, drawable);
					}

				} else if (imageView != null) {
					ImageDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
					if (this == bitmapDownloaderTask) {
						Log.i(TAG, "Setting bitmap " + url);
						setImage(imageView, drawable);
					}
					
				}
			}
			
			// Frees a slot and starts the next queued download; onCancelled does the same so that
			// cancelled tasks do not hold slots.
			activeTasks.remove(this);
			runOpenTasks();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			activeTasks.remove(this);
			runOpenTasks();
		}
	}

    private void setImage(TextView textView, Drawable drawable) {
    	textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
    
    private void setImage(ImageView imageView, Drawable drawable) {
    	imageView.setImageDrawable(drawable);
    }
    
    /**
     * Checks only the memory cache; it neither reads saved files nor starts a download.
     */
    public Drawable getCachedImage(String url) {
    	return mCache.get(url);
    }
    
    public void clearCache() {
    	mCache.evictAll();
    }

	public void loadImage(TextView textView, String url, boolean addToCache) {
		// Cancels the view's earlier task only if it was for a different URL, so a repeated
		// request for the same image keeps its running download.
		cancelPotentialDownload(url, textView);
		// As for an image view, a null URL leaves the image unchanged.
		if (url != null) {
			Drawable img = mCache.get(url);
			if (img == null) {
				forceDownload(url, textView, addToCache);
			} else {
				Log.i(TAG, "Set image from cache " + url);
				setImage(textView, img);
			}
		}
	}

	public void loadImage(TextView textView, String url) {
		loadImage(textView, url, true);
	}
	
    public void loadImage(ImageView imageView, String url, boolean addToCache) {
        cancelPotentialDownload(url, imageView);
        
        if(url != null) {
            Drawable img = mCache.get(url);

            if (img == null) {
                forceDownload(url, imageView, addToCache);
            } else {
                Log.i(TAG, "Set image from cache " + url);
                setImage(imageView, img);
            }
        }
    }
    
    public void loadImage(ImageView imageView, String url) {
    	loadImage(imageView, url, true);
    }
    
    public void loadImageIfValidUrl(ImageView imageView, String url) {
    	if (Helper.isValidUrl(url)) {
    		loadImage(imageView, url);
    	}
    }

	private void cancelPotentialDownload(String url, TextView textView) {
		ImageDownloaderTask task = getBitmapDownloaderTask(textView);
		cancelPotentialDownload(url, task);
	}

    private void cancelPotentialDownload(String url, ImageView imageView) {
        ImageDownloaderTask task = getBitmapDownloaderTask(imageView);
        cancelPotentialDownload(url, task);
    }

	private void cancelPotentialDownload(String url, ImageDownloaderTask task) {
		if (task != null) {
			// A null url never equals the task's URL, so the earlier task is cancelled.
			if (!task.url.equals(url)) {
				Log.i(TAG, "Cancel download " + url);
				task.cancel(true);
				
				// also cancel, if it is still on the waiting list
				synchronized (pendingTasks) {
					// Removing it from pendingTasks stops runOpenTasks from starting it later.
					pendingTasks.remove(task);
				}
			}
		}
	}

	private void forceDownload(String url, TextView textView, boolean addToCache) {
		if (url != null) {
			ImageDownloaderTask task = new ImageDownloaderTask(textView, url, addToCache);
			textView.setTag(R.id.image_loader_imageview_tag, task);
			// Inserting at index 0 makes the most recent request start first.
			this.pendingTasks.insertElementAt(task, 0);
			runOpenTasks();
		}
	}
    
    private void forceDownload(String url, ImageView imageView, boolean addToCache) {
        if (url == null) {
            setImage(imageView, null);
        } else {
            ImageDownloaderTask task = new ImageDownloaderTask(imageView, url, addToCache);
            // Tagging the view lets onPostExecute and later loadImage calls find the view's
            // current task.
            imageView.setTag(R.id.image_loader_imageview_tag, task);
            this.pendingTasks.insertElementAt(task, 0);
            runOpenTasks();
        }
    }
    
	private void runOpenTasks() {
		Log.w(TAG, String.format("About to start download. active: %1$s, pending: %2$s", 
				activeTasks.size(), pendingTasks.size()));
		
		// Locks activeTasks before pendingTasks; for example, with 20 active and 3 pending nothing
		// starts until a task finishes and calls this again.
		synchronized (activeTasks) {
			synchronized (pendingTasks) {
				while (activeTasks.size() < MAX_ACTIVE && pendingTasks.size() > 0) {
					ImageDownloaderTask t = pendingTasks.remove(0);
					activeTasks.add(t);
					Log.w(TAG, "Start download for url " + t.url);
					try {
						t.execute();
					} catch (RejectedExecutionException e) {
						Log.e(TAG, "Error starting download thread", e);
						// A task that fails to start is dropped, not re-queued.
						activeTasks.remove(t);
					} catch (IllegalStateException e) {
						Log.e(TAG, "Download thread is already executing", e);
						activeTasks.remove(t);
					}
				}
			}
		}
	}

    /**
     * Returns the task stored under the image-loader tag key, or null for a null view or any other
     * tag.
     */
    private static ImageDownloaderTask getBitmapDownloaderTask(View view) {
        if (view != null) {
            Object tag = view.getTag(R.id.image_loader_imageview_tag);
            if (tag != null && tag instanceof ImageDownloaderTask) {
                return (ImageDownloaderTask) tag;
            }
        }
        return null;
    }

    private class AddImageToL2CacheAsyncTask extends Thread {
    	private String url;
		private Bitmap bmp;
		
		public AddImageToL2CacheAsyncTask(String url, Bitmap bmp) {
			this.url = url;
			this.bmp = bmp;
		}

		@Override
		public void run() {
			FileOutputStream out = null;
			try {
				// mL2Cache is updated only after compress, so a failed write leaves no mapping and
				// a later eviction of the same URL tries again.
				File f = Helper.createTempFile(mCtx, "");
				out = new FileOutputStream(f);
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				mL2Cache.put(url, f.getAbsolutePath());
				Log.i(TAG, "Added image to L2 cache: " + url);
			} catch (IOException e) {
				Helper.handleException(e, TAG, "Could not save L2 cache image");
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {}
			}
		}
    	
    }
}
