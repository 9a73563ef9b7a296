/*
 * Shows an AR overlay dialog at most once per element id, with a circular title image, text and
 * two image layers that move with the device sensors. show() checks the saved state, sends an
 * analytics state, then calls showAROverlay(). That method builds and shows the dialog on the UI
 * thread, sizes both layers with initViewPosition() and records the element as shown through
 * markAsShowed(). The static mAlertDialog and mCurrentElementId tie the dismiss methods to
 * whichever dialog was created last. The Context passed in must be a HomeActivity, because it is
 * cast to one.
 */
package co.evrato.fancompanion.ui.ar.helper.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.evrato.fancompanion.AdobeTracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.ar.AROverlay;
import co.evrato.fancompanion.model.ar.AROverlayState;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.helper.ArHelper;
import co.evrato.fancompanion.ui.ar.parallax.ParallaxView;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.GsonTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.transforms.CircleTransform;

import com.adobe.mobile.Analytics;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import uk.co.evrato.lvis.model.elements.base.Element;

public class AROverlayHelper {

    public static final String TAG = AROverlayHelper.class.getSimpleName();
    /**
     * Holds the most recently created dialog and is shared by every caller. showAROverlay()
     * replaces it each time and never sets it back to null.
     */
    public static AlertDialog mAlertDialog;
    /**
     * Set just before the dialog is shown. dismiss() clears it only when a dialog is actually
     * showing.
     */
    public static String mCurrentElementId;
    /**
     * Preferences key for a JSON AROverlay whose element map links each element id to its
     * AROverlayState.
     */
    public static final String KEY_AR_OVERLAY_STATE = "key_ar_overlay_state";

    /**
     * Called when OK is tapped, with the analytics context data and experience id built in show().
     */
    public interface OnClickListener {
        void onClick(final View view, HashMap<String, Object> contextData, String experienceId);
    }

    /**
     * Does nothing unless a dialog exists and is showing, so a dialog that is already hidden keeps
     * its stored element id.
     */
    public static void dismiss() {
        if (isShowingDialog()) {
            mCurrentElementId = null;
            mAlertDialog.dismiss();
        }
    }

    /**
     * Makes the layer a square whose side is a fixed fraction of the display width, then sets
     * margins from further ratios. Phone, left layer, 1000x2000: side 630, leftMargin 240-630 =
     * -390, topMargin 1100-315 = 785. The layer is centred at 55% of the height and starts past
     * the left edge. The view's params must be RelativeLayout.LayoutParams or the cast fails.
     */
    public static void initViewPosition(final ParallaxView parallaxView,
                                         final boolean isLeft, final int widthDisplay, final int heightDisplay) {

        if (isLeft) {
            float ratioImageSizeVsDisplayW = 0.63f;
            float ratioImagePositionVsDisplayL = 0.24f;
            float ratioImagePositionVsDisplayT = 0.55f;

            if (RMApplication.isTablet) {
                ratioImageSizeVsDisplayW = 0.38f;
                ratioImagePositionVsDisplayL = 0.38f;
                ratioImagePositionVsDisplayT = 0.47f;
            }

            final float imageWidth = ratioImageSizeVsDisplayW * widthDisplay;
            final float left = ratioImagePositionVsDisplayL * widthDisplay - imageWidth;
            final float top = ratioImagePositionVsDisplayT * heightDisplay - imageWidth / 2;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parallaxView.getLayoutParams();
            layoutParams.width = (int) imageWidth;
            layoutParams.height = (int) imageWidth;
            layoutParams.leftMargin = (int) left;
            layoutParams.topMargin = (int) top;
            // The params are changed in place, so a new layout pass has to be requested for them
            // to apply.
            parallaxView.requestLayout();
        } else {
            // Phone, right layer, width 1000: side 610 and rigth = 1000-790 = 210, so rightMargin
            // = -(610-210) = -400.
            if (!RMApplication.isTablet) {
                final float ratioImageSizeVsDisplayW = 0.61f;
                final float ratioImagePositionVsDisplayRT = 0.79f;
                final float ratioImagePositionVsDisplayT = 0.54f;
                final float imageWidth = ratioImageSizeVsDisplayW * widthDisplay;
                final float rigth = widthDisplay - ratioImagePositionVsDisplayRT * widthDisplay;
                final float top = ratioImagePositionVsDisplayT * heightDisplay - imageWidth / 2;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parallaxView.getLayoutParams();
                layoutParams.width = (int) imageWidth;
                layoutParams.height = (int) imageWidth;
                layoutParams.rightMargin = -(int) (imageWidth - rigth);
                layoutParams.topMargin = (int) top;
                parallaxView.requestLayout();
            } else {
                // Tablet, right layer, width 1000: side 360 and leftMargin 630, so the layer ends
                // at x = 990.
                final float ratioImageSizeVsDisplayW = 0.36f;
                final float ratioImagePositionVsDisplayL = 0.63f;
                final float ratioImagePositionVsDisplayT = 0.71f;
                final float imageWidth = ratioImageSizeVsDisplayW * widthDisplay;
                final float left = ratioImagePositionVsDisplayL * widthDisplay;
                final float top = ratioImagePositionVsDisplayT * heightDisplay - imageWidth / 2;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parallaxView.getLayoutParams();
                layoutParams.width = (int) imageWidth;
                layoutParams.height = (int) imageWidth;
                layoutParams.leftMargin = (int) left;
                layoutParams.topMargin = (int) top;
                parallaxView.requestLayout();
            }
        }
    }

