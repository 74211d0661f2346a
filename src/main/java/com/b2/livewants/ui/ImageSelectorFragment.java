/*
 * Shows a web page in a WebView above a grid of image thumbnails, and reports the image the user
 * taps to a listener. onCreateView reads a base URL and a URL array from the fragment arguments,
 * loads the page with JavaScript turned off, and binds the array to the grid through ImageAdapter.
 * onItemClick looks up the tapped position in that same array and passes the URL, with the base
 * URL, to the listener. Arguments must be set before the view is created, and the listener must be
 * set before a tile can be tapped.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.b2.livewants.R;
import com.b2.livewants.ui.loader.ImageLoader;

/**
 * Displays a WebImage selector ontop the a given browser window for selecting an image to be
 * posted
 * 
 */
public class ImageSelectorFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  /**
   * Argument keys. MainScreenActivity fills them with literal strings of the same values: a page
   * URL string and an array of image URL strings.
   */
  public static final String EXTRA_BASE_URL = "base_url";
  public static final String EXTRA_IMAGE_URLS = "image_urls";
  private String mBaseUrl;
  /**
   * Kept so onItemClick can map a grid position back to its URL. The adapter is built from this
   * same array, so positions line up.
   */
  private String[] mImageUrls;
  private OnImageSelectedListener mListener;

  public void setOnImageSelectedListener(OnImageSelectedListener l) {
    mListener = l;
  }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    View view = inflater.inflate(R.layout.image_selector_screen, null);

    // Requires setArguments to have been called with both keys before the view is created.
    Bundle args = getArguments();
    mBaseUrl = args.getString(EXTRA_BASE_URL);
    mImageUrls = args.getStringArray(EXTRA_IMAGE_URLS);
    
    WebView webView = (WebView) view.findViewById(R.id.webview);
    // Overview mode together with a wide viewport renders the page zoomed out to fit the view's
    // width.
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setJavaScriptEnabled(false);

    // A default WebViewClient keeps link navigation inside this WebView instead of handing it to a
    // browser app.
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(mBaseUrl);
    
    GridView gridView = (GridView) view.findViewById(R.id.images);
    gridView.setAdapter(new ImageAdapter(getContext(), mImageUrls));
    gridView.setOnItemClickListener(this);
    return view;
  }

  public interface OnImageSelectedListener {
    public void onImageSelected(String image, String baseUrl);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes mImageUrls directly because the adapter serves that array in order.
    mListener.onImageSelected(mImageUrls[position], mBaseUrl);
  }

  /**
   * Serves one tile per URL and recycles tile views through a holder stored as each view's tag.
   */
  private class ImageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] urls;
    private ImageLoader imageLoader;

    public ImageAdapter(Context ctx, String[] urls) {
      this.urls = urls;
      imageLoader = ImageLoader.getInstance(ctx);
      inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
      return urls.length;
    }

    @Override
    public Object getItem(int position) {
      return urls[position];
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      ImageSelecterTileHolder holder;
      // A new tile gets a holder that caches its ImageView, so recycled tiles skip findViewById.
      if (v == null) {
        v = inflater.inflate(R.layout.image_selector_image_tile, null);
        holder = new ImageSelecterTileHolder();
        v.setTag(holder);
        holder.imageView = ((ImageView) v.findViewById(R.id.image));
      }
      else {
        holder = ((ImageSelecterTileHolder) v.getTag());
      }
      // Clearing the image first stops a recycled tile from showing the previous URL's picture
      // until the new one loads.
      holder.imageView.setImageDrawable(null);
      imageLoader.loadImage(holder.imageView, urls[position]);
      return v;
    }
  }

  private class ImageSelecterTileHolder {
    public ImageView imageView;
  }
}
