/*
 * Offers camera, gallery or web link as the source of a picture. It reports the choice as an
 * ImageSource to the listener and then closes. The camera button is hidden on devices without
 * camera hardware, and the link button is hidden unless the caller asks for it.
 */
package com.b2.livewants.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.b2.livewants.R;
import com.b2.livewants.utils.Helper;

public class ImageSourceDialog extends AlertDialog implements View.OnClickListener {

    private ImageSourceListener mListener;
    private boolean mShowWebButton;

    public enum ImageSource {
        CAMERA, GALLERY, LINK
    }

    public ImageSourceDialog(Context context, ImageSourceListener l, boolean showWebButton) {
        super(context);
        mListener = l;
        mShowWebButton = showWebButton;
        setTitle("Add a picture via");
        setupView();
    }

    private void setupView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.image_source_dialog, null);

        View cameraButton = v.findViewById(R.id.camera);

        if (Helper.hasCameraHardware(getContext())) {
            cameraButton.setOnClickListener(this);
        } else {
            // Hidden buttons get no click listener, so onClick can only see the IDs of visible
            // buttons.
            cameraButton.setVisibility(View.GONE);
        }
        v.findViewById(R.id.gallery).setOnClickListener(this);
        if (mShowWebButton) {
            v.findViewById(R.id.link).setOnClickListener(this);
        } else {
            v.findViewById(R.id.link).setVisibility(View.GONE);
        }

        setView(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera:
                mListener.onImageSourceSelected(ImageSource.CAMERA);
                break;
            case R.id.gallery:
                mListener.onImageSourceSelected(ImageSource.GALLERY);
                break;
            case R.id.link:
                mListener.onImageSourceSelected(ImageSource.LINK);
                break;
            // Clicks that match none of the three buttons return early and leave the dialog open.
            default:
                return;
        }
        dismiss();
    }


    public interface ImageSourceListener {
        public void onImageSourceSelected(ImageSource type);
    }
}