    /**
     * Returns true only if the saved JSON holds an entry for this id with isShowed() true. An
     * empty preference, a null parse result, a null map or a missing id all give false.
     */
    @SuppressLint("UseSparseArrays")
    public static boolean isAlreadyShowed(String elementId) {
        String arOverlayJsonRead = PrefsTools.readString(KEY_AR_OVERLAY_STATE);
        MLog.d(TAG, "isAlreadyShowed arOverlayJsonRead = " + arOverlayJsonRead);
        boolean alreadyShowed = false;

        if (!TextUtils.isEmpty(arOverlayJsonRead)) {
            AROverlay arOverlayJsonRepresentation = GsonTools.getGson().fromJson(arOverlayJsonRead, AROverlay.class);

            if (arOverlayJsonRepresentation == null) {
                arOverlayJsonRepresentation = new AROverlay();
            }

            HashMap<String, AROverlayState> hashMap = arOverlayJsonRepresentation.getElements();
            if (hashMap == null) {
                hashMap = new HashMap<>();
            }

            AROverlayState arOverlayState = hashMap.get(elementId);
            if (arOverlayState != null && arOverlayState.isShowed()) {
                alreadyShowed = true;
            }
        }

        return alreadyShowed;
    }

    public static boolean isShowingDialog() {
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    /**
     * Reads, changes and writes back the whole saved map. The entry for this id is replaced with a
     * new state stamped with the current time, and other ids are kept.
     */
    @SuppressLint("UseSparseArrays")
    public static void markAsShowed(String elementId) {
        AROverlayState arOverlayState = new AROverlayState(true, System.currentTimeMillis());

        String arOverlayJsonRead = PrefsTools.readString(KEY_AR_OVERLAY_STATE);
        MLog.d(TAG, "markAsShowed arOverlayJsonRead = " + arOverlayJsonRead);
        AROverlay arOverlayJsonRepresentation;

        if (!TextUtils.isEmpty(arOverlayJsonRead)) {
            arOverlayJsonRepresentation = GsonTools.getGson().fromJson(arOverlayJsonRead, AROverlay.class);

            if (arOverlayJsonRepresentation == null) {
                arOverlayJsonRepresentation = new AROverlay();
            }
        } else {
            arOverlayJsonRepresentation = new AROverlay();
        }

        HashMap<String, AROverlayState> hashMap = arOverlayJsonRepresentation.getElements();
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }

        hashMap.put(elementId, arOverlayState);
        arOverlayJsonRepresentation.setElements(hashMap);

        // The whole object is serialized again, so entries for other elements survive the write.
        String arOverlayJsonSave = GsonTools.getGson().toJson(arOverlayJsonRepresentation);
        MLog.d(TAG, "markAsShowed arOverlayJsonSave = " + arOverlayJsonSave);
        PrefsTools.writeString(KEY_AR_OVERLAY_STATE, arOverlayJsonSave);
    }

    /**
     * Does nothing for an id that has already been marked. The element must be non-null because
     * its id is read first. The analytics state is sent here, before showAROverlay() checks the
     * context.
     */
    public static void show(final Context context, final Element element, final OnClickListener listenerOK) {
        final String elementId = element.getId();

        if (!isAlreadyShowed(elementId)) {
            final String experienceId = ArHelper.getARMomentOrOverlayRightExperience(element);

            //Analytics
            final HashMap<String, Object> contextData = new HashMap<>();
            // The content name is the overlay prefix followed directly by the experience id.
            contextData.put(AdobeTracker.ContextKey.CONTENT_NAME, AdobeTracker.ContextValue.AR_OVERLAY_+experienceId);
            Analytics.trackState(AdobeTracker.PageName.AR_OVERLAY_DISPLAYED, contextData);

            showAROverlay(context,
                    elementId,
                    LViSBridge.Parser.getAROverlayImageUpload(element),
                    LViSBridge.Parser.getAROverlayText(element),
                    LViSBridge.Parser.getAROverlayTransparentLayer1(element),
                    LViSBridge.Parser.getAROverlayTransparentLayer2(element),
                    new View.OnClickListener() {
                        // The close button only dismisses; the caller's listener is not told.
                        @Override
                        public void onClick(View v) {
                            if (mAlertDialog != null) {
                                dismiss();
                            }
                        }
                    },
                    new View.OnClickListener() {
                        // OK dismisses first, then passes the same contextData map and experience
                        // id to the caller's listener.
                        @Override
                        public void onClick(View v) {
                            if (mAlertDialog != null) {
                                dismiss();
                            }
                            listenerOK.onClick(v, contextData, experienceId);
                        }
                    });
        }
    }

