/*
 * Keeps a floor selector view, the current building and the map's floor state in step. attach adds
 * the selector's view, hooks the selector's change listener and picks a floor for the current
 * building. setBuilding, setFloorIndex and setSuppressed push later changes out, and detach
 * unhooks the selector and removes its view. floorIndex starts at Integer.MAX_VALUE as a no-floor
 * sentinel. The selector is shown only while a selector is attached, a building is set and the
 * controller is not suppressed.
 */
package com.quadarix.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Controller logic to show and handle interaction of floor selection from an {@link MPFloorSelectorInterface}.
 */
final class FloorSelectorController
{
    /**
     * Does nothing unless floorListener is set; in that case floorIndex is not updated either. The
     * map state has the new floor before floorListener hears of it, so the listener sees the
     * change.
     */
    private final OnFloorSelectionChangedListener floorSelectionListener =
            new OnFloorSelectionChangedListener()
            {
                @Override
                public final void onFloorSelectionChanged(MPFloor currentSelectedFloor)
                {
                    if (floorListener != null)
                    {
                        // Recording the picked floor in floorIndex lets later selectClosestFloor
                        // calls keep that floor when a building has its index.
                        floorIndex = currentSelectedFloor.getFloorIndex();

                        if (mapState != null)
                        {
                            mapState.setFloor(floorIndex);
                        }
                        floorListener.onFloorSelected(currentSelectedFloor);
                    }
                }
            };
    FloorSelectionListener floorListener;
    private MPFloorSelectorInterface floorSelector;
    private boolean suppressed = false;
    /**
     * Integer.MAX_VALUE means no floor yet. Unless a building has that index, selectClosestFloor
     * then falls to the default floor or, lacking one, the highest index: floors 0, 1 and 2 give
     * 2.
     */
    int floorIndex = Integer.MAX_VALUE;
    MPBuilding building = null;
    private final MapControlState mapState;

    FloorSelectorController(MapControlState mapState)
    {
        this.mapState = mapState;

        // The map state starts on the same sentinel as floorIndex, so both agree before any
        // building is set.
        if (mapState != null)
        {
            mapState.setFloor(Integer.MAX_VALUE);
        }
    }

    /**
     * The selector's view is added only when both it and host are non-null. mapState
     * must be non-null whenever a selector is attached.
     */
    final void attach(@Nullable MPFloorSelectorInterface floorSelector, @Nullable ViewGroup host)
    {
        this.floorSelector = floorSelector;

        if (floorSelector != null)
        {
            if (host != null)
            {
                View floorSelectorContainer = floorSelector.getView();

                if (floorSelectorContainer != null)
                {
                    host.addView(floorSelectorContainer);
                }
            }
            floorSelector.setSelectedFloorByZIndex(mapState.getFloor());
            floorSelector.setOnFloorSelectionChangedListener(floorSelectionListener);
            // With building null, the selector's list is cleared and selectClosestFloor changes
            // nothing.
            updateFloorList(building);
            selectClosestFloor(building);
        }
    }

    final void detach()
    {
        // With no selector attached, detach does nothing and the floor listener stays set.
        if (floorSelector != null)
        {
            floorSelector.setOnFloorSelectionChangedListener(null);
            final View selectorView = floorSelector.getView();

            if (selectorView != null)
            {
                final ViewParent parent = selectorView.getParent();

                if (parent instanceof ViewGroup)
                {
                    ((ViewGroup) parent).removeView(selectorView);
                }
            }
            floorSelector = null;
            setFloorListener(null);
        }
    }

    final MPFloorSelectorInterface getSelector()
    {
        return floorSelector;
    }

    final void updateUserFloor(int userFloor)
    {
        // Without an attached selector the user's floor is dropped, not stored for a later attach.
        if (floorSelector != null)
        {
            floorSelector.setUserPositionFloor(userFloor);
        }
    }

