/*
 * Feeds a RecyclerView grid of content cells built from a list of GridCell items, where a null
 * entry is a loading spinner and a Countdown element is a timer tile. The scroll listener set up
 * in the constructor asks the host for more items near the end of the list and for a refresh when
 * the user pulls back to the top. onBindViewHolder picks one branch per element kind (video,
 * promo, AR moment, MPU, gallery, article, quiz, swingometer, poll) to fill the recycled views,
 * attach click handlers and send tracking events. On tablets each bind also tries to auto-select
 * the first cell that can open as detail content. The host must call setLoaded after each
 * load-more request, or no further request is made.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ga.GATracker;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.Countdown;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridgeHelper;
import co.evrato.fancompanion.ui.ar.grid.HeightSizeTransformation;
import co.evrato.fancompanion.ui.ar.helper.ArHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.DateTimeTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.HtmlTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.videoplayer.grid.GridVideoPlayerView;
import co.evrato.mercury.views.SimpleAspectRatioImageView;

import com.fmsirvent.ParallaxEverywhere.PEWImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.base.Element;

public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tag for the debug and error log lines written by this adapter.
     */
    private static final String LOG_TAG = GridAdapter.class.getSimpleName();

    /**
     * Used as the context for colours, strings, fonts and image loading; clicks that open a URI or
     * start AR also cast it to HomeActivity when it is one.
     */
    private Activity activity;
    /**
     * Font names read from string resources once by initStrings and applied to the date, type and
     * title views on every bind.
     */
    private String dateFont, typeFont, titleFont;

    /**
     * Colours resolved once in the constructor and reused for cell backgrounds and the type badge.
     */
    private int brightOrangeColor, darkishPurpleColor, lightTealColor;

    /**
     * Receives the cell to open; isAutoSelect is true when the tablet auto-select chose it and
     * false for a user tap.
     */
    public interface OnItemClickListener {
        void onElementClick(GridCell gridCell, boolean isAutoSelect);
    }

    /**
     * Called from checkLoadMore when the last visible item is within five of the end.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Called from checkAutoUpdate when the user scrolls up while the top cell is almost fully
     * shown.
     */
    public interface OnAutoUpdateListener {
        void onAutoUpdate();
    }

    private OnItemClickListener itemClickListener;
    private OnLoadMoreListener loadMoreListener;
    private OnAutoUpdateListener autoUpdateListener;
    /**
     * Backing list for the grid; a null entry is a progress cell, added by addProgressCell and
     * taken off by removeProgressCell.
     */
    private List<GridCell> gridCells = new ArrayList<>();

    private GridLayoutManager layoutManager;
    /**
     * True from the moment a load-more request is sent until the host calls setLoaded, so
     * scrolling sends at most one request per load.
     */
    private boolean loadingMore;
    /**
     * Item count read from the layout manager on each check.
     */
    private int totalItemCount;
    private int lastVisibleItem; // the total is needed to know if we have to load more items. See checkLoadMore

    private boolean autoSelectEnabled = true; // disabled once a cell is auto selected, enabled again by showNextDetailElementForTablet
    private boolean autoSelectDone = false; // blocks auto select while true, cleared by resetAutoSelect
    private RecyclerView recyclerView;

    public GridAdapter(Activity activity,
                       RecyclerView recyclerView,
                       OnLoadMoreListener loadMoreListener,
                       OnAutoUpdateListener autoUpdateListener,
                       OnItemClickListener itemClickListener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.itemClickListener = itemClickListener;
        this.loadMoreListener = loadMoreListener;
        this.autoUpdateListener = autoUpdateListener;

        // The RecyclerView must already have a GridLayoutManager set, because the cast here and
        // every later scroll check depend on it.
        layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Each scroll event runs both checks, so load-more and auto-update are decided from the
        // layout state after the scroll.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkLoadMore();
                checkAutoUpdate(dy);
            }
        });

        darkishPurpleColor = ContextCompat.getColor(activity, R.color.colorDarkishPurple);
        brightOrangeColor = ContextCompat.getColor(activity, R.color.colorBrightOrange);
        lightTealColor = ContextCompat.getColor(activity, R.color.colorLightTeal);

        // Font names are loaded last, after the colours; nothing in the constructor uses them.
        initStrings();
    }


    /**
     * Appends a null sentinel that getItemViewType maps to the progress view, and notifies only
     * that new last position.
     */
    public void addProgressCell() {
        gridCells.add(null);
        notifyItemInserted(gridCells.size() - 1);
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it are not followed by
     * any notify call.
     */
    public List<GridCell> getGridCells() {
        return gridCells;
    }

    @Override
    public int getItemCount() {
        return gridCells.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is the progress spinner for a null entry, 2 is the countdown tile, and 0 is
        // the standard cell; onCreateViewHolder uses the same numbers.
        final GridCell gridCell = gridCells.get(position);
        if (gridCell == null)
            return 1;
        if (gridCell.getElement() instanceof Countdown) // CoutdownViewHolder
            return 2;
        else // TypicalViewHolder
            return 0;
    }

    /**
     * Runs only on tablets, while autoSelectEnabled is true and autoSelectDone is false. It walks
     * forward from startCheckingFrom, skipping progress cells, countdowns, promo tiles, MPUs, AR
     * moments and videos, and opens the first cell left. For example, with a video at 0, a promo
     * at 1 and an article at 2, a call with 0 selects the article.
     */
    private void checkAutoSelectForTablet(int startCheckingFrom) {
        if (!RMApplication.isTablet || autoSelectDone || !autoSelectEnabled)
            return;

        for (int i = startCheckingFrom; i < gridCells.size(); i++) {
            GridCell findingCell = gridCells.get(i);
            if (findingCell == null) // Ignore progress view holders
                continue;
            // These kinds either open something other than a detail view or have no detail view,
            // so they are never auto-selected.
            if (findingCell.getElement() instanceof Countdown || LViSBridge.isPromoTileElement(findingCell.getElement())
                    || LViSBridge.isMPUElement(findingCell.getElement()) || LViSBridge.isARMomentElement(findingCell.getElement())
                    || LViSBridge.isVideoElement(findingCell.getElement())
            ) {
                continue;
            }

            // Auto select this cell
            findingCell.view();
            itemClickListener.onElementClick(findingCell, true);
            // Turning auto-select off here keeps the check that runs on every bind from opening
            // another cell until showNextDetailElementForTablet turns it back on.
            autoSelectEnabled = false;
            MLog.d(LOG_TAG, "checkAutoSelectForTablet on " + findingCell.toString());
            return;
        }
    }

    private void checkAutoUpdate(int dy) {
        // Fires only while scrolling up (dy < 0) with item 0 on screen and its top offset under a
        // quarter of its height. For a 400 px first cell the limit is 100 px, so a cell at y = -80
        // triggers a refresh and one at y = -150 does not.
        if (
                layoutManager.getChildCount() > 0 &&
                        layoutManager.findFirstVisibleItemPosition() == 0 &&
                        dy < 0 &&
                        Math.abs(layoutManager.getChildAt(0).getY()) < layoutManager.getChildAt(0).getHeight() / 4f
                ) {
            // Nothing here stops repeated calls, so each qualifying scroll event calls the
            // listener again.
            autoUpdateListener.onAutoUpdate();
        }
    }

    private void checkLoadMore() {
        // Both values are read fresh on each call, so the check reflects inserts made since the
        // last scroll.
        totalItemCount = layoutManager.getItemCount();
        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        // The five-item lead starts loading before the user reaches the end. With 20 items and
        // item 15 as the last visible one, 20 <= 20 is true and a load starts; at item 14 it does
        // not.
        if (!loadingMore && (totalItemCount <= (lastVisibleItem + 5))) {
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
            // The flag is set even when no listener is registered, so until setLoaded runs the
            // check stays quiet in both cases.
            loadingMore = true;
        }
    }

    private void initStrings() {
        typeFont = activity.getString(R.string.fontGridElementType);
        dateFont = activity.getString(R.string.fontGridElementDate);
        titleFont = activity.getString(R.string.fontGridElementTitle);
    }

    /**
     * Empty URLs and URLs containing ".gif" get the placeholder drawable without loading anything;
     * other URLs load through Picasso with the same placeholder on error.
     */
    private void loadImage(ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl) || imageUrl.contains(".gif")) {
            imageView.setImageResource(R.drawable.cell_no_image);
        } else {
            Picasso.with(activity).load(imageUrl).error(R.drawable.cell_no_image).into(imageView);
        }
    }

    /**
     * Same rules as loadImage, but the loaded bitmap is passed through the given transformation
     * first.
     */
    private void loadImageWithTransform(ImageView imageView, String imageUrl, Transformation heightSizeTransformation) {
        if (TextUtils.isEmpty(imageUrl) || imageUrl.contains(".gif")) {
            imageView.setImageResource(R.drawable.cell_no_image);
        } else {
            Picasso.with(activity).load(imageUrl).transform(heightSizeTransformation).error(R.drawable.cell_no_image).into(imageView);
        }
    }

    /**
     * Poll elements get the purple background first, then AR moments the orange one, and all other
     * cells teal.
     */
    private void setCellBackground(CellViewHolder cellViewHolder, GridCell gridCell, boolean isArMoment) {
        int backgroundColor = lightTealColor;
        if (gridCell.getElement() instanceof BasePoll)
            backgroundColor = darkishPurpleColor;
        else if (isArMoment)
            backgroundColor = brightOrangeColor;

        cellViewHolder.itemView.setBackgroundColor(backgroundColor);
    }

    /**
     * Uses the primary text when it has content and falls back to the secondary text otherwise,
     * then decodes it through HtmlTools before display.
     */
    private void setDecodedText(TextView typeView, String primaryValue, String secondaryValue) {
        String textValue;
        if (!TextUtils.isEmpty(primaryValue)) {
            textValue = primaryValue;
        } else {
            textValue = secondaryValue;
        }

        typeView.setText(HtmlTools.decodeUrl(textValue));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Holders are recycled, so every visibility, listener, tag and image set in this branch is
        // reset or set again on each bind; otherwise state from the previous element would show in
        // the reused view.
        if (viewHolder instanceof CellViewHolder) {
            // Grid Cell
            final CellViewHolder cellViewHolder = (CellViewHolder) viewHolder;
            final GridCell gridCell = gridCells.get(position);
            // Only position 0 counts as first and only the last index as last, so in a
            // multi-column row the other cells still get a top margin.
            boolean isFirstRow = position == 0;
            boolean isLastRow = position == gridCells.size() - 1;

            // 5 dp converted to pixels, used as the gap between cells.
            int marginGrid = (int) DeviceTools.dpToPx(5);

            // Hero cells use a ratio of 1 and all others 0.5625 (9 divided by 16); the same ratio
            // is given to the main image, the AR moment image and the video surface so they match.
            float aspectRatio = gridCell.getType() == GridCell.Type.Hero ? 1f : 0.5625f;
            ((SimpleAspectRatioImageView) cellViewHolder.image).setAspectRatio(aspectRatio);
            ((SimpleAspectRatioImageView) cellViewHolder.imageArMoment).setAspectRatio(aspectRatio);
            cellViewHolder.playerView.getVideoSurfaceView().setAspectRatio(aspectRatio);

            int topMargin = isFirstRow ? 0 : marginGrid;
            int bottomMargin = isLastRow ? marginGrid : 0;
            GridLayoutManager.LayoutParams mainLayoutParams = (GridLayoutManager.LayoutParams) cellViewHolder.itemView.getLayoutParams();

            // Side margins are applied only on tablets. For example, the last of 10 cells on a
            // tablet gets marginGrid on the left, top, right and bottom, while cell 0 on a phone
            // gets no margin at all.
            mainLayoutParams.setMargins(
                    RMApplication.isTablet ? marginGrid : 0,
                    topMargin,
                    RMApplication.isTablet ? marginGrid : 0,
                    bottomMargin);

            boolean isVideo = LViSBridge.isVideoElement(gridCell.getElement());
            boolean isPromo = LViSBridge.isPromoTileElement(gridCell.getElement());
            boolean isMPU = LViSBridge.isMPUElement(gridCell.getElement());
            boolean isGallery = LViSBridge.isGalleryElement(gridCell.getElement());
            boolean isArMoment = LViSBridge.isARMomentElement(gridCell.getElement());

            // The warning, player visibility, player tag and video listener are cleared before the
            // branches so that only the video branch turns them back on.
            cellViewHolder.videoWarning.setVisibility(View.GONE);
            cellViewHolder.itemDate.setText(DateTimeTools.getFormattedDateNick(gridCell.getElement().getPublishedAt()));
            cellViewHolder.play.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            cellViewHolder.playerView.setVisibility(View.GONE);
            cellViewHolder.playerView.setTag(null);
            cellViewHolder.playerView.setVideoListener(null);
            cellViewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Promo tiles and MPUs show just their image, so the title area, type badge, date and
            // gradients are hidden and the player loses its gradient view.
            if (isPromo || isMPU) {
                cellViewHolder.titleContainer.setVisibility(View.GONE);
                cellViewHolder.type.setVisibility(View.GONE);
                cellViewHolder.title.setVisibility(View.GONE);
                cellViewHolder.bottomGradientView.setVisibility(View.GONE);
                cellViewHolder.playerView.setBottomGradientView(null);
                cellViewHolder.itemDate.setVisibility(View.GONE);
            } else {
                cellViewHolder.titleContainer.setVisibility(View.VISIBLE);
                cellViewHolder.type.setVisibility(View.VISIBLE);
                cellViewHolder.title.setVisibility(View.VISIBLE);
                cellViewHolder.itemDate.setVisibility(View.VISIBLE);
                cellViewHolder.bottomGradientView.setVisibility(View.VISIBLE);
            }

            // The placeholder is set before any load so that a recycled view does not show the
            // last element's image while the new one downloads.
            cellViewHolder.image.setImageResource(R.drawable.cell_no_image);
            // AR moments draw into their own image and container, so the standard image is hidden
            // for them and shown for every other kind.
            cellViewHolder.image.setVisibility(isArMoment ? View.GONE : View.VISIBLE);
            cellViewHolder.imageArMoment.setImageResource(R.drawable.cell_no_image);
            cellViewHolder.imageArMoment.setVisibility(isArMoment ? View.VISIBLE : View.GONE);
            cellViewHolder.containerARMoment.setVisibility(isArMoment ? View.VISIBLE : View.GONE);

            // Hero cells make the player fill the whole cell; other cells reuse the existing
            // layout params and pin the player to the top.
            if (gridCell.getType() == GridCell.Type.Hero) {
                cellViewHolder.playerView.setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT)
                );
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cellViewHolder.playerView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                cellViewHolder.playerView.setLayoutParams(layoutParams);
            }

            if (isVideo) {
                final boolean is360 = LViSBridge.Parser.getDataVideo360(gridCell.getElement());
                final boolean isAutoplay = LViSBridge.Parser.getVideoAutoplay(gridCell.getElement());
                // The parser reports a no-ads flag, so its negation is stored as hasAds.
                final boolean hasAds = !LViSBridge.Parser.getDataVideoNoads(gridCell.getElement());
                final String videoUrl = LViSBridge.Parser.getDataVideoUrl(gridCell.getElement());

                // Play Button
                ((ImageView) cellViewHolder.play).setImageResource(is360 ? R.drawable.ic_button_play_360 : R.drawable.ic_button_play);

                // Images
                String dataTitleImage = LViSBridge.Parser.getDataTitleImage(gridCell.getElement());
                loadImage(cellViewHolder.image, dataTitleImage);

                // Texts
                setDecodedText(
                        cellViewHolder.title,
                        LViSBridge.Parser.getShortTitle(gridCell.getElement()),
                        LViSBridge.Parser.getDataTitleText(gridCell.getElement()));


                // The badge text comes from app settings keyed by whether the video is 360.
                String itemType = is360 ? AppSettings.getString("text_video_360") : AppSettings.getString("text_video");
                cellViewHolder.type.setText(itemType);

                // Player
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gridCell.view();

                        // The cell is looked up again by the bound position at click time rather
                        // than using the captured gridCell.
                        itemClickListener.onElementClick(gridCells.get(position), false);

                        // Reads the Pair set on this same view further down in this branch; at
                        // click time it holds the autoplay flag and the title shown when the cell
                        // was bound.
                        Pair pair = (Pair) v.getTag();
                        if (pair != null) {
                            if ((boolean) pair.first) { // AutoPlay
                                RMApplication.globalTracker
                                        .trackEvent(GATracker.Category.AUTOPLAY_VIDEO, GATracker.Action.VIEW, (String) pair.second);

                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }

                                RMApplication.globalTracker
                                        .trackEvent(GATracker.Category.AUTOPLAY_VIDEO, GATracker.Action.CLICK, (String) pair.second);
                            } else {
                                RMApplication.globalTracker
                                        .trackEvent(GATracker.Category.VIDEO, GATracker.Action.VIEW, (String) pair.second);

                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }

                                RMApplication.globalTracker
                                        .trackEvent(GATracker.Category.VIDEO, GATracker.Action.CLICK, (String) pair.second);
                            }
                        }
                    }
                });

                // The warning label, hidden at the start of the bind, is shown only when the
                // element carries a non-empty warning title.
                String videoWarningMessage = LViSBridge.Parser.getVideoWarningTitle(gridCell.getElement());
                if (!TextUtils.isEmpty(videoWarningMessage)) {
                    cellViewHolder.videoWarning.setVisibility(View.VISIBLE);
                    cellViewHolder.videoWarning.setText(videoWarningMessage);
                }

                // A video autoplays in the grid only with no ads, the autoplay flag set and not
                // 360. For example, an autoplay video with ads still shows the play button.
                boolean isAutoPlayVideo = !hasAds && isAutoplay && !is360;
                // The title is read from the TextView after setDecodedText, so the tracked name is
                // the decoded text the user sees.
                Pair pair = new Pair<>(isAutoPlayVideo, cellViewHolder.title.getText().toString());
                viewHolder.itemView.setTag(pair); // to be used in the click listener

                if (isAutoPlayVideo) {
                    // For autoplay, the player gets the URL as its tag, uses the still image as
                    // its shutter and the bottom gradient as its overlay; the play button is then
                    // hidden.
                    cellViewHolder.playerView.setVideoTitle(cellViewHolder.title.getText().toString());
                    cellViewHolder.playerView.setTag(videoUrl);
                    cellViewHolder.playerView.setShutterView(cellViewHolder.image);
                    cellViewHolder.playerView.setBottomGradientView(cellViewHolder.bottomGradientView);
                    cellViewHolder.playerView.setVisibility(View.VISIBLE);
                    cellViewHolder.play.setVisibility(View.GONE);
                } else {
                    cellViewHolder.play.setVisibility(View.VISIBLE);
                }

                // The listener is attached to every video cell, but the events it sends are always
                // tracked under the autoplay category.
                cellViewHolder.playerView.setVideoListener(new GridVideoPlayerView.VideoListener() {
                    @Override
                    public void onToggleMute(String videoTitle, boolean mute) {
                        RMApplication.globalTracker.trackEvent(
                                GATracker.Category.AUTOPLAY_VIDEO,
                                mute ? GATracker.Action.MUTE : GATracker.Action.UMUTE,
                                videoTitle);
                    }

                    @Override
                    public void onVideoStop(String videoTitle, long watchTimeInMillis, float progressPercent) {
                        Log.e(LOG_TAG, "onVideoStop - title: " + videoTitle);
                        Log.e(LOG_TAG, "onVideoStop - progress: " + progressPercent);

                        RMApplication.globalTracker.trackEvent(
                                GATracker.Category.AUTOPLAY_VIDEO,
                                GATracker.Action.PLAY,
                                videoTitle,
                                watchTimeInMillis
                        );

                        // Progress maps to quarter buckets with upper bounds included. For
                        // example, 40 gives the 50 percent event, 75 gives the 75 percent event,
                        // 75.1 gives the 100 percent event, and 0 or less sends no progress event.
                        String progressAction = null;
                        if (progressPercent > 0 && progressPercent <= 25) {
                            progressAction = GATracker.Action.VIDEO_25_PERCENT;
                        } else if (progressPercent > 25 && progressPercent <= 50) {
                            progressAction = GATracker.Action.VIDEO_50_PERCENT;
                        } else if (progressPercent > 50 && progressPercent <= 75) {
                            progressAction = GATracker.Action.VIDEO_75_PERCENT;
                        } else if (progressPercent > 75) {
                            progressAction = GATracker.Action.VIDEO_100_PERCENT;
                        }

                        if (progressAction != null) {
                            RMApplication.globalTracker.trackEvent(
                                GATracker.Category.AUTOPLAY_VIDEO,
                                progressAction,
                                videoTitle
                            );
                        }
                    }

                });

                // An impression is tracked on every bind, so a cell scrolled off and back on
                // screen counts again.
                if (isAutoPlayVideo) {
                    RMApplication.globalTracker
                            .trackEvent(GATracker.Category.AUTOPLAY_VIDEO, GATracker.Action.IMPRESSION, cellViewHolder.title.getText().toString());
                } else {
                    RMApplication.globalTracker
                            .trackEvent(GATracker.Category.VIDEO, GATracker.Action.IMPRESSION, cellViewHolder.title.getText().toString());
                }
            } else if (isPromo) {
                // The promo label is read but not passed to any tracking call in this branch.
                final String promoUrlImage = LViSBridge.Parser.getPromoTileImageUrl(gridCell.getElement());
                final String promoUrl = LViSBridge.Parser.getPromoTileUrl(gridCell.getElement());
                final String promoLabel = LViSBridge.Parser.getPromoTileLabel(gridCell.getElement());
                loadImage(cellViewHolder.image, promoUrlImage);

                // The promo URL opens only when the activity is a HomeActivity; the click is
                // tracked either way, using the promo tile date from DateTimeTools as the label.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RMApplication.globalTracker
                                .trackEvent(GATracker.Category.PROMO_TILE, GATracker.Action.CLICK, DateTimeTools.getPromoTileDate());
                        if (activity != null && activity instanceof HomeActivity) {
                            ((HomeActivity) activity).openAnyURI(promoUrl);
                        }
                    }
                });

                // Text is cleared so a recycled holder shows no leftover title or badge, even
                // though both are hidden above.
                cellViewHolder.title.setText("");
                cellViewHolder.type.setText("");

                RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE, GATracker.Action.IMPRESSION);
            } else if (isArMoment) {
                // The uploaded image fills the AR moment image view, and the two transparent
                // layers are loaded later into the parallax views.
                String imageUrlUpload = LViSBridge.Parser.getARMomentImageUpload(gridCell.getElement());
                String arMomentText = LViSBridge.Parser.getARMomentText(gridCell.getElement());
                final String imageUrlTransparent01 = LViSBridge.Parser.getARMomentTransparentLayer1(gridCell.getElement());
                final String imageUrlTransparent02 = LViSBridge.Parser.getARMomentTransparentLayer2(gridCell.getElement());
                final String arOverlayRightExperience = ArHelper.getARMomentOrOverlayRightExperience(gridCell.getElement());

                // Resource 0 clears the standard image, which stays hidden for AR moments.
                cellViewHolder.image.setImageResource(0);
                loadImage(cellViewHolder.imageArMoment, imageUrlUpload);

                // An empty AR moment text hides the title; otherwise the same text is passed as
                // both primary and fallback.
                if (arMomentText.isEmpty()) {
                    cellViewHolder.title.setVisibility(View.GONE);
                } else {
                    setDecodedText(
                            cellViewHolder.title,
                            arMomentText,
                            arMomentText
                    );
                }

                String itemType = AppSettings.getString("text_ar_moment");
                cellViewHolder.type.setText(itemType);

                // A one-slot array lets the anonymous listener store the height it measures.
                final int[] cellViewHeight = new int[1];
                // The cell height is known only after layout, so the parallax layers are loaded
                // and sized in a one-time pre-draw callback that removes itself first so it does
                // not run again.
                cellViewHolder.itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        cellViewHolder.itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                        cellViewHeight[0] = cellViewHolder.itemView.getMeasuredHeight();
                        loadImageWithTransform(cellViewHolder.imageArMomentParallax1, imageUrlTransparent01, new HeightSizeTransformation());
                        loadImageWithTransform(cellViewHolder.imageArMomentParallax2, imageUrlTransparent02, new HeightSizeTransformation());
                        // Each parallax view is given the cell's full measured height; returning
                        // true lets this frame draw.
                        cellViewHolder.imageArMomentParallax1.getLayoutParams().height = cellViewHeight[0];
                        cellViewHolder.imageArMomentParallax2.getLayoutParams().height = cellViewHeight[0];
                        return true;
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap starts the AR experience through HomeActivity with the action
                        // built from the element's overlay experience; other activities ignore the
                        // tap.
                        if (activity != null && activity instanceof HomeActivity) {
                            ((HomeActivity) activity).arStart(UnityBridgeHelper.createStateDOSAction(arOverlayRightExperience));
                        }
                    }
                });
            } else if (isMPU) {
                final String mpuLabel = LViSBridge.Parser.getMPUName(gridCell.getElement());
                final String mpuUrlImage = LViSBridge.Parser.getMPUImageUrl(gridCell.getElement());
                // The click URL is read through the list at the bound position; the other MPU
                // fields come from the captured cell.
                final String mpuClickUrl = LViSBridge.Parser.getMPUClickUrl(gridCells.get(position).getElement());
                final String mpuClickTarget = LViSBridge.Parser.getMPUClickTarget(gridCell.getElement());
                loadImage(cellViewHolder.image, mpuUrlImage);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the exact target "internal" opens the URL inside the app with the
                        // primary colour; any other value, including null, opens it externally.
                        if ("internal".equals(mpuClickTarget)) {
                            UrlTools.openUrlInternally(activity, mpuClickUrl, R.color.colorPrimary);
                        } else {
                            UrlTools.openUrlExternally(activity, mpuClickUrl);
                        }
                        RMApplication.globalTracker.trackEvent(GATracker.Category.MPU, GATracker.Action.CLICK, mpuLabel);
                    }
                });

                cellViewHolder.title.setText("");
                cellViewHolder.type.setText("");

                // Like promo tiles, an MPU impression is sent on every bind, labelled with the MPU
                // name.
                RMApplication.globalTracker.trackEvent(GATracker.Category.MPU, GATracker.Action.IMPRESSION, mpuLabel);
            } else if (isGallery) {
                // Images
                String dataTitleImage = LViSBridge.Parser.getDataTitleImage(gridCell.getElement());
                loadImage(cellViewHolder.image, dataTitleImage);

                // Texts
                setDecodedText(
                        cellViewHolder.title,
                        LViSBridge.Parser.getShortTitle(gridCell.getElement()),
                        LViSBridge.Parser.getDataTitleText(gridCell.getElement()));

                String itemType = AppSettings.getString("text_gallery");
                cellViewHolder.type.setText(itemType);

                // Gallery
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        gridCell.view();

                        // Opens the cell at the bound position, then tracks a gallery view using
                        // the title shown in the cell.
                        itemClickListener.onElementClick(gridCells.get(position), false);
                        RMApplication.globalTracker
                                .trackEvent(GATracker.Category.GALLERY, GATracker.Action.VIEW, cellViewHolder.title.getText().toString());
                    }
                });
            } else if (LViSBridge.isArticleElement(gridCell.getElement())) {
                // Images
                String dataTitleImage = LViSBridge.Parser.getDataTitleImage(gridCell.getElement());
                loadImage(cellViewHolder.image, dataTitleImage);

                // Texts
                setDecodedText(
                        cellViewHolder.title,
                        LViSBridge.Parser.getShortTitle(gridCell.getElement()),
                        LViSBridge.Parser.getDataTitleText(gridCell.getElement()));

                // The element is cast to Data here so the profile check can run, and the result
                // picks the profile or article badge text.
                String itemType = LViSBridge.isProfileElement((Data) gridCell.getElement()) ? AppSettings.getString("text_profile") : AppSettings.getString("text_article");
                cellViewHolder.type.setText(itemType);

                // OnClick
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gridCell.view();

                        itemClickListener.onElementClick(gridCells.get(position), false);
                        RMApplication.globalTracker
                                .trackEvent(GATracker.Category.ARTICLE, GATracker.Action.VIEW, cellViewHolder.title.getText().toString());
                    }
                });
            } else if (LViSBridge.isQuizElement(gridCell.getElement())) {
                // Images
                String imageUrl = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                loadImage(cellViewHolder.image, imageUrl);

                // Texts
                setDecodedText(
                        cellViewHolder.title,
                        LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement()),
                        LViSBridge.Parser.getQuestionImageText(gridCell.getElement()));

                String itemType = AppSettings.getString("text_quiz");
                cellViewHolder.type.setText(itemType);

                // OnClick
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position), false);
                    }
                });
            } else if (LViSBridge.isSwingometerElement(gridCell.getElement())) {
                // Images
                String imageUrl = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                loadImage(cellViewHolder.image, imageUrl);

                // Texts
                setDecodedText(
                        cellViewHolder.title,
                        LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement()),
                        LViSBridge.Parser.getQuestionImageText(gridCell.getElement()));

                String itemType = AppSettings.getString("text_swing");
                cellViewHolder.type.setText(itemType);

                // OnClick
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position), false);
                    }
                });
            } else if (LViSBridge.isPollElement(gridCell.getElement())) {
                // Images
                String imageUrl = LViSBridge.Parser.getQuestionImageUrl(gridCell.getElement());
                loadImage(cellViewHolder.image, imageUrl);

                // Texts
                setDecodedText(
                        cellViewHolder.title,
                        LViSBridge.Parser.getQuestionShortTitle(gridCell.getElement()),
                        LViSBridge.Parser.getQuestionImageText(gridCell.getElement()));

                String itemType = AppSettings.getString("text_poll");
                cellViewHolder.type.setText(itemType);

                // OnClick
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gridCell.view();
                        itemClickListener.onElementClick(gridCells.get(position), false);
                    }
                });
            }

            // Type and Bottom Layout
            int primaryColor = darkishPurpleColor;
            // The badge colour is the reverse of the background rule: BasePoll elements get orange
            // and all others purple.
            if (gridCell.getElement() instanceof BasePoll)
                primaryColor = brightOrangeColor;

            // SRC_IN tints the badge's background drawable in place of its own colour.
            cellViewHolder.type.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            setCellBackground(cellViewHolder, gridCell, isArMoment);

            // Styles
            FontTools.setFont(this.activity, cellViewHolder.itemDate, dateFont);
            FontTools.setFont(this.activity, cellViewHolder.type, typeFont);
            FontTools.setFont(this.activity, cellViewHolder.title, titleFont);

            // Show bottom gradient for polls, quiz, swingometers
            if (LViSBridge.isPollElement(gridCell.getElement()) ||
                    LViSBridge.isQuizElement(gridCell.getElement()) ||
                    LViSBridge.isSwingometerElement(gridCell.getElement())) {
                cellViewHolder.bottomGradient.setVisibility(View.VISIBLE);
                cellViewHolder.titleDivider.setVisibility(View.GONE);
                cellViewHolder.bottomGradient.setAlpha(0.8f);
            } else {
                cellViewHolder.bottomGradient.setVisibility(View.GONE);
                cellViewHolder.titleDivider.setVisibility(View.GONE);
                cellViewHolder.bottomGradient.setAlpha(1f);
            }

            // Check for auto select
            checkAutoSelectForTablet(0);

            // Padding in pixels from dp. For example, on a density of 2, padding is 7, so the
            // badge gets 14 left and right, 7 / 3 = 2 on top, and 3 at the bottom.
            int padding = (int) DeviceTools.dpToPx(3.5f);
            int paddingBottom = (int) DeviceTools.dpToPx(1.5f);
            cellViewHolder.type.setPadding(padding * 2, padding / 3, padding * 2, paddingBottom);
        } else if (viewHolder instanceof ProgressViewHolder) {
            // Progress view for loading
            ((ProgressViewHolder) viewHolder).bottomProgress.setIndeterminate(true);
        } else if (viewHolder instanceof CountdownViewHolder) {
            // Grid Cell
            final GridCell gridCell = gridCells.get(position);
            // getItemViewType sends only Countdown elements to this holder, so the cast matches.
            final Countdown countdown = (Countdown) gridCell.getElement();
            final CountdownViewHolder countdownVH = (CountdownViewHolder) viewHolder;

            Picasso.with(activity).load(UrlTools.fixUrl(countdown.getCountdown().image)).into(countdownVH.image);

            // startTime is parsed as seconds and scaled to milliseconds before the server time is
            // subtracted. For example, a start of 1,000 s with a server time of 400,000 ms leaves
            // 600,000 ms, which is 10 minutes.
            long millisUntilFinished = Long.valueOf(countdown.getCountdown().startTime) * 1000 - Enmasse.getInstance().getServerTime();
            // A start time already passed becomes 1 ms, so the timer ends almost at once and
            // onFinish takes the tile off the grid.
            if (millisUntilFinished < 0) {
                millisUntilFinished = 1;
            }

            // Each bind replaces the holder's timer, which ticks once a second.
            if (countdownVH.timer != null) {
                // Cancelling first keeps two timers from writing into the same recycled views.
                countdownVH.timer.cancel();
            }
            countdownVH.timer = new CountDownTimer(millisUntilFinished, 1000) {

                // Splits the remaining time into days, hours and minutes and rounds up any
                // leftover seconds to a whole minute. For example, 1 day 23 h 59 min 30 s becomes
                // 60 minutes, which carries into 24 hours and then into 2 days, shown as 02 00 00.
                public void onTick(long millisUntilFinished) {
                    // Get days, hours and minutes
                    long days = millisUntilFinished / (1000 * 60 * 60 * 24);

                    long hours = (millisUntilFinished / (1000 * 60 * 60)) % 24;

                    long minutes = (millisUntilFinished / (1000 * 60)) % 60;

                    // Add 1 minute if there are seconds remaining
                    long remainingSeconds = (millisUntilFinished / 1000) % 60;
                    minutes = remainingSeconds > 0 ? minutes + 1 : minutes;

                    // When minutes reaches 60
                    if (minutes == 60) {
                        minutes = 0;
                        hours++;
                    }

                    // When hours reach 24
                    if (hours == 24) {
                        hours = 0;
                        days++;
                    }

                    // format the textView
                    countdownVH.days.setText(String.format("%02d", days));
                    countdownVH.hours.setText(String.format("%02d", hours));
                    countdownVH.minutes.setText(String.format("%02d", minutes));
                }

                @Override
                public void onFinish() {
                    // Removes the tile by equality and refreshes the whole grid, since its
                    // position may have changed since the bind.
                    gridCells.remove(gridCell);
                    notifyDataSetChanged();
                }
            }.start();

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type from getItemViewType gets its own layout; any other value returns null.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) { // TypicalViewHolder
            View cell = inflater.inflate(R.layout.view_grid_cell, parent, false);
            return new CellViewHolder(cell);
        } else if (viewType == 1) { // ProgressViewHolder
            View progressCell = inflater.inflate(R.layout.view_grid_progress, parent, false);
            return new ProgressViewHolder(progressCell);
        } else if (viewType == 2) { // CountdownViewHolder
            View countdownCell = inflater.inflate(R.layout.view_grid_countdown, parent, false);
            return new CountdownViewHolder(countdownCell);
        }

        return null;
    }

    public void removeProgressCell() {
        // Removes the last entry only when it is a progress sentinel and the list has more than
        // one entry, so a list that holds nothing but the spinner keeps it.
        if (gridCells.size() - 1 > 0 && gridCells.get(gridCells.size() - 1) == null) {
            gridCells.remove(gridCells.size() - 1);
            // After the removal, size equals the old last index, which is the position to report.
            notifyItemRemoved(gridCells.size());
        }
    }

    /**
     * Clears only the done flag; auto-select still needs autoSelectEnabled, which
     * showNextDetailElementForTablet sets.
     */
    public void resetAutoSelect() {
        autoSelectDone = false;
    }

    /**
     * The list passed in is copied into the adapter's own list and is not kept, and the whole grid
     * is redrawn.
     */
    public void setGridCells(List<GridCell> gridCells) {
        this.gridCells.clear();
        this.gridCells.addAll(gridCells);
        notifyDataSetChanged();
    }

    /**
     * Closes the load-more request and checks again right away, so a short page that still leaves
     * the user near the end asks for the next one.
     */
    public void setLoaded() {
        loadingMore = false;
        checkLoadMore();
    }

    /**
     * Turns auto-select back on and searches from index onward, so the next cell that can be
     * opened at or after that index is selected.
     */
    public void showNextDetailElementForTablet(int index) {
        autoSelectEnabled = true;
        checkAutoSelectForTablet(index);
    }

    /**
     * Finds the cell through a probe cell and GridCell.equals. A match is replaced with a new cell
     * for the updated element that keeps the old cell's type, and only that item is redrawn; with
     * no match nothing changes.
     */
    public void updateElement(Event event, Element element) {
        GridCell gridCell = new GridCell(GridCell.Type.Rectangle, event, element);
        int index = gridCells.indexOf(gridCell);
        if (index >= 0) {
            GridCell previousGridCell = gridCells.get(index);
            gridCells.set(index, new GridCell(previousGridCell.getType(), event, element));
            notifyItemChanged(index);
        }
    }

    /**
     * Replaces the first cell equal to the given one and redraws that item; when there is no match
     * nothing changes.
     */
    public void updateGridCell(GridCell gridCell) {
        int i = gridCells.indexOf(gridCell);
        if (i >= 0) {
            gridCells.set(i, gridCell);
            notifyItemChanged(i);
        }
    }

    /**
     * Holds the views of the standard cell, looked up once by id when the holder is created and
     * reused across binds.
     */
    public static class CellViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView type;
        View play;
        TextView videoWarning;
        ImageView bottomGradientView;
        View bottomGradient;
        TextView itemDate;
        GridVideoPlayerView playerView;
        View titleDivider;
        View mainLayout;
        ImageView bottomContentLayoutBg;
        View titleContainer;
        /**
         * These views take the AR moment's image and its two parallax layers; they are shown only
         * for AR moment cells.
         */
        FrameLayout containerARMoment;
        ImageView imageArMoment;
        PEWImageView imageArMomentParallax1;
        PEWImageView imageArMomentParallax2;

        CellViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            titleContainer = v.findViewById(R.id.title_container);
            title = v.findViewById(R.id.title);
            type = v.findViewById(R.id.type);
            play = v.findViewById(R.id.play);
            videoWarning = v.findViewById(R.id.video_warning);
            playerView = v.findViewById(R.id.player_view);
            bottomGradientView = v.findViewById(R.id.bottom_gradient_view);
            bottomGradient = v.findViewById(R.id.bottom_gradient);
            itemDate = v.findViewById(R.id.item_date);
            titleDivider = v.findViewById(R.id.title_divider);
            mainLayout = v.findViewById(R.id.main_layout);
            bottomContentLayoutBg = v.findViewById(R.id.bottom_content_layout_bg);
            containerARMoment = v.findViewById(R.id.container_ar_moment);
            imageArMoment = v.findViewById(R.id.image_ar_moment);
            imageArMomentParallax1 = v.findViewById(R.id.image_ar_moment_parallax_1);
            imageArMomentParallax2 = v.findViewById(R.id.image_ar_moment_parallax_2);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar bottomProgress;

        ProgressViewHolder(View v) {
            super(v);
            bottomProgress = v.findViewById(R.id.bottom_progress);
        }
    }

    /**
     * Holds the countdown tile's image and its day, hour and minute text views, plus the timer
     * currently driving them.
     */
    public static class CountdownViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView days, hours, minutes;
        /**
         * Set and replaced on each bind so the last timer started can be cancelled when the holder
         * is reused.
         */
        CountDownTimer timer;

        CountdownViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.sticky_countdown_image);
            days = v.findViewById(R.id.sticky_countdown_days);
            hours = v.findViewById(R.id.sticky_countdown_hours);
            minutes = v.findViewById(R.id.sticky_countdown_minutes);
        }
    }
}
