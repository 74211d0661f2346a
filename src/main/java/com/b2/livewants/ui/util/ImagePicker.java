/*
 * Lets the user pick an image from the camera, the gallery or a web link, and reports either a
 * local file path or an image URL to an OnImagePickedListener. Camera and gallery picks are
 * launched through the host fragment. That fragment must forward its onActivityResult calls here,
 * and the result is then finished on a new thread, which scales the file down. Links are resolved
 * by LoadImageUrlsAsyncTask. If a page yields several images, a selection fragment opens, and this
 * class registers itself as that fragment's selection listener.
 */
package com.b2.livewants.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.ui.ImageSelectorFragment;
import com.b2.livewants.ui.MainScreenActivity;
import com.b2.livewants.ui.dialogs.ImageSourceDialog;
import com.b2.livewants.ui.dialogs.UrlInputDialog;
import com.b2.livewants.ui.loader.LoadImageUrlsAsyncTask;
import com.b2.livewants.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImagePicker implements ImageSelectorFragment.OnImageSelectedListener {
	
	private static final String TAG = ImagePicker.class.getSimpleName();
	
	/**
	 * These two request codes tell the camera result from the gallery result in onActivityResult.
	 */
	private static final int REQUEST_GALLERY = 8332;
	private static final int REQUEST_CAMERA = 8333;
		
	private final Fragment mFragment;
	private final Activity mActivity;
	private final boolean mShowWebButton;
	private final OnImagePickedListener mListener;
	
	/**
	 * The camera writes into this file. It is kept between launching the camera and receiving its
	 * result, because the camera result reads the image from here.
	 */
	private File mTmpFile;
	
	public ImagePicker(Fragment frag, OnImagePickedListener l, boolean showWebButton){
		mFragment = frag;
		mShowWebButton = showWebButton;
		// The activity is read once here, so the fragment must already be attached when the picker
		// is built.
		mActivity = frag.getActivity();		
		mListener = l;
	}
	
	public void startImageSourcePicker(){
		new ImageSourceDialog(mActivity, new ImageSourceDialog.ImageSourceListener() {			
			@Override
			public void onImageSourceSelected(ImageSourceDialog.ImageSource s) {				
				processImageSourceRespone(s);
			}
		}, mShowWebButton).show();
	}
	/**
	 * Launching through the fragment delivers the result to the fragment's onActivityResult, not
	 * the activity's.
	 */
	private void startActivityForResult(Intent i, int requestId){
		mFragment.startActivityForResult(i,requestId);
	}
	
	/**
	 * The URL list is copied into an array because Bundle stores string arrays, not lists. The
	 * keys "base_url" and "image_urls" are what ImageSelectorFragment reads.
	 */
	private void startImageSelector(String baseUrl, List<String> urls){
		String url[] = new String[urls.size()];
		urls.toArray(url);
		
		Bundle args = new Bundle();
		args.putString("base_url", baseUrl);
		args.putStringArray("image_urls", url);
	
		ImageSelectorFragment isf = new ImageSelectorFragment();
		isf.setOnImageSelectedListener(this);
		isf.setArguments(args);
		
		MainScreenActivity.getInstance().showFragment(isf);
	}
	
	@Override
	public void onImageSelected(String url, String baseUrl) {
		MainScreenActivity.getInstance().popTopFragment();
		// The base URL goes first and the picked URL second, matching the (baseUrl, imageUrl)
		// order of the listener.
		mListener.onUrlImagePicked(baseUrl, url);
	}

	
	/**
	 * Returns true only for an OK result carrying one of the two request codes, so the caller can
	 * pass other results on. Both cases run on a new thread, which means the listener's
	 * onFileImagePicked is called off the main thread.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, final Intent data){
		boolean handled = false;
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
				case REQUEST_CAMERA:
					new Thread(new Runnable() {				
						@Override
						public void run() {
							returnCameraImage();
						}
					}).start();								
					handled = true;
					break;
				case REQUEST_GALLERY:
					new Thread(new Runnable() {				
						@Override
						public void run() {
							returnGalleryImage(data.getData());
						}
					}).start();					
					handled = true;
					break;
			}
		}
		return handled;
	}
		
	private void processImageSourceRespone(ImageSourceDialog.ImageSource source) {
		switch(source){
			case CAMERA:
				getCameraImage();
				break;
			case GALLERY:
				getGalleryImage();
				break;
			case LINK:
				getLinkImage();
				break;
		}
	}
	
	private void getGalleryImage() {	
		// Wrapping the pick intent in a chooser lets the user choose between installed gallery
		// apps.
		startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Select Picture"),REQUEST_GALLERY);
	}

	private void getCameraImage(){
		try {
			mTmpFile =  Helper.createTempJpegFile(mActivity);
			Uri imgUri = Uri.fromFile(mTmpFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera save the full image into mTmpFile instead of returning
			// data in the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);			
			startActivityForResult(intent, REQUEST_CAMERA);
			
		} catch (IOException e) {
			Helper.handleException(e,TAG, "Could not get image from camera");
			// Both failures, a temp file that cannot be created or no camera app, get the same log
			// and toast, and the camera is not launched.
			Toast.makeText(mActivity, R.string.unknown_error_message, Toast.LENGTH_SHORT).show();
		}catch (ActivityNotFoundException e){
			Helper.handleException(e,TAG, "Could not get image from camera");
			Toast.makeText(mActivity, R.string.unknown_error_message, Toast.LENGTH_SHORT).show();
		}		
	}
	
	private void getLinkImage(){
		new UrlInputDialog(mActivity, new UrlInputDialog.UrlInputListener() {			
			@Override
			public void onUrlSelected(String url) {
				processUrlInputResult(url);				
			}
		}).show();
	}

	private void returnGalleryImage(Uri imgUri){
	    // If the Uri cannot be resolved to a file path, a null is passed on, and setFileResult
	    // then ignores it.
	    String fileName =  Helper.getImageFileFromUri(mActivity, imgUri);	
	    setFileResult(fileName);
	}

	private void returnCameraImage(){
	    // If the camera left no file, nothing is reported to the listener.
	    if(mTmpFile != null && mTmpFile.exists()){
	    	setFileResult(mTmpFile.getAbsolutePath());
		}
	}
	
	
	private void processUrlInputResult(String url){		
		LoadImageUrlsAsyncTask.OnUrlsLoadedListener l = new LoadImageUrlsAsyncTask.OnUrlsLoadedListener() {			
			@Override
			public void onUrlsLoaded(String baseUrl, List<String> urls) {				
				// Several images lead to a selection screen, one is returned directly as both the
				// base and the image URL, and none shows a dialog.
				if(urls.size() > 1){
					startImageSelector(baseUrl, urls);
				}else if(urls.size() == 1){
					String url = urls.get(0);
					mListener.onUrlImagePicked(url, url);				
				}else{
					UiHelper.showNoImageInUrlFoundDialog(mActivity, null);
				}
			}
		};
	
		// The URL is handed to LoadImageUrlsAsyncTask, which finds the images on the page; the
		// listener above then decides what happens with them.
		LoadImageUrlsAsyncTask task = new LoadImageUrlsAsyncTask(mActivity, url, l);
		task.execute();
	}
	
	/**
	 * Scales the image file in place to the configured maximum width and height. The path is
	 * passed to the listener only if scaling succeeds. A null path is silently dropped.
	 */
	private void setFileResult(String path){
		if(path != null){
			
			try {
				Resources res = mActivity.getResources();
				int maxWidth= res.getInteger(R.integer.image_max_width_to_upload);
				int maxHeight = res.getInteger(R.integer.image_max_height_to_upload);
				Helper.scaleImageToMaxSize(path, maxWidth, maxHeight);
				
				
			} catch (Exception e) {
				Helper.handleException(e,TAG, "Could not scale image");
				// This method runs on the worker thread started in onActivityResult, so the toast
				// has to be posted to the UI thread.
				mActivity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(mActivity, "Could not scale image", Toast.LENGTH_SHORT).show();
					}
				});
				return;							
			}		
			mListener.onFileImagePicked(path);			
				
		}
	}
	
	public interface OnImagePickedListener {
		void onUrlImagePicked(String baseUrl, String imageUrl);
		void onFileImagePicked(String path);
	}
}
