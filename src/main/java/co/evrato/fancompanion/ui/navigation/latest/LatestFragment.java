/*
 * Shows the latest-items grid: a RecyclerView filled from the hosting HomeActivity's grid cells,
 * with a countdown cell put first when AppSettings provides one. Outside calls to notifyGrid
 * rebuild the list through buildGridCells and either replace the adapter's cells at once or keep
 * them and show a "new items" popup that brings them in when tapped. Scroll, layout, focus,
 * lifecycle and back stack changes all drive one shared grid video player through pause, resume
 * and maybePlayVideo. A tapped cell goes to showElement, which starts AR, opens an external video
 * player, or builds a React detail fragment. That fragment is placed in a side container on
 * tablets and over the grid on phones. The host activity must be a HomeActivity, since
 * getHomeActivity casts to it.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evrato.fancompanion.AdobeTracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.Countdown;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.react.ui.elements.ArticleFragment;
import co.evrato.fancompanion.react.ui.elements.GalleryFragment;
import co.evrato.fancompanion.react.ui.elements.PollFragment;
import co.evrato.fancompanion.react.ui.elements.QuizFragment;
import co.evrato.fancompanion.react.ui.elements.SwingometerFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridgeHelper;
import co.evrato.fancompanion.ui.ar.helper.ArHelper;
import co.evrato.fancompanion.ui.ar.repair.RepairPermissionManager;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.PointsHelper;
import co.evrato.fancompanion.util.VideoHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.UrlTools;

import com.adobe.mobile.Analytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

public class LatestFragment extends Fragment {
	public static final String logTag = LatestFragment.class.getSimpleName();
	/**
	 * A negative pixel distance, 85dp upward, computed once when the class loads; slidePopupAway
	 * moves the popup by this amount and showNewItemsPopup moves it back to 0.
	 */
	public static final float slideOffset = DeviceTools.dpToPx(-85);
	public static final int[] playerViewIds = { R.id.player_view };

	public GridLayoutManager layoutManager;
	public RecyclerView gridView;
	/**
	 * scrollOffset adds up vertical scroll in the current direction; scrollThreshold is one tenth
	 * of the screen height, so a 1920px-tall screen gives 192px.
	 */
	public int scrollOffset;
	public int scrollThreshold;
	public TextView emptyText;
	public ProgressBar loadingProgress;
	public TextView newItemsPopup;
	public GridAdapter gridAdapter;
	public BaseReactFragment detailFragment;
	public FragmentManager.OnBackStackChangedListener backStackListener;
	public ImageView noDataBackground;
	/**
	 * Set by showElement before it picks a branch, so it holds the id of AR and video elements
	 * too, even though they open no detail fragment.
	 */
	public String activeElementId;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment;
	 * posting through it delays adapter changes until the current listener call has returned.
	 */
	public Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MLog.d(logTag, "onCreateView");
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_latest, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseGridVideo();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeGridVideo();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		View gridRootLayout = view.findViewById(R.id.grid_root_layout);

		// An empty setting skips the background load, and the layout keeps its own background.
		String imageUrl = UrlTools.fixUrl(AppSettings.getString("grid_background_image"));
		if (!TextUtils.isEmpty(imageUrl)) {
			Target target = new BackgroundImageTarget(gridRootLayout);
			// Picasso holds a Target only weakly, so storing it as the view's tag keeps it alive
			// until the bitmap arrives.
			gridRootLayout.setTag(target);
			Picasso.with(getActivity()).load(imageUrl).into(target);
		}

		noDataBackground = view.findViewById(R.id.no_data_background);
		DisplayMetrics metrics = DeviceTools.getDeviceMetrics(getContext());
		scrollThreshold = metrics.heightPixels / 10;
		// Tablets give the grid a fixed left-panel width, show the detail container beside it, and
		// indent the no-data background by one cell margin.
		if (RMApplication.isTablet) {
			view.findViewById(R.id.grid_layout).setLayoutParams(new LinearLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT));
			view.findViewById(R.id.detail_container).setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.grid_cell_margin), 0, 0, 0);
			noDataBackground.setLayoutParams(layoutParams);
		}
		newItemsPopup = view.findViewById(R.id.popup_new_items);
		// getString needs an attached fragment.
		if (isAdded()) {
			FontTools.setFont(getActivity(), newItemsPopup, getString(R.string.fontNewItemsPopup));
		}
		gridView = view.findViewById(R.id.grid);
		emptyText = view.findViewById(R.id.text);
		loadingProgress = view.findViewById(R.id.progress);

		// Two spans, but every position spans both, so each row holds a single full-width cell.
		layoutManager = new GridLayoutManager(getActivity(), 2);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return 2;
			}
		});
		gridView.setLayoutManager(layoutManager);
		gridView.setHasFixedSize(true);
		gridAdapter = new GridAdapter(getActivity(), gridView, new GridAdapter.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// loadMore reports whether a further page was requested; only then is a progress
				// cell added, and posting it keeps the adapter change out of this adapter
				// callback.
				boolean loadMore = getHomeActivity().loadMore();
				if (loadMore) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							gridAdapter.addProgressCell();
						}
					});
				}
			}
		}, new GridAdapter.OnAutoUpdateListener() {
			@Override
			public void onAutoUpdate() {
				// Acts only while the popup is showing, meaning there are newer cells the adapter
				// has not taken in yet.
				if (isViewVisible(newItemsPopup)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Index of the first content cell: 1 when a countdown cell is put
							// first, else 0. Both lists must hold a cell at this index. The ==
							// check compares object identity, so when the adapter already shows
							// the newest cell, the popup is hidden.
							int countdownCellPosition = (AppSettings.getCountdown() == null) ? 0 : 1;
							if (buildGridCells().get(countdownCellPosition) == getAdapterCells().get(countdownCellPosition)) {
								slidePopupAway();
							}
							// If the rebuilt list is longer than the adapter's, the extra cells go
							// in without moving the visible cell.
							if (buildGridCells().size() > getAdapterCells().size()) {
								updateGridSeamlessly();
							}
						}
					});
				}
			}
		}, new GridAdapter.OnItemClickListener() {
			@Override
			public void onElementClick(GridCell cell, boolean isAutoSelect) {
				showElement(cell, isAutoSelect);
			}
		});
		gridView.setAdapter(gridAdapter);

		gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				getHomeActivity().onScrolledVertically(dy);
				// Reset the accumulated offset when the scroll direction changes.
				if (scrollOffset * dy < 0) {
					scrollOffset = 0;
				}
				// With a 192px threshold, scrolling 100 then 100 down reaches 200, so the player
				// is checked and the sum resets to 0. If the sum is 150 and the user then scrolls
				// 50 up, the product is negative, so the sum resets and becomes -50.
				scrollOffset += dy;
				if (Math.abs(scrollOffset) > scrollThreshold) {
					VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), layoutManager, playerViewIds);
					scrollOffset = 0;
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Also checked when scrolling comes to rest, so a slow scroll that never passes
				// the threshold still gets a check.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), layoutManager, playerViewIds);
				}
			}
		});

		gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Any layout change, for example cells being added or removed, can move which cell
				// is on screen.
				VideoHelper.getGridVideoPlayer().maybePlayVideo(getContext(), layoutManager, playerViewIds);
			}
		});

		gridView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					resumeGridVideo();
				} else {
					pauseGridVideo();
				}
			}
		});

		newItemsPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the popup brings in every cell, scrolls to the top so the new cells can
				// be seen, and hides the popup.
				gridAdapter.setGridCells(buildGridCells());
				layoutManager.smoothScrollToPosition(gridView, null, 0);
				slidePopupAway();
			}
		});

		if (RMApplication.isTablet) {
			// The tablet's right-column placeholder is resized to the full screen size in pixels
			// before loading.
			DisplayMetrics metricsRealSize = DeviceTools.getDeviceMetrics(getActivity());
			String contentPlaceholderUrl = UrlTools.fixUrl(AppSettings.getString("tablet_grid_right_columt_background_image"));
			Picasso.with(getActivity()).load(contentPlaceholderUrl)
					.resize(metricsRealSize.widthPixels, metricsRealSize.heightPixels)
					.into((ImageView) view.findViewById(R.id.tablet_content_placeholder));
		}

		if (isAdded()) {
			// The listener is kept in a field so onDestroyView can remove it from the activity's
			// fragment manager.
			getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					// This listener lives on the activity's fragment manager until this view is
					// destroyed, and can fire after this fragment is detached.
					if (!LatestFragment.this.isAdded()) {
						return;
					}
					// An empty back stack means the grid is uncovered, so its video resumes; any
					// entry on top pauses it.
					if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
						resumeGridVideo();
					} else {
						pauseGridVideo();
					}
				}
			});
		}

		setupStickyAd(view);
		// Cells that LViS delivered before this view existed are shown now.
		if (!getHomeActivity().getGridCells().isEmpty()) {
			notifyGrid(true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (backStackListener != null) {
			// Pairs with the registration in onViewCreated; without it, each new view would leave
			// one more listener on the activity.
			getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
		}
	}

	public final void pauseGridVideo() {
		VideoHelper.getGridVideoPlayer().pause();
	}

	public final void resumeGridVideo() {
		VideoHelper.getGridVideoPlayer().resume();
	}

	public final void slidePopupAway() {
		newItemsPopup.animate().translationY(slideOffset);
	}

	public final void setupStickyAd(View view) {
		// Phones and tablets use different header views for the sticky ad.
		ImageView mSticky = view.findViewById(RMApplication.isTablet ? R.id.sticky_header_tablet : R.id.sticky_header_mobile);
		final String stickyUrl = AppSettings.getString("ad_sticky_image");
		final String stickyTargetURL = AppSettings.getString("ad_sticky_url");
		final String stickyTarget = AppSettings.getString("ad_sticky_target");

		// An empty image URL hides the header; the click listener is still set but cannot fire
		// while the view is GONE.
		mSticky.setVisibility(TextUtils.isEmpty(stickyUrl) ? View.GONE : View.VISIBLE);
		if (mSticky.getVisibility() == View.VISIBLE) {
			Picasso.with(getActivity()).load(UrlTools.fixUrl(stickyUrl)).into(mSticky);
		}
		mSticky.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RepairPermissionManager.getInstance().markStateAnotherUrlOpened();
				// Only the exact value "internal" opens in-app with a white color; any other
				// value, including null, opens the link outside the app.
				if ("internal".equals(stickyTarget)) {
					UrlTools.openUrlInternally(getActivity(), stickyTargetURL, R.color.white);
				} else {
					UrlTools.openUrlExternally(getActivity(), stickyTargetURL);
				}
			}
		});
	}

	public final class BackgroundImageTarget implements Target {
		public View backgroundView;

		public BackgroundImageTarget(View view) {
			backgroundView = view;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// getResources needs an attached fragment, and the load can finish after this fragment
			// has been detached.
			if (!LatestFragment.this.isAdded()) {
				return;
			}
			backgroundView.setBackground(new BitmapDrawable(getResources(), bitmap));
			Log.e(BackgroundImageTarget.class.getSimpleName(), "Bitmap loaded: " + from.name());
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			Log.e(BackgroundImageTarget.class.getSimpleName(), "Bitmap Failed...");
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			Log.e(BackgroundImageTarget.class.getSimpleName(), "Bitmap Preparing Load...");
		}
	}

	public final void showDetailFragment(BaseReactFragment fragment, GridCell selectedCell) {
		fragment.setData(selectedCell.getEvent(), selectedCell.getElement(), false, RMApplication.isTablet, PointsHelper.isElementHasPoints(selectedCell.getElement()));
		// Phones slide the detail in from the right; tablets fade it in place.
		int enterAnim = (!RMApplication.isTablet) ? R.anim.slide_in_right : android.R.anim.fade_in;
		int exitAnim = (!RMApplication.isTablet) ? R.anim.slide_out_left : android.R.anim.fade_out;

		// Tablets replace whatever sits in the detail container, so only one detail shows. Phones
		// add each fragment over the grid root, and closeDetailFragment removes them all.
		// commitAllowingStateLoss lets the change go through even after the activity has saved its
		// state.
		if (RMApplication.isTablet) {
			getChildFragmentManager().beginTransaction()
					.setCustomAnimations(enterAnim, exitAnim)
					.replace(R.id.detail_container, fragment)
					.commitAllowingStateLoss();
		} else {
			getChildFragmentManager().beginTransaction()
					.setCustomAnimations(enterAnim, exitAnim)
					.add(R.id.grid_root_layout, fragment)
					.commitAllowingStateLoss();
		}
	}

	public final void updateGrid() {
		MLog.d(logTag, "updateGrid");
		List<GridCell> cells = buildGridCells();
		gridAdapter.setGridCells(cells);
	}

	public final void updateGridSeamlessly() {
		MLog.d(logTag, "updateGridSeamlessly");
		List<GridCell> cells = buildGridCells();
		// Records how far the first on-screen child sits below the padding, for example -20px if
		// it is scrolled partly above the top.
		int topVisibleCellOffset = 0;
		View topVisibleCell = layoutManager.getChildAt(0);
		if (topVisibleCell != null) {
			topVisibleCellOffset = topVisibleCell.getTop() - layoutManager.getPaddingTop();
		}
		// This assumes new cells come in at the front. If the adapter held 10 items and there are
		// now 13, old item 0 moves to position 3; scrolling there with the saved offset leaves the
		// same cell at the same pixel spot.
		int newItemsCount = cells.size() - layoutManager.getItemCount();
		gridAdapter.setGridCells(cells);
		layoutManager.scrollToPositionWithOffset(newItemsCount, topVisibleCellOffset);
	}

	/**
	 * True when the first cell's top is on screen. It is also true when the countdown leads the
	 * list and its cell is at least partly visible.
	 */
	public final boolean isScrolledToTop() {
		// First case: position 0 is the first visible item and its top edge is not above the
		// RecyclerView's top.
		if (layoutManager.getItemCount() > 0 && layoutManager.findFirstVisibleItemPosition() == 0) {
			View topCell = layoutManager.getChildAt(0);
			if (topCell.getY() >= 0) {
				return true;
			}
		}
		// Second case: the first cell is the countdown and any part of it is visible, even if its
		// top is scrolled off.
		if (buildGridCells().size() > 0 && buildGridCells().get(0).getElement() instanceof Countdown
				&& layoutManager.findFirstVisibleItemPosition() == 0) {
			View topCell = layoutManager.getChildAt(0);
			if (layoutManager.isViewPartiallyVisible(topCell, false, true)) {
				return true;
			}
		}

		return false;
	}

	public final void showView(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public final void hideView(View view) {
		view.setVisibility(View.GONE);
	}

	public final boolean isViewVisible(View view) {
		return (view.getVisibility() == View.VISIBLE);
	}

	public final void showGridHideLoading() {
		hideView(loadingProgress);
		hideView(emptyText);
		showView(gridView);
	}

	public final void showNewItemsPopup(int newItemsCount) {
		// Singular text for exactly one item and plural otherwise. The next check switches to the
		// plural text when the first fully visible position is 1 and the count is 1.
		newItemsPopup.setText(newItemsCount == 1 ? R.string.new_item : R.string.new_items);

		int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topVisibleItem == 1 && newItemsCount == 1) {
			newItemsPopup.setText(R.string.new_items);
		}
		// Slides the popup back from slideOffset to its resting position.
		newItemsPopup.animate().translationY(0);

	}

	public final void finishGridLoad() {
		// The progress cell is removed before the adapter is marked loaded, so a later load-more
		// can add a new one.
		gridAdapter.removeProgressCell();
		gridAdapter.setLoaded();
	}

	public void closeDetailFragment() {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f != null) {
					// Each child fragment is removed in its own transaction, which covers both the
					// single tablet detail and the stacked phone details.
					getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
				}
			}
		}
		// Clearing this means the next showElement compares against null; an element of no listed
		// type then leaves this null and opens nothing.
		detailFragment = null;
	}

	public void update(GridCell cell) {
		if (!isAdded()) {
			return;
		}
		gridAdapter.updateGridCell(cell);
	}

	public void update(Event event, Element element) {
		if (!isAdded()) {
			return;
		}
		gridAdapter.updateElement(event, element);
	}

	public String getActiveElementId() {
		return activeElementId;
	}

	/**
	 * If grid is hidden (i.e. there are no elements) and we have at least one element, show the grid.
	 * Update grid or show a new items popup.
	 *
	 * @param autoUpdate true replaces the grid cells directly instead of showing a new items popup
	 */
	public void notifyGrid(boolean autoUpdate) {
		if (!isAdded()) {
			return;
		}
		List<GridCell> cells = buildGridCells();

		// Update background.
		noDataBackground.setVisibility((cells.size() > 0) ? View.GONE : View.VISIBLE);

		// With fewer than 3 cells on screen, new cells are shown at once instead of through the
		// popup.
		if (getAdapterCells().size() < 3) {
			autoUpdate = true;
		}
		// Can be zero or negative when the rebuilt list is not longer than what the adapter shows.
		int newItemsCount = cells.size() - getAdapterCells().size();
		MLog.d(logTag, "notifyGrid autoUpdate=" + autoUpdate + " newCount=" + newItemsCount);

		// Update grid and hide loading.
		if (getHomeActivity() != null && cells.size() > 0) {
			showGridHideLoading();
		}
		if (autoUpdate) {
			updateGrid();
		} else {
			// At the top, cells go in without moving the visible cell and the popup still shows.
			// Further down, the adapter is left as it is until the popup is tapped or an auto
			// update takes the cells in.
			if (isScrolledToTop()) {
				updateGridSeamlessly();
				showNewItemsPopup(newItemsCount);
			} else {
				showNewItemsPopup(newItemsCount);
			}
		}
		// Runs on every path, so a pending progress cell is always cleared once new data arrives.
		finishGridLoad();
	}

	public void showElement(GridCell selectedCell, boolean isAutoSelect) {
		activeElementId = selectedCell.getElement().getId();
		// Kept so a fragment is only shown when a branch below has made a new one.
		BaseReactFragment previousFragment = detailFragment;
		// Build detail fragment.
		if (LViSBridge.isARMomentElement(selectedCell.getElement())) {
			// AR moments hand a state action for the chosen experience id to the activity and
			// return, leaving the detail fragment unchanged.
			String id = ArHelper.getARMomentOrOverlayRightExperience(selectedCell.getElement());
			getHomeActivity().arStart(UnityBridgeHelper.createStateDOSAction(id));
			return;
		} else if (LViSBridge.isVideoElement(selectedCell.getElement())) {
			String title = LViSBridge.Parser.getDataTitleText(selectedCell.getElement());
			Map<String, Object> data = new HashMap<>();
			data.put(AdobeTracker.ContextKey.VIDEO_START, AdobeTracker.ContextValue.TRUE);
			data.put(AdobeTracker.ContextKey.VID_CONTENT_TYPE, AdobeTracker.ContextValue.CLIP);
			data.put(AdobeTracker.ContextKey.VID_FRANCHISE, AdobeTracker.ContextValue.KIDS_CHOICE_SPORTS);
			data.put(AdobeTracker.ContextKey.VID_TITLE, title);
			data.put(AdobeTracker.ContextKey.VID_EP_TITLE, title);
			Analytics.trackState(title, data);

			// Sign-in is required unless the element's no-ads flag is set.
			boolean requiresSignIn = !LViSBridge.Parser.getDataVideoNoads(selectedCell.getElement());
			boolean is360Video = LViSBridge.Parser.getDataVideo360(selectedCell.getElement());

			// Launch external player.
			VideoHelper.openExternalVideoPlayer(getActivity(), LViSBridge.Parser.getDataVideoUrl(selectedCell.getElement()), requiresSignIn, is360Video);
			return;
		} else if (LViSBridge.isGalleryElement(selectedCell.getElement())) {
			detailFragment = new GalleryFragment();

			// Adobe Tracking here...
			String contentName = LViSBridge.Parser.getDataTitleText(selectedCell.getElement());
			Map<String, Object> data = new HashMap<>();
			data.put(AdobeTracker.ContextKey.CONTENT_NAME, contentName);
			Analytics.trackState(AdobeTracker.PageName.GALLERY_INTERACTION, data);

		} else if (LViSBridge.isArticleElement(selectedCell.getElement())) {
			detailFragment = new ArticleFragment();

			// Adobe Tracking here...
			String pageName = LViSBridge.Parser.getDataTitleText(selectedCell.getElement());
			Map<String, Object> data = new HashMap<>();
			data.put(AdobeTracker.ContextKey.CONTENT_NAME, pageName);
			Analytics.trackState(AdobeTracker.PageName.STORY_INTERACTION, data);
		} else if (LViSBridge.isSwingometerElement(selectedCell.getElement())) {
			detailFragment = new SwingometerFragment();

			// Adobe Tracking here...
			String pageName = LViSBridge.Parser.getQuestionImageText(selectedCell.getElement());
			Map<String, Object> data = new HashMap<>();
			data.put(AdobeTracker.ContextKey.CONTENT_NAME, pageName);
			Analytics.trackState(AdobeTracker.PageName.SWINGOMETER_VOTE, data);

		} else if (LViSBridge.isQuizElement(selectedCell.getElement())) {
			detailFragment = new QuizFragment();

			// Adobe Tracking here...
			String pageName = LViSBridge.Parser.getQuestionShortTitle(selectedCell.getElement());
			String imageText = LViSBridge.Parser.getQuestionImageText(selectedCell.getElement());
			if (TextUtils.isEmpty(pageName)) {
				pageName = imageText;
			}
			// The quiz page name is the vote prefix followed by the short title, or the image text
			// when the title is empty.
			Analytics.trackState(AdobeTracker.PageName.QUIZ_VOTE + pageName, new HashMap<String, Object>());
		} else if (LViSBridge.isPollElement(selectedCell.getElement())) {
			detailFragment = new PollFragment();

			// Adobe Tracking here...
			String pageName = LViSBridge.Parser.getQuestionShortTitle(selectedCell.getElement());
			String imageText = LViSBridge.Parser.getQuestionImageText(selectedCell.getElement());
			if (TextUtils.isEmpty(pageName)) {
				pageName = imageText;
			}
			Analytics.trackState(AdobeTracker.PageName.POLL_VOTE + pageName, new HashMap<String, Object>());

		}

		// Only a fragment made above is shown; an element of no listed type opens nothing.
		if (detailFragment != null && detailFragment != previousFragment) {
			// Options must be set before showDetailFragment commits the fragment.
			detailFragment.setAppSpecificOptions(getHomeActivity().getAppSpecificOptions());
			showDetailFragment(detailFragment, selectedCell);
		}
	}

	public void showNextDetailElementForTablet(int position) {
		// Guards calls that come before the view, and so the adapter, exists, or after the
		// fragment is detached.
		if (!isAdded() || gridAdapter == null) {
			return;
		}
		gridAdapter.showNextDetailElementForTablet(position);
	}

	public final List<GridCell> buildGridCells() {
		// getActivity is null once detached, and an empty list then stands for no cells.
		if (getHomeActivity() == null) {
			return new ArrayList<>();
		}
		// A copy, so inserting the countdown never changes the activity's own list.
		List<GridCell> cells = new ArrayList<>(getHomeActivity().getGridCells());
		AppSettings.Countdown countdownItem = AppSettings.getCountdown();
		if (countdownItem != null) {
			Countdown cd = new Countdown(countdownItem);
			// The countdown cell is a Rectangle with no event and always goes to index 0, which
			// the index checks in the auto-update listener and isScrolledToTop rely on.
			cells.add(0, new GridCell(GridCell.Type.Rectangle, null, cd));
		}
		return cells;
	}

	public List<GridCell> getAdapterCells() {
		return gridAdapter.getGridCells();
	}

	public final HomeActivity getHomeActivity() {
		return (HomeActivity) getActivity();
	}

	public BaseReactFragment getDetailFragment() {
		return detailFragment;
	}
}
