/*
 * Shows the device position on the map through the position presenter taken from the configured
 * map provider. The constructor registers a position rule built from the registry's default rule,
 * with visibility taken from the config. updatePosition keeps the last non-null result and passes
 * it to the presenter. It then halves the marker's opacity when that position's floor differs from
 * the map's floor, shows the marker only while tracking, and refreshes the presenter's display
 * rule. After release clears the map control, updatePosition and scheduleUpdate return at once.
 */
package com.quadarix.core;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Shows the latest position on the map through the map provider's position presenter.
 */
final class PositionController {

    /**
     * Last non-null position; kept so a call with null can reapply opacity and visibility for the
     * current floor.
     */
    private MPPositionResultInterface lastPosition;

    private MapControlAccess mapControl;
    private MPIPositionPresenter presenter;

    PositionController(final MapControlAccess mapControl, final MPIMapConfig config) {
        this.mapControl = mapControl;
        presenter = config.getMapProvider().getPositionPresenter();
        applyVisibility(config.getShowUserPosition());
    }

    /**
     * A null show counts as false; nothing happens while the registry reference is cleared.
     */
    private void applyVisibility(final Boolean show) {
        Reference<DisplayRuleRegistry> displayRuleRegistryRef = QuadaRix.getInstance().getDisplayRuleRef();
        DisplayRuleRegistry displayRuleRegistry = displayRuleRegistryRef.get();
        if (null != displayRuleRegistry) {
            displayRuleRegistry.addPositionRule(new WeakReference<MPDisplayRule>(displayRuleRegistry.getDefaultRule()), null != show ? show : false);
            updateDisplayRule();
        }
    }

    final void release() {
        mapControl = null;
        presenter = null;
    }

    /**
     * A null positionResult leaves the marker where it is and only re-evaluates the stored
     * position. The cast requires mapControl to be a MapControlBridge.
     */
    final void updatePosition(final MPPositionResultInterface positionResult) {
        if (null == mapControl) return;

        MapControlBridge mapControlBridge = (MapControlBridge)mapControl;
        MapControlState state = mapControlBridge.getMapState();

        if (null != presenter && null != state.getCameraState().getProvider()) {
            final MPIPositionPresenter presenterLocal = presenter;
            final boolean hasValidPosition = null != positionResult;
            lastPosition = hasValidPosition ? positionResult : lastPosition;
            if (null != lastPosition) {
                if (hasValidPosition) presenterLocal.setPosition(positionResult);

                // A position without a floor counts as floor 0. For example, a stored floor of 2
                // while the map shows floor 1 gives opacity 0.5.
                final int targetFloor = lastPosition.hasFloor() ? lastPosition.getFloorIndex() : 0;
                final boolean shouldSetTransparent = targetFloor != state.getFloor();
                if (shouldSetTransparent) {
                    presenterLocal.setMarkerOpacity(0.5f);
                }
                else {
                    presenterLocal.setMarkerOpacity(1);
                }
                presenterLocal.setVisible(state.isTracking());

                if (hasValidPosition) updateDisplayRule();
            }
        }
    }

    private void clearPosition () {
        updatePosition((MPPositionResultInterface) null);
    }

    /**
     * Runs on the main looper and only when a map view and a map provider exist.
     */
    final void scheduleUpdate() {
        if (null == mapControl) return;

        if (null != MapControl.filterOf(((MapControlBridge)mapControl).mapControl).getView() && null != ((MapControlBridge)mapControl).getMapState().getCameraState().getProvider()) {
            BackgroundExecutor.postMainLooper(this::clearPosition);
        }
    }

    final void updateDisplayRule() {
        Reference<DisplayRuleRegistry> displayRuleRegistryRef = QuadaRix.getInstance().getDisplayRuleRef();
        if (null != displayRuleRegistryRef.get()) {
            MPDisplayRule displayRule = displayRuleRegistryRef.get().getSolutionRule(MPSolutionDisplayRule.POSITION_INDICATOR);
            if (null != presenter) {
                presenter.updateDisplayRule(displayRule);
            }
        }
    }
}