    /**
     * Returns quietly for a null context. Otherwise the work runs through runOnUiThread, which
     * runs it at once when already on the UI thread and posts it otherwise. Marking the element as
     * shown happens inside that runnable.
     */
    public static void showAROverlay(final Context context,
                                      final String idElement,
                                      final String imageUrl,
                                      final String text,
                                      final String imageTransparentLayer1Url,
                                      final String imageTransparentLayer2Url,
                                      final View.OnClickListener buttonCloseListener,
                                      final View.OnClickListener buttonOkListener) {
        if (context == null) {
            return;
        }

        ((HomeActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Closes any earlier dialog before the static reference is overwritten, so at most
                // one stays open.
                if (mAlertDialog != null) {
                    dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ArOverlayDialogTheme);
                LayoutInflater inflater = ((HomeActivity) context).getLayoutInflater();
                // With cancelling off, back and outside touches do nothing. The close image and OK
                // button are the only ways out, and only they unregister the sensor listeners.
                builder.setCancelable(false);
                View dialogView = inflater.inflate(R.layout.dialog_ar_overlay, null);

                final ImageView imageViewClose = dialogView.findViewById(R.id.image_view_button_close);
                final ImageView imageViewTitle = dialogView.findViewById(R.id.image_view_title);
                final TextView textView = dialogView.findViewById(R.id.text);
                final Button buttonOk = dialogView.findViewById(R.id.button_ok);
                final ParallaxView imageViewLayerLeft = dialogView.findViewById(R.id.image_view_layer_left);
                final ParallaxView imageViewLayerRight = dialogView.findViewById(R.id.image_view_layer_right);

                // Each layer needs init() before its movement settings are applied. Here both
                // layers update once motion reaches 2 pixels and scale movement by 6.
                imageViewLayerLeft.init();
                imageViewLayerLeft.setMinimumMovedPixelsToUpdate(2);
                imageViewLayerLeft.setMovementMultiplier(6f);

                imageViewLayerRight.init();
                imageViewLayerRight.setMinimumMovedPixelsToUpdate(2);
                imageViewLayerRight.setMovementMultiplier(6f);

                // Registered here and unregistered only in the two click handlers below.
                imageViewLayerLeft.registerSensorListener();
                imageViewLayerRight.registerSensorListener();

                // Picasso loads the image asynchronously, and CircleTransform crops the title
                // image before it is displayed.
                Picasso.with(context)
                        .load(imageUrl)
                        .transform(new CircleTransform())
                        .into(imageViewTitle);

                textView.setText(text);

                Picasso.with(context)
                        .load(imageTransparentLayer1Url)
                        .into(imageViewLayerLeft);

                Picasso.with(context)
                        .load(imageTransparentLayer2Url)
                        .into(imageViewLayerRight);

                imageViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sensor updates for both layers stop before control passes to the
                        // caller's close listener.
                        imageViewLayerLeft.unregisterSensorListener();
                        imageViewLayerRight.unregisterSensorListener();
                        buttonCloseListener.onClick(v);
                    }
                });
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same order as the close button: stop both sensor listeners, then
                        // delegate.
                        imageViewLayerLeft.unregisterSensorListener();
                        imageViewLayerRight.unregisterSensorListener();
                        buttonOkListener.onClick(v);
                    }
                });

                builder.setView(dialogView);
                mAlertDialog = builder.create();
                // The animation style is set on the window attributes before show() so it applies
                // when the dialog appears.
                mAlertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                mAlertDialog.getWindow().setBackgroundDrawableResource(R.color.colorDarkishPurpleTransparent_80);
                // Set before show() so that dismiss(String) can match this dialog to its element.
                mCurrentElementId = idElement;
                mAlertDialog.show();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((HomeActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The width comes from the display metrics, while the height is the activity's
                // root height rather than the full display height.
                final int heightDisplay = ((HomeActivity) context).getRootHeight();

                // Stretch the dialog content to the activity's root height
                ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
                // Done after show(), because the view was inflated with a null parent and only
                // gets layout params once the dialog attaches it.
                layoutParams.height = heightDisplay;
                dialogView.requestLayout();

                // Position the parallax layers once the dialog is shown
                initViewPosition(imageViewLayerLeft, true, displayMetrics.widthPixels, heightDisplay);
                // Both layers use the same width and height, and isLeft picks which set of ratios
                // is applied.
                initViewPosition(imageViewLayerRight, false, displayMetrics.widthPixels, heightDisplay);

                // Marked only after the dialog is shown, so any later show() for this id returns
                // early.
                markAsShowed(idElement);
            }
        });
    }

    /**
     * Closes the dialog only when the given id exactly matches the id of the dialog last shown.
     * For example, "a" closes a dialog shown for "a" but not one shown for "b". Null or empty ids
     * on either side do nothing.
     */
    public static void dismiss(String elementIdToDismiss) {
        if (mAlertDialog != null && !TextUtils.isEmpty(elementIdToDismiss) && !TextUtils.isEmpty(mCurrentElementId)) {
            if (mCurrentElementId.contentEquals(elementIdToDismiss)) {
                dismiss();
            }
        }
    }
}
