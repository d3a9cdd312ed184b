/*
 * Shows a captured page bitmap in an ImageView and centres it horizontally with a computed left
 * margin. When the view is created, the bitmap comes from sourceFragment's capturedBitmap. Later
 * it comes from this fragment's own capturedBitmap through onCaptured, which setCapturedBitmap,
 * enableCapture and onStart each call. onCaptured does nothing until both sourceFragment and the
 * image view exist.
 */
package com.calletor.second_character_sheet;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MirrorFragment extends ScaledPageFragment {

  ScaledPageFragment sourceFragment;
  ImageView mirrorImage;

  public MirrorFragment()
  {
    super();
    pageIndex = 512;
  }
  @Override
  public void setCapturedBitmap(Bitmap bitmap) {
    super.setCapturedBitmap(bitmap);
    onCaptured();
  }

  @Override
  public void onCaptured()
  {
    // A missing source or image view, or a null bitmap, leaves the current image unchanged.
    if(sourceFragment!=null && mirrorImage !=null)
    {
      if(capturedBitmap != null)
      {
        setMirrorBitmap(capturedBitmap);
      }
    }
  }
  @Override
  public void enableCapture()
  {
    super.enableCapture();
    onCaptured();
  }
  public void setMirrorBitmap(Bitmap bitmap)
  {
    if(mirrorImage != null && bitmap != null){
      mirrorImage.setImageBitmap(bitmap);
      // The margin is half the width left over once the bitmap is converted by density, then
      // scaled back by density. With density 2, a 600 px bitmap and screenWidth 360: 600/2 = 300,
      // then (360-300)/2*2 = 60 px. A bitmap wider than that gives a negative margin.
      float bitmapWidth = bitmap.getWidth() / density;
      float rawMargin = (screenWidth - bitmapWidth)/2 * density;
      LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      int iMargin = Math.round(rawMargin);
      params.setMargins(iMargin,0,0,0);
      mirrorImage.setLayoutParams(params);
    }
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_mirror, container, false);
    mirrorImage = (ImageView) rootView.findViewById(R.id.fragment_container);
    pageView = rootView;
    // Here the source fragment's bitmap is used directly, so the mirror shows something before
    // this fragment captures anything of its own.
    if(sourceFragment != null && sourceFragment.capturedBitmap != null)
      setMirrorBitmap(sourceFragment.capturedBitmap);
    return rootView;
  }
  @Override
  public void onStart()
  {
    super.onStart();
    onCaptured();
  }
}
