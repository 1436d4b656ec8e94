/*
 * Keeps the map's selected location, venue, building and floor in step with the camera, all held
 * in the MapControlState reached through mapControl. scheduleCameraUpdate posts to the main looper
 * a call that gives onVenueFoundListener to the binding; when that listener gets a venue,
 * selectVenue stores it and picks the building closest to the camera target within the visible
 * region, and selectBuilding passes that building to both the floor selector controller and the
 * map state. selectLocation stores the chosen location, tells the host's listener, can change the
 * floor through setFloorIndex, asks the provider to highlight it, and then moves the camera. A
 * location near the screen edge has its point shifted first, and clearLocationSelection undoes a
 * selection.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.List;

final class LocationSelector {
	private final FloorSelectorController floorSelectorController;
	private MapControlBridge mapControl;
	private final MapStateAccess mapControlBinding;
	private final MapControlDelegate locationSelectionHost;
	/**
	 * A null venue and a state with no venue both count as the id "", so they compare equal and
	 * the state is left alone. A non-null venue always leads to a building choice, even when its
	 * id already matches; a null venue clears the building through selectBuilding(null).
	 */
	private void selectVenue(final MPVenue venue) {
		boolean setBuilding = false;
		String venueId = "";
		if (venue != null) {
			setBuilding = true;
			venueId = venue.getId();
		}
		MapControlState mapState = mapControl.getMapState();
		MPVenue mapVenue  = mapState.getVenue();
		String mapVenueId = "";
		if (mapVenue != null){
			mapVenueId = mapVenue.getId();
		}
		// The venue is written only when the ids differ. For example, "v1" in the state and "v1"
		// passed in leaves the state untouched.
		if (!venueId.equals(mapVenueId)){
			mapState.setVenue(venue);
		}
		if (setBuilding) {
			OnBuildingFoundAtCameraTargetListener onFoundBuildingAtCameraTargetListener =
					building -> selectBuilding(building);
			MPLatLngBounds bounds = null;
			MPIMapProvider mapProvider = mapControl.getMapState().getCameraState().getProvider();
			try {
				// Reading the visible region can throw IllegalStateException. It is logged, bounds
				// stays null, and the building is then cleared further down.
				bounds = mapProvider.getCameraOperator().getProjection().getVisibleRegion().latLngBounds;
			} catch (IllegalStateException e) {
				MPDebugLog.LogE("j4", StringBuilders.of("IllegalStateException caught: ").append(e.getMessage()).toString());
			}
			MPLatLng target = mapProvider.getCameraOperator().getCameraPosition().getTarget();

			MPBuildingCollection buildingCollection = QuadaRix.getInstance().getBuildingCollection();
			// Without a building collection or visible bounds no building can be matched, so null
			// is passed on and the current building is cleared.
			if (buildingCollection != null && bounds != null) {
				List<MPBuilding> buildings = buildingCollection.getBuildingsInBounds(bounds);
				if (buildings != null && !buildings.isEmpty()) {
					// Only buildings inside the visible bounds are candidates, and the one nearest
					// the camera target wins.
					MPBuilding match = MPBuildingCollection.getBuildingClosestToCameraTarget(target, buildings);
					onFoundBuildingAtCameraTargetListener.onBuildingFoundAtCameraTargetListener(match);
				} else {
					onFoundBuildingAtCameraTargetListener.onBuildingFoundAtCameraTargetListener(null);
				}
			} else {
				onFoundBuildingAtCameraTargetListener.onBuildingFoundAtCameraTargetListener(null);
			}
		} else {
			selectBuilding(null);
		}
	}
	/**
	 * The listener is given to the binding by notifyVenueFound, so venue lookups from the binding
	 * feed into selectVenue.
	 */
	final OnVenueFoundAtCameraTargetListener onVenueFoundListener =
			venue -> selectVenue(venue);
	private void notifyVenueFound() {
		mapControlBinding.setVenueFoundListener(onVenueFoundListener);
	}
	final FloorSelectorController getFloorSelectorController() {
		return floorSelectorController;
	}
	/**
	 * Returns at once while the SDK is not ready. The listener is only posted once the binding has
	 * data, buildings are loaded and a camera provider exists, and the work always runs on the
	 * main looper.
	 */
	final void scheduleCameraUpdate() {
		if (!QuadaRix.isReady()) {
			return;
		}

		MPBuildingCollection buildingCollection = QuadaRix.getInstance().getBuildingCollection();
		MapControlState mapState = mapControl.getMapState();

		if (mapControlBinding.hasData() &&
				buildingCollection != null &&
				mapState.getCameraState().getProvider() != null)
		{
			BackgroundExecutor.postMainLooper(() -> notifyVenueFound());
		}
	}
	/**
	 * With no building data at all this returns true, so a floor change is not blocked before
	 * buildings have loaded. Otherwise at least one building must have the floor index.
	 */
	final boolean hasBuildingWithFloor(int floorIndex) {
		MPBuildingCollection buildingCollection = QuadaRix.getBuildings();
		if (buildingCollection == null || buildingCollection.buildings.isEmpty()) {
			return true;
		}

		for (MPBuilding building : buildingCollection.buildings) {
			if (building.hasFloorIndex(floorIndex)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * The provider deselects even when no location was selected. The binding's refreshMap runs
	 * only when a location was actually stored.
	 */
	final void clearLocationSelection() {
		MapControlState mapState = mapControl.getMapState();
		final MPLocation location = mapState.getLocation();

		if (mapControl.getMapProvider() != null) {
			mapControl.getMapProvider().deselectLocation();
		}

		boolean deselect = (location != null);

		if (location != null) {
			mapState.setLocation(null);
			location.setSelected(false);
		}
		if (deselect) {
			mapControlBinding.refreshMap();
		}
	}
	/**
	 * The order matters: the floor selector is updated first, then the venue lookup is scheduled
	 * and the map refreshed. The tile overlay reads the floor back from the map state rather than
	 * taking floorIndex.
	 */
	final void setFloorIndex(int floorIndex) {
		if (!hasBuildingWithFloor(floorIndex)) {
			/* A floor selection for which none of the buildings has the floor has no effect. */
			return;
		}

		MapControlState mapState = mapControl.getMapState();
		floorSelectorController.setFloorIndex(floorIndex);
		scheduleCameraUpdate();
		mapControlBinding.refreshMap();
		if (mapState.getCameraState().getProvider() != null) {
			TileOverlayManager tileOverlayManager = mapState.getTileOverlayManager();
			if (tileOverlayManager != null) {
				tileOverlayManager.setFloorIndex(mapState.getFloor());
			}
		}
		// The floor update listeners hear of it as they do of a floor picked in the selector.
		OnFloorSelectedListener floorSelectedListener = locationSelectionHost.getFloorSelectedListener();
		if (floorSelectedListener != null) {
			floorSelectedListener.onFloorSelected(floorIndex);
		}
	}
	/**
	 * Ids are compared ignoring case, with null treated as "". For example, "B1" against "b1"
	 * counts as no change, so neither the controller nor the state is updated.
	 */
	private void selectBuilding(MPBuilding building) {
		MapControlState mapState = mapControl.getMapState();
		String buildingId = "";
		if (building != null) {
			buildingId = building.getId();
		}
		String mapBuildingId = "";
		MPBuilding mapBuilding  = mapState.getBuilding();
		if (mapBuilding != null) {
			mapBuildingId = mapBuilding.getId();
		}
		if (!buildingId.equalsIgnoreCase(mapBuildingId)) {
			floorSelectorController.setBuilding(building);
			mapState.setBuilding(building);
		}
	}
	/**
	 * All five behavior flags are read before the null check, so behavior must be non-null even
	 * when the call only clears the selection.
	 */
	final void selectLocation(MPLocation location, MPSelectionBehavior behavior) {
		boolean moveCamera = behavior.getMoveCamera();
		boolean showInfoWindow = behavior.getShowInfoWindow();
		int focusDurationMs = behavior.getAnimationDuration();
		boolean adjustFloor = behavior.getAllowFloorChange();
		boolean zoomToFit = behavior.getZoomToFit();

		if (location == null) {
			clearLocationSelection();
			return;
		}

		DeveloperChecks.checkMainThread();
		final MapControlState mapState = mapControl.getMapState();
		// The location is stored and the listener told even when there is no camera provider yet.
		// In that case the method returns right after.
		mapState.setLocation(location);

		OnLocationSelectedListener locationSelectedListener = locationSelectionHost.getLocationSelectedListener();
		if (locationSelectedListener != null) {
			locationSelectedListener.onLocationSelected(location);
		}
		if (mapState.getCameraState().getProvider() == null) {
			return;
		}

		if (adjustFloor) {
			setFloorIndex(location.getFloorIndex());
		}
		boolean isVisible = true;
		// Highlighting and camera movement need a map provider and loaded display rules; without
		// either, nothing more happens.
		if (mapControl.getMapProvider() != null && QuadaRix.getInstance().getDisplayRuleRef().get() != null) {
			MPDisplayRule displayRule = QuadaRix.getInstance().getDisplayRuleRef().get().findLocationRule(location);
			MPIProjection cameraProjection = mapControl.getMapProvider().getCameraOperator().getProjection();
			// The difference is cut to a whole number, so a zoom of 18.7 with a native zoom of 17
			// gives an offset of 1.
			int zoomOffset = (int) (cameraProjection.getZoom() - cameraProjection.getNativeZoom());

			if (displayRule != null) {
				mapControl.getMapProvider().selectLocation(location.getLocationId(), showInfoWindow,
						new MPLocationViewModel(location, displayRule, cameraProjection.getZoom(), zoomOffset, true));
			} else {
				mapControl.getMapProvider().selectLocation(location.getLocationId(), showInfoWindow, null);
			}
			Point point = mapControl.getMapProvider().getCameraOperator().getProjection().toScreenLocation(location.getPosition().getLatLng());

			MPPoint mpPoint = location.getPoint();
			if (point != null) {
				int pointX = point.x;
				int pointY = point.y;
				View mapView = mapControlBinding.getMapView();
				// Without a map view the method returns here, so the camera does not move.
				if (mapView == null)
					return;
				int viewWidth  = mapView.getWidth();
				int viewHeight = mapView.getHeight();
				// A point counts as visible only when it lies at least one label height (scaled by
				// density) inside every edge. For example, a 1080-pixel-wide view with a border of
				// 60 accepts x from 60 to 1020.
				int borderWidth = DisplayHelper.scaleByDensity(LabelConstants.LABEL_HEIGHT);
				isVisible = pointX  >= borderWidth && pointX  <= viewWidth  - borderWidth &&
						pointY >= borderWidth && pointY <= viewHeight - borderWidth;

				/* A location whose marker reaches into the gap at the screen edge gets its point
				   shifted towards the screen center. */
				if (!isVisible) {
					Bitmap bitmap = location.getMarkerBitmap();
					int iconWidth = bitmap.getWidth();
					int iconHeight = bitmap.getHeight();
					int halfIconWidth = (int) (iconWidth * 0.5f);
					int halfIconHeight = (int) (iconHeight * 0.5f);
					int gapX = DisplayHelper.scaleByDensity(QuadaRix.getInstance().getDisplayRuleRef().get().getDefaultRule().getIconSize().getHeight());
					int gapY = DisplayHelper.scaleByDensity(QuadaRix.getInstance().getDisplayRuleRef().get().getDefaultRule().getIconSize().getHeight());
					// A negative gapLeft or gapUp, or a positive gapRight or gapDown, means the
					// marker icon reaches past the margin on that side.
					int gapLeft = pointX - halfIconWidth - gapX;
					int gapUp = pointY - halfIconHeight - gapY;
					int gapRight = iconWidth - halfIconWidth + pointX - (viewWidth - gapX);
					int gapDown = iconHeight - halfIconHeight + pointY - (viewHeight - gapX);
					boolean outsideGapLeft = gapLeft < 0;
					boolean outsideGapUp = gapUp < 0;
					boolean outsideGapRight = gapRight > 0;
					boolean outsideGapDown = gapDown > 0;

					boolean shouldAdjustPoint = outsideGapLeft || outsideGapUp || outsideGapRight || outsideGapDown;
					if (shouldAdjustPoint) {
						MPIMapProvider mapProvider = mapControl.getMapState().getCameraState().getProvider();
						MPIProjection projection = mapProvider.getCameraOperator().getProjection();

						int centerX = viewWidth  >> 1;
						int centerY = viewHeight >> 1;
						float dx = centerX - pointX;
						float dy = centerY - pointY;
						boolean leftRightOnly = !outsideGapLeft && !outsideGapRight;

						// mx and my are the slopes of the line from the point to the view center.
						// Shifting along them keeps the point on that line; for example, from (20,
						// 500) to a center of (540, 960), mx is 460 / 520, about 0.885.
						float mx = dy / dx;
						float my = dx / dy;

						ScreenOffset screenOffset;

						// When only a horizontal side overflows, x moves by the overflow and y
						// follows the slope. With gapLeft = -40 and mx = 0.885 the offset is (40,
						// about 35.4).
						if (!outsideGapUp && !outsideGapDown){
							int w = outsideGapLeft ? -gapLeft : -gapRight;
							screenOffset = new ScreenOffset(w, w * mx);
						} else if (leftRightOnly) {
							int h = outsideGapUp ? -gapUp : -gapDown;
							screenOffset = new ScreenOffset(h * my, h);
						} else if (outsideGapUp) {
							int w = outsideGapLeft ? -gapLeft : -gapRight;
							int h = -gapUp;
							float yForW = w * mx;
							float xForH = h * my;
							screenOffset = new ScreenOffset((Math.abs(w) > Math.abs(xForH)) ? w : xForH, (Math.abs(yForW) > Math.abs(h )) ? yForW : h );
						} else {
							int w = outsideGapLeft ? -gapLeft : -gapRight;
							int h = -gapDown;
							float yForW = w * mx;
							float xForH = h * my;
							screenOffset = new ScreenOffset((Math.abs(w) > Math.abs(xForH)) ? w : xForH, (Math.abs(yForW) > Math.abs(h )) ? yForW : h );
						}
						// The offset is applied with its sign reversed around the view center. The
						// resulting lat/lng replaces that of mpPoint, a copy of the location's point,
						// and the camera then moves to that point.
						screenOffset.dx = -screenOffset.dx;
						screenOffset.dy = -screenOffset.dy;
						// The shifted screen point is turned back into a lat/lng through the
						// provider's projection.
						MPLatLng latLng = projection.fromScreenLocation(new Point((int)(centerX + screenOffset.dx), (int)(centerY + screenOffset.dy)));
						mpPoint.setLatLng(latLng);
						isVisible = true;
					}
				}
			}
			// The camera fits the location's bounds when zoomToFit is set and the point is visible
			// or has been shifted. Otherwise it moves to mpPoint over focusDurationMs.
			if (zoomToFit &&
					isVisible) {
				CameraMover.moveCameraToBounds(mapState.getCameraState().getProvider(),
						location.getBounds(), moveCamera);
			} else {
				CameraMover.moveCameraToPoint(mapState.getCameraState().getProvider(),
						mapControlBinding.getCameraPosition(), mpPoint, moveCamera, 0.0f,
						focusDurationMs, new MPCameraEventListener() {
							@Override
							public final void onCameraEvent(MPCameraEvent event) {
								// The selected state is set only if the map is on the location's
								// floor when the camera event fires, and it then follows
								// showInfoWindow.
								if (mapControl.getMapState().getFloor() == location.getFloorIndex()) {
									location.setSelected(showInfoWindow);
								}
							}
						});
			}
		}

	}


	/**
	 * mapControl must also be a MapControlBridge, because the cast throws ClassCastException for
	 * any other implementation. The floor selector controller is built on that bridge's map state.
	 */
	LocationSelector(MapControlAccess mapControl, MapStateAccess mapControlBinding, MapControlDelegate locationSelectionHost) {
		this.floorSelectorController = new FloorSelectorController(((MapControlBridge)mapControl).getMapState());
		this.mapControl = (MapControlBridge)mapControl;
		this.mapControlBinding = mapControlBinding;
		this.locationSelectionHost = locationSelectionHost;
	}
}
