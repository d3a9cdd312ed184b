package com.calletor.second_character_sheet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calletor.second_character_sheet.model.CreationManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Page fragment that scales an 800 × 1060 page to fit the screen and can capture it as a bitmap.
 */
public class ScaledPageFragment extends Fragment {

    public Character sheet;
    public CreationManager character;
    public float screenWidth = 1f;
    public float screenHeight = 1f;
    public float density = 1f;
    public float fitScale = 1f;
    public int pageIndex = 0;

    ViewPager viewPager;
    ViewGroup pageView;
    Bitmap capturedBitmap = null;
    public boolean capturePending = false;

    public int mirrorCode = 0;
    /**
     * Receives the captured bitmap and the onCaptured call. This is not necessarily this fragment.
     */
    ScaledPageFragment parentSheet = null;

    Date lastCaptureTime;

    BitmapCaptureTask captureTask;

    boolean captureAllowed = true;

    public void setSheet(Character sheet) {
        this.sheet = sheet;
        // A new sheet re-arms capture, which a successful capture turns off.
        enableCapture();
    }

    public void setCharacter(CreationManager character) {
        this.character = character;
    }

    public void onPageChanged(int height) {
    }

    /**
     * height is the pager height in unscaled page units (pixels / fitScale). The page view takes
     * it, so scaled by fitScale it fills the pager.
     */
    public void setPageHeight(int height) {
        if (pageView != null) {
            pageView.getLayoutParams().height = height;
            pageView.requestLayout();
        }
        onPageChanged(height);
    }

    /**
     * The pager sizes the view it is handed to itself, so the page view goes into a plain
     * pager-sized frame and keeps its 800 dp width: scaled, it then covers the pager and takes
     * taps all over it.
     */
    public View framePage() {
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(pageView);
        return frame;
    }

    /**
     * Re-reads the sheet into the page (each page's enableCapture does that) and captures it anew,
     * so a mirror of this page follows too.
     */
    public void updateContent() {
        enableCapture();
        startCapture();
    }

    /**
     * Re-reads the sheet into the page and captures it if a change is pending. Pages scale
     * themselves when their view is made; a mirror shows a picture already at screen size and is
     * not scaled.
     */
    public void refreshView() {
        updateContent();
    }

    public void setCapturedBitmap(Bitmap bitmap) {
        capturedBitmap = bitmap;
    }

    public void disableCapture() {
        captureAllowed = false;
    }

    public void onCaptured() {
    }

    public void startCapture() {
        if (capturePending) {
            Date now = Calendar.getInstance().getTime();
            // Captures only after at least 1000 ms since the last successful capture.
            if (isCaptureAllowed() && (lastCaptureTime == null || now.getTime() - lastCaptureTime.getTime() > 1000)) {
                captureTask = new BitmapCaptureTask();
                captureTask.execute();
            }
        }
    }

    public void enableCapture() {
        captureAllowed = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // mirrorCode is saved in onSaveInstanceState and restored here.
            mirrorCode = savedInstanceState.getInt("mirrorCode");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (captureTask != null) {
            if (captureTask.getStatus() == AsyncTask.Status.RUNNING) {
                // A cancelled AsyncTask skips onPostExecute, so no bitmap is handed on.
                captureTask.cancel(true);
            }
        }
    }

    public class BitmapCaptureTask extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap = null;

        @Override
        protected void onPreExecute() {
            // The page's views are drawn here, on the UI thread that changes them.
            bitmap = captureBitmap();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (bitmap != null) {
                lastCaptureTime = Calendar.getInstance().getTime();
                // Further captures stay off until enableCapture or setSheet.
                disableCapture();
                parentSheet.setCapturedBitmap(bitmap);
                parentSheet.onCaptured();

            }
        }
    }

    /**
     * Draws the full page, scales it by fitScale, then crops it to the screen size in pixels (dp ×
     * density). RGB_565 has no alpha channel.
     */
    public Bitmap captureBitmap() {
        Bitmap bitmap = null;
        try {
            int width = pageView.getWidth();
            int height = pageView.getHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            pageView.draw(canvas);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * fitScale), Math.round(height * fitScale), false);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, Math.round(screenWidth * density), Math.round(screenHeight * density));

        } catch (Exception ex) {

        }
        return bitmap;
    }

    public boolean isCaptureAllowed() {
        return captureAllowed;
    }

    @Override
    public void onResume() {
        super.onResume();
        startCapture();
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            if (pageView != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(pageView.getWindowToken(), 0);
                }
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mirrorCode", mirrorCode);
    }

    public void updateScale() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.computeFragmentSize();
            screenWidth = activity.screenWidth;
            screenHeight = activity.screenHeight;
            density = activity.density;
        }
        // screenWidth and screenHeight start at 1, so scaling waits until the activity has
        // reported real sizes.
        if (pageView != null && screenWidth > 1f && screenHeight > 1f) {

            // Fit the 800 x 1060 page into the available width and height
            fitScale = screenWidth / 800f;
            float unscaledTotalHeight = 1060f;
            // Width decides first, then height limits it. For example, 400 × 600 gives 0.5 (1060 ×
            // 0.5 = 530 fits). 400 × 400 gives 400 / 1060 ≈ 0.377.
            if (unscaledTotalHeight * fitScale > screenHeight) {
                fitScale = screenHeight / unscaledTotalHeight;
            }

            // Scaling about pivot p moves the left edge to p × (1 - fitScale). Setting that equal
            // to half the spare width, (screenWidth - 800 × fitScale) / 2, centers the page
            // horizontally. The result is converted to pixels with density.
            int pivot = Math.round(0.5f * (screenWidth - 800f * fitScale) / (1 - fitScale) * density);
            pageView.setPivotX(pivot);
            pageView.setPivotY(0f);
            pageView.setScaleX(fitScale);
            pageView.setScaleY(fitScale);
        }

    }

}