    final void updateFloorList(@Nullable MPBuilding building)
    {
        if (floorSelector == null)
        {
            return;
        }

        // A building without floors is treated like no building: the selector gets a null list.
        if (building != null && !building.getFloors().isEmpty())
        {
            List<MPFloor> floors = building.getFloors();
            floorSelector.setList(floors);
        }
        else
        {
            floorSelector.setList(null);
        }

        // The selector is shown only while active, so with no building field set it is hidden.
        floorSelector.show(isActive(), true);
    }

    final void setFloorListener(FloorSelectionListener floorListener)
    {
        if (floorListener == null)
        {
            //Reset to null
            this.floorListener = null;
        }
        else
        {
            this.floorListener = floorListener;
        }
    }

    final void setBuilding(MPBuilding incomingBuilding)
    {
        // A null building counts as an empty id, so going from null to null is no change. Ids
        // compare ignoring case, so going from B1 to b1 keeps the floor list. The field is still
        // replaced in that case.
        String oldId = building != null ? building.getId() : "";
        String newId = incomingBuilding != null ? incomingBuilding.getId() : "";
        building = incomingBuilding;

        if (!newId.equalsIgnoreCase(oldId))
        {
            updateFloorList(building);
            selectClosestFloor(building);
        }
    }

    final void onZoomChanged(float zoom)
    {
        // isActive also ensures floorSelector is non-null.
        if (isActive())
        {
            floorSelector.zoomLevelChanged(zoom);
        }
    }

    private void selectClosestFloor(@Nullable MPBuilding building)
    {
        MPFloor closestFloor = null;
        // Distances are taken in long, so a floor at the sentinel's distance or a negative index
        // neither ties with the start value nor overflows.
        long closestDistance = Long.MAX_VALUE;

        if (building != null)
        {
            // Order of choice: the current floorIndex if the building has it, then the default
            // floor when its index isn't the MAX_VALUE sentinel, then the nearest index.
            if (building.hasFloorIndex(floorIndex))
            {
                closestFloor = building.getFloorByIndex(floorIndex);
            }
            else if (building.getDefaultFloorIndex() != Integer.MAX_VALUE)
            {
                closestFloor = building.getDefaultFloor();
            }
            else
            {
                // Nearest means smallest absolute difference. With floorIndex 5 and floors -1, 3
                // and 8, the distances 6, 2 and 3 pick floor 3. On a tie the first entry the map
                // yields wins, since the test is strict.
                Map<Integer, MPFloor> floors = building.getFloorsByIndex();

                for (Map.Entry<Integer, MPFloor> e : floors.entrySet())
                {
                    long distance = Math.abs((long) e.getKey() - floorIndex);

                    if (distance < closestDistance)
                    {
                        closestDistance = distance;
                        closestFloor = e.getValue();
                    }
                }
            }
        }

        // With no floor found, floorIndex, the selector and the map state are left unchanged.
        if (closestFloor != null)
        {
            floorIndex = closestFloor.getFloorIndex();

            if (floorSelector != null)
            {
                floorSelector.setSelectedFloor(closestFloor);
            }

            if (mapState != null)
            {
                mapState.setFloor(floorIndex);
            }
        }
    }

    final boolean isSuppressed()
    {
        return suppressed;
    }

    /**
     * The map state is always told; the selector is updated only while active and
     * following the map's floor changes.
     */
    final void setFloorIndex(int floorIndex)
    {
        this.floorIndex = floorIndex;

        // isActive runs first, so isAutoFloorChangeEnabled is only called on a non-null selector.
        if (isActive() && floorSelector.isAutoFloorChangeEnabled())
        {
            floorSelector.setSelectedFloorByZIndex(floorIndex);
        }

        if (mapState != null)
        {
            mapState.setFloor(this.floorIndex);
        }
    }

    private boolean isActive()
    {
        return !suppressed && floorSelector != null && building != null;
    }

    final void setSuppressed(boolean suppressed)
    {
        this.suppressed = suppressed;

        // Unsuppressing shows the selector only if a selector and a building are both present;
        // otherwise any attached selector is hidden.
        if (isActive())
        {
            floorSelector.show(true, true);
        }
        else if (floorSelector != null)
        {
            floorSelector.show(false, false);
        }
    }
}
