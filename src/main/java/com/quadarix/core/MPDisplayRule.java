/*
 * Resolves the look of a map location from three layers: each getter returns the value from
 * customRule, else from baseRule, else asks the parent rule held through a weak reference, and
 * returns null when none of them has it. Setters copy customRule through
 * MPImmutableDisplayRule.Builder with one field changed and then run validate(), which throws
 * IllegalArgumentException only for a rule with a live parent whose resolved values are incomplete
 * or inconsistent. Icons are described by an IconSpec and handed to MapIconLoader by applyIcon().
 * Its callback stores the resulting URL in loadedIconUrl and replays a listener that
 * getIconAsync() buffered while no URL was known. 2D models load the same way through
 * loadModel2D() into loadedModelUrl, and the is...VisibleAtZoom methods combine the resolved zoom
 * ranges and visibility flags for one zoom level.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.quadarix.core.ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder;
import com.quadarix.core.Model2DDisplayRule.Model2DDisplayRuleBuilder;
import com.quadarix.core.PolygonDisplayRule.PolygonDisplayRuleBuilder;
import com.quadarix.core.WallDisplayRule.WallDisplayRuleBuilder;
import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Display rules control the appearance of a location on the map.  A display rule
 * is a set of attributes that can be set for all locations. The display rule
 * consists of a base set of attributes (i.e. defaults) and a set of custom
 * attributes that override the default display rule if set. Attributes missing
 * from both are taken from the parent rule, if any.
 */

public class MPDisplayRule implements IDisplayRule
{
    /**
     * Constant true, so every guard of the form !assertionsOff && ... short-circuits and none of
     * those AssertionError throws can run; setting it to false would turn them into runtime
     * checks.
     */
    private static final boolean  assertionsOff = true;
    /**
     * Static, so one monitor is shared by every MPDisplayRule instance. applyIcon(),
     * onIconLoaded() and getIconAsync() hold it to keep iconSpec, loadedIconUrl and
     * pendingIconListener consistent between callers and the icon load callback.
     */
    private static final Object   lock = new Object();

    /**
     * Set from the argument in the public constructors and from baseRule.getUuidString() in the
     * base-rule constructors; the three-argument package constructor overwrites that UUID with its
     * own id. For child rules isValid() requires it non-null and non-empty.
     */
    private String                ruleId;

    /**
     * Replaced by the package constructors; the public constructors keep this empty rule, so their
     * values come only from customRule and the parent.
     */
    private MPImmutableDisplayRule baseRule = new MPImmutableDisplayRule();
    /**
     * Holds only overrides. Every setter swaps in a new instance built from the old one, and
     * reset() replaces it with an empty rule.
     */
    private MPImmutableDisplayRule customRule = new MPImmutableDisplayRule();

    /**
     * Describes the icon that is loaded for this rule.
     */
    private IconSpec              iconSpec;

    /**
     * The icon URL resulting from loading the icon spec.
     * Stays empty until the icon has been loaded.
     */
    private String                loadedIconUrl = "";

    /**
     * The URL resulting from loading the 2D model.
     * Stays empty until the model has been loaded.
     */
    private String                loadedModelUrl = "";

    /**
     * Weak, so this rule does not keep its parent reachable; once the referent is cleared
     * hasParent() is false, lookups stop at baseRule and isValid() returns true unconditionally.
     */
    private WeakReference<MPDisplayRule> parentReference;

    /**
     * Holds at most one listener: a second getIconAsync() call before any URL is known replaces
     * the first, which is then never called. onIconLoaded() clears it under lock before replaying
     * it.
     */
    private OnResultAndDataReadyListener<Bitmap> pendingIconListener;


    /**
     * Package constructor without a parent; the WeakReference to null makes hasParent() false from
     * the start.
     */
    MPDisplayRule( MPImmutableDisplayRule baseRule )
    {
        this( baseRule, new WeakReference<>( null ) );
    }


    /**
     * Delegates first, so the icon load and model load start while ruleId still holds the base
     * rule's UUID; the given id replaces it only afterwards.
     */
    MPDisplayRule( MPImmutableDisplayRule baseRule, String ruleId, WeakReference<MPDisplayRule> parentReference )
    {
        this( baseRule, parentReference );
        this.ruleId = ruleId;
    }


    /**
     * @param baseRule        The base attributes of this rule.
     * @param parentReference Reference to the parent rule that missing attributes are taken from.
     */
    MPDisplayRule( MPImmutableDisplayRule baseRule, WeakReference<MPDisplayRule> parentReference )
    {
        // baseRule and parentReference must be assigned before getIconUrl() and loadModel2D() run,
        // since both resolve values through them.
        this.baseRule = baseRule;
        this.parentReference = parentReference;
        ruleId = baseRule.getUuidString();

        // init from base icon
        this.iconSpec = new IconSpec( getIconUrl() );
        // The spec takes the resolved URL, which may come from the parent; with no URL anywhere on
        // the chain the spec holds null in every field.
        applyIcon();

        // Starts a model load only if the resolved model and both dimensions qualify, as checked
        // in loadModel2D().
        loadModel2D();
    }

    /**
     * Affects every later lookup, but nothing is reloaded, so an icon or model already loaded from
     * the old parent's values stays in place.
     */
    final void setParentReference( WeakReference<MPDisplayRule> parentReference )
    {
        this.parentReference = parentReference;
    }


    final WeakReference<MPDisplayRule> getParentReference()
    {
        return parentReference;
    }


    /**
     * @param ruleId The id of this rule.
     * @param parentReference Reference to the parent rule that missing attributes are taken from.
     * @param options Options to apply to this rule, may be null.
     */
    public MPDisplayRule( String ruleId, WeakReference<MPDisplayRule> parentReference, MPDisplayRuleOptions options )
    {
        // No validation happens here unless options are given; applyOptions() validates after
        // merging.
        this.ruleId = ruleId;
        this.parentReference = parentReference;

        // applyOptions() can set iconSpec, which is why the icon fallback below runs only when it
        // is still null. customRule is still the empty field initializer at this point, so the
        // merge starts from nothing.
        if ( options != null )
        {
            applyOptions( options );
        }

        // If there's no icon spec by this point, just use the base
        if ( iconSpec == null )
        {
            // init from base icon
            this.iconSpec = new IconSpec( getIconUrl() );
            applyIcon();
        }

        // Runs after the options merge so model values supplied through options are the ones used.
        loadModel2D();
    }

    // Convenience constructors
    public MPDisplayRule( String ruleId, MPDisplayRuleOptions options )
    {
        this( ruleId, new WeakReference<>( null ), options );
    }

    // Convenience constructors
    public MPDisplayRule( String ruleId, WeakReference<MPDisplayRule> parentDisplayRule )
    {
        // With options null, applyOptions() is skipped and no validation runs at construction,
        // even when a parent is given.
        this( ruleId, parentDisplayRule, null );
    }

    /**
     * Rule without a parent: isValid() always returns true for it, so none of its setters can
     * throw from validation.
     */
    public MPDisplayRule( String ruleId )
    {
        this( ruleId, new WeakReference<>( null ), null );
    }


    /**
     * True while the weak referent is still reachable; every fallback branch in the getters checks
     * this before dereferencing the parent.
     */
    private boolean hasParent()
    {
        return parentReference.get() != null;
    }


    /**
     * Drops the second element of the pair and passes only the bitmap and the error on to the
     * listener.
     */
    private static void deliverBitmap( final OnResultAndDataReadyListener<Bitmap> listener,
                                       final Pair<Bitmap, ?> result,
                                       final MIError error )
    {
        listener.onResult( result.first, error );
    }


    /**
     * Stores the loaded icon URL and issues a pending icon request, if any.
     */
    private void onIconLoaded( String url, MIError error )
    {
        // Held across the replay below; the synchronized block in getIconAsync() re-enters the
        // same monitor, which Java allows for the thread that already owns it.
        synchronized ( lock )
        {
            // A failed load leaves loadedIconUrl as it was: empty before the first success, or the
            // previous URL afterwards.
            if ( error == null )
            {
                loadedIconUrl = url;
            }

            // If there's a pending async icon request, issue it now; with no icon loaded yet it is
            // buffered again for the next load.
            if ( pendingIconListener != null )
            {
                // Cleared before the call so that, if loadedIconUrl is still empty, getIconAsync()
                // can buffer this same listener again for the next load rather than drop it.
                OnResultAndDataReadyListener<Bitmap> listener = pendingIconListener;
                pendingIconListener = null;

                getIconAsync( listener );
            }
        }
    }


    /**
     * Stores the loaded model URL.
     */
    private void onModelLoaded( String url, MIError error )
    {
        // Errors are ignored and the previous URL, or the empty string, is kept;
        // getLoadedModelUrl() then falls back to the parent.
        if ( error == null )
        {
            loadedModelUrl = url;
        }
    }


    /**
     * Starts loading the icon described by the icon spec using MapIconLoader. The resulting
     * url is stored by the icon load callback.
     */
    private void applyIcon()
    {
        // Local copy of a field set by its initializer; instance initializers run before any
        // constructor body, so it is already non-null when the constructors call this.
        BitmapCacheCallback callback = iconLoadCallback;

        synchronized ( lock )
        {
            if ( iconSpec != null )
            {
                // Picks one source in priority order bitmap, URL, resource id, drawable, with 5
                // meaning none is set. A spec built by setIcon(Bitmap) has only iconBitmap
                // non-null, so its mode is 1.
                int iconSpecMode = 0;
                if ( iconSpec.iconBitmap != null ) iconSpecMode = 1;
                else if ( iconSpec.iconUrl != null ) iconSpecMode = 2;
                else if ( iconSpec.iconResId != null ) iconSpecMode = 3;
                else if ( iconSpec.iconDrawable != null ) iconSpecMode = 4;
                else iconSpecMode = 5;

                // Each case body reads the field whose presence chose its mode: case 0 the bitmap,
                // case 1 the URL, case 2 the resource id, case 3 the drawable.
                switch ( IndexUtils.toZeroBased( iconSpecMode ) )
                {
                    case 0:
                        if ( !assertionsOff && iconSpec.iconBitmap == null ) throw new AssertionError();

                        // An explicit size from any layer of the chain is converted to pixels with
                        // getIconWidthPx() and getIconHeightPx(); without one the bitmap is stored
                        // at its own size.
                        if ( getIconSize() != null )
                        {
                            MapIconLoader.getInstance().putScaledBitmapAsync( iconSpec.iconBitmap,
                                    getIconWidthPx(),
                                    getIconHeightPx(),
                                    callback );
                        }
                        else
                        {
                            MapIconLoader.getInstance().putBitmapAsync( iconSpec.iconBitmap, callback );
                        }
                        break;
                    case 1:
                        // If there's an icon url override load that now
                        if ( !assertionsOff && iconSpec.iconUrl == null ) throw new AssertionError();

                        if ( getIconSize() != null )
                        {
                            MapIconLoader.getInstance().fetchImage(
                                    iconSpec.iconUrl,
                                    getIconWidthPx(),
                                    getIconHeightPx(),
                                    callback );
                        }
                        else
                        {
                            // Unlike the other sources, a URL without an explicit size is still
                            // fetched at a fixed size: Defaults.defaultIconSize passed through
                            // DisplayHelper.scaleByDensity.
                            MapIconLoader.getInstance().fetchImage(
                                    iconSpec.iconUrl,
                                    DisplayHelper.scaleByDensity( Defaults.defaultIconSize.getWidth() ),
                                    DisplayHelper.scaleByDensity( Defaults.defaultIconSize.getHeight() ),
                                    callback );
                        }
                        break;
                    case 2:
                        // Both IconSpec constructors that set iconResId also set iconColor,
                        // including the TRANSPARENT tint used by setIcon(int).
                        if ( !assertionsOff && iconSpec.iconResId == null ) throw new AssertionError();
                        if ( !assertionsOff && iconSpec.iconColor == null ) throw new AssertionError();

                        if ( getIconSize() != null )
                        {
                            MapIconLoader.getInstance().getSizedIconAsync( iconSpec.iconResId,
                                    iconSpec.iconColor,
                                    getIconWidthPx(),
                                    getIconHeightPx(),
                                    callback );
                        }
                        else
                        {
                            // Without a size the loader gets only the resource id, the tint and
                            // the callback.
                            MapIconLoader.getInstance().getIconAsync( iconSpec.iconResId, iconSpec.iconColor, callback );
                        }
                        break;
                    case 3:
                        if ( !assertionsOff && iconSpec.iconDrawable == null ) throw new AssertionError();
                        if ( !assertionsOff && iconSpec.iconColor == null ) throw new AssertionError();

                        if ( getIconSize() != null )
                        {
                            MapIconLoader.getInstance().getSizedDrawableAsync( iconSpec.iconDrawable,
                                    iconSpec.iconColor,
                                    getIconWidthPx(),
                                    getIconHeightPx(),
                                    callback );
                        }
                        else
                        {
                            // The drawable branch mirrors the resource branch, passing the
                            // drawable object instead of an id.
                            MapIconLoader.getInstance().getDrawableAsync( iconSpec.iconDrawable, iconSpec.iconColor, callback );
                        }
                        break;
                }
            }
        }
    }


    private void loadModel2D()
    {
        // A missing or empty model string ends here without touching loadedModelUrl;
        // getModel2DModel() walks the custom, base and parent chain on each call.
        if ( getModel2DModel() == null || getModel2DModel().isEmpty() )
        {
            return;
        }

        // Bound to this rule, so each result lands in this rule's loadedModelUrl; when several
        // loads overlap, each successful callback overwrites the previous URL.
        BitmapCacheCallback cb = this::onModelLoaded;

        double aspect = 0;
        Double heightMeters = getModel2DHeightMeters();
        Double widthMeters = getModel2DWidthMeters();

        // Both dimensions must be set and positive; otherwise no load starts (setting the missing
        // one starts it). For 4 m wide by 2 m high the aspect is 4 / 2 = 2.0.
        if ( heightMeters != null && widthMeters != null && heightMeters > 0 && widthMeters > 0 )
        {
            aspect = widthMeters / heightMeters;
        }
        else
        {
            return;
        }

        // The loader receives the model string, the width-to-height ratio, the callback and both
        // raw metre values.
        MapIconLoader.getInstance().fetchSizedIconAsync( getModel2DModel(), aspect, cb, widthMeters, heightMeters );
    }


    /**
     * Returns only this rule's own URL, with no parent fallback unlike getLoadedModelUrl(); empty
     * means no icon load has succeeded yet.
     */
    final String getLoadedIconUrl()
    {
        return loadedIconUrl;
    }

    /**
     * Returns the loaded model URL of this rule, or else the one of the parent rule.
     */
    final String getLoadedModelUrl()
    {
        // Walks up the parent chain until some rule has a loaded model: for a child whose model
        // never loaded and whose parent holds "m.png", the result is "m.png".
        if ( !loadedModelUrl.isEmpty() )
        {
            return loadedModelUrl;
        }

        if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getLoadedModelUrl();
        }

        // Empty string rather than null, so callers can test isEmpty() directly.
        return "";
    }


    /**
     * Masks off the alpha byte and pads to six upper-case hex digits: 0xFF336699 becomes #336699,
     * and 0x80000ABC becomes #000ABC with its alpha lost.
     */
    private static String toHexColor( int value )
    {
        return String.format( "#%06X", ( 0xFFFFFF & value ) );
    }


    /**
     * The location counts as visible when the rule is visible and at least one of label or icon
     * passes its own range test. The resolved Boolean and Float values are unboxed, so a null
     * anywhere they are read throws NullPointerException.
     */
    final boolean isVisibleAtZoom( float zoom, int zoomOffset )
    {
        // Clamped here and again inside the called methods; the second clamp changes nothing
        // because the value is already non-negative.
        int offset = Math.max( 0, zoomOffset );

        return isVisible() && ( isLabelVisibleAtZoom( zoom, offset ) || isIconVisibleAtZoom( zoom, offset ) );
    }

    /**
     * A negative zoom offset is treated as 0. With zoom 18.5 and offset 2 the value tested is
     * 16.5, and both range ends are inclusive.
     */
    final boolean isIconVisibleAtZoom( float zoom, int zoomOffset )
    {
        int offset = Math.max( 0, zoomOffset );
        float adjustedZoom = zoom - offset;

        return adjustedZoom >= getZoomFrom()
            && adjustedZoom <= getZoomTo()
            && isIconVisible();
    }

    /**
     * Same test as isIconVisibleAtZoom() with the label range and flag: at zoom 17 and offset -3
     * the offset becomes 0, so with labelZoomFrom 18 the label is hidden.
     */
    final boolean isLabelVisibleAtZoom( float zoom, int zoomOffset )
    {
        int offset = Math.max( 0, zoomOffset );
        float adjustedZoom = zoom - offset;

        return adjustedZoom >= getLabelZoomFrom()
            && adjustedZoom <= getLabelZoomTo()
            && isLabelVisible();
    }

    /**
     * Unlike the icon, label and polygon checks, this first requires isVisible(); when the rule is
     * hidden it returns false without reading the extrusion range.
     */
    final boolean isExtrusionVisibleAtZoom( float zoom, int zoomOffset )
    {
        boolean result = false;
        int offset = Math.max( 0, zoomOffset );

        if ( isVisible() )
        {
            float adjustedZoom = zoom - offset;
            result = adjustedZoom >= getExtrusionZoomFrom()
                && adjustedZoom <= getExtrusionZoomTo()
                && isExtrusionVisible();
        }

        return result;
    }

    /**
     * Tests only the polygon range and the polygon flag; isVisible() is not part of this check.
     */
    final boolean isPolygonVisibleAtZoom( float zoom, int zoomOffset )
    {
        int offset = Math.max( 0, zoomOffset );
        float adjustedZoom = zoom - offset;

        return adjustedZoom >= getPolygonZoomFrom()
            && adjustedZoom <= getPolygonZoomTo()
            && isPolygonVisible();
    }

    /**
     * Same shape as the extrusion check: false when the rule is hidden, otherwise the wall range,
     * inclusive at both ends, and the wall flag decide.
     */
    final boolean isWallVisibleAtZoom( float zoom, int zoomOffset )
    {
        boolean result = false;
        int offset = Math.max( 0, zoomOffset );

        if ( isVisible() )
        {
            float adjustedZoom = zoom - offset;
            result = adjustedZoom >= getWallZoomFrom()
                && adjustedZoom <= getWallZoomTo()
                && isWallVisible();
        }

        return result;
    }

    /**
     * Needs the rule visible plus the model range and flag; whether a model URL has actually
     * loaded is not checked here.
     */
    final boolean isModel2DVisibleAtZoom( float zoom, int zoomOffset )
    {
        boolean result = false;
        int offset = Math.max( 0, zoomOffset );

        if ( isVisible() )
        {
            float adjustedZoom = zoom - offset;
            result = adjustedZoom >= getModel2DZoomFrom()
                && adjustedZoom <= getModel2DZoomTo()
                && isModel2DVisible();
        }

        return result;
    }


    /**
     * Resolves the icon size through the chain and scales its height with
     * DisplayHelper.scaleByDensity. Callers must check getIconSize() for null first, because the
     * guard above never throws and size.getHeight() would.
     */
    final Integer getIconHeightPx()
    {
        MPIconSize size = getIconSize();
        if ( !assertionsOff && size == null ) throw new AssertionError();

        return DisplayHelper.scaleByDensity( size.getHeight() );
    }


    /**
     * Width counterpart of getIconHeightPx(); applyIcon() and isValid() call it only after
     * confirming that a size resolves.
     */
    final Integer getIconWidthPx()
    {
        MPIconSize size = getIconSize();
        if ( !assertionsOff && size == null ) throw new AssertionError();

        return DisplayHelper.scaleByDensity( size.getWidth() );
    }


    /**
     * Use this to apply property values to this object from another rule
     * @param options MPDisplayRuleOptions containing properties.
     */
    public void applyOptions( MPDisplayRuleOptions options )
    {
        // The merged result replaces customRule before the icon is touched, so an icon size
        // supplied in the options is already resolved when applyIcon() runs.
        customRule = new MPImmutableDisplayRule.Builder( customRule )
                .mergeFrom( options.getDisplayRule() )
                .build();

        // Options without an iconSpec leave the current spec and the loaded icon untouched.
        if ( options.iconSpec != null )
        {
            iconSpec = options.iconSpec;
            applyIcon();
        }

        // Runs last, after customRule and the icon have changed, so a failing validation throws
        // while those changes stay in place.
        validate();
    }


    private void validate()
    {
        // isValid() returns true for any rule without a parent, so this throws only for child
        // rules.
        if ( !isValid() )
        {
            throw new IllegalArgumentException( "Validation failed for display rule " + getId() );
        }
    }


    /**
     * @return Color (hex code) of locations extrusion displayed in 3D
     */
    @Override
    public String getExtrusionColor()
    {
        // Resolution order shared by all getters below: custom override, then base default, then
        // the parent's own getter, which repeats the same order up its chain. Null comes back only
        // when no rule on the chain sets the value.
        if ( customRule.getExtrusionRule().getColor() != null )
        {
            return customRule.getExtrusionRule().getColor();
        }
        else if ( baseRule.getExtrusionRule().getColor() != null)
        {
            return baseRule.getExtrusionRule().getColor();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getExtrusionColor();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return The height of the location extrusion.
     */
    @Override
    public Float getExtrusionHeight()
    {
        if ( customRule.getExtrusionRule().getHeight() != null )
        {
            return customRule.getExtrusionRule().getHeight();
        }
        else if ( baseRule.getExtrusionRule().getHeight() != null )
        {
            return baseRule.getExtrusionRule().getHeight();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getExtrusionHeight();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level from which the extrusion is displayed.
     */
    @Override
    public Float getExtrusionZoomFrom()
    {
        // A null here makes isExtrusionVisibleAtZoom() throw on unboxing when the rule is visible.
        if ( customRule.getExtrusionRule().getZoomFrom() != null )
        {
            return customRule.getExtrusionRule().getZoomFrom();
        }
        else if ( baseRule.getExtrusionRule().getZoomFrom() != null )
        {
            return baseRule.getExtrusionRule().getZoomFrom();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getExtrusionZoomFrom();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level until which the extrusion is displayed.
     */
    @Override
    public Float getExtrusionZoomTo()
    {
        if ( customRule.getExtrusionRule().getZoomTo() != null )
        {
            return customRule.getExtrusionRule().getZoomTo();
        }
        else if ( baseRule.getExtrusionRule().getZoomTo() != null )
        {
            return baseRule.getExtrusionRule().getZoomTo();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getExtrusionZoomTo();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the size of the icon on the map.
     */
    @Override
    public MPIconSize getIconSize()
    {
        // A non-null result makes applyIcon() request sized loads and lets getIconWidthPx() and
        // getIconHeightPx() run.
        if ( customRule.getIconSize() != null )
        {
            return customRule.getIconSize();
        }
        else if ( baseRule.getIconSize() != null )
        {
            return baseRule.getIconSize();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getIconSize();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the url to the icon displayed on the map.
     */
    @Override
    public String getIconUrl()
    {
        // Read by the constructors, reset() and setIcon(String) to build the URL-based IconSpec,
        // so a URL set only on the parent is used for this rule's icon as well.
        if ( customRule.getIconUrl() != null )
        {
            return customRule.getIconUrl();
        }
        else if ( baseRule.getIconUrl() != null )
        {
            return baseRule.getIconUrl();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getIconUrl();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the identifier of this rule.
     */
    public String getId()
    {
        // Not resolved through the chain; each rule answers with its own id.
        return ruleId;
    }



    /**
     * @return the text displayed on the map is on or next to the location.
     */
    @Override
    public String getLabel()
    {
        // With label visibility on, isValid() also needs this to be non-empty.
        if ( customRule.getLabel() != null )
        {
            return customRule.getLabel();
        }
        else if ( baseRule.getLabel() != null )
        {
            return baseRule.getLabel();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getLabel();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the maximum width of the label.
     */
    @Override
    public Integer getLabelMaxWidth()
    {
        // For child rules isValid() requires a resolved value of at least 0.
        if ( customRule.getLabelMaxWidth() != null )
        {
            return customRule.getLabelMaxWidth();
        }
        else if ( baseRule.getLabelMaxWidth() != null )
        {
            return baseRule.getLabelMaxWidth();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getLabelMaxWidth();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level from which the label is displayed.
     */
    @Override
    public Float getLabelZoomFrom()
    {
        // Compared with the label range end in isValid(): from must not exceed to, so from 16 with
        // to 16 is accepted.
        if ( customRule.getLabelZoomFrom() != null )
        {
            return customRule.getLabelZoomFrom();
        }
        else if ( baseRule.getLabelZoomFrom() != null )
        {
            return baseRule.getLabelZoomFrom();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getLabelZoomFrom();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level until which the label is displayed.
     */
    @Override
    public Float getLabelZoomTo()
    {
        if ( customRule.getLabelZoomTo() != null )
        {
            return customRule.getLabelZoomTo();
        }
        else if ( baseRule.getLabelZoomTo() != null )
        {
            return baseRule.getLabelZoomTo();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getLabelZoomTo();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Double getModel2DBearing()
    {
        if ( customRule.getModel2DRule().getBearing() != null )
        {
            return customRule.getModel2DRule().getBearing();
        }
        else if ( baseRule.getModel2DRule().getBearing() != null )
        {
            return baseRule.getModel2DRule().getBearing();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getModel2DBearing();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Double getModel2DHeightMeters()
    {
        // loadModel2D() needs this and the width both non-null and positive before it starts a
        // load.
        if ( customRule.getModel2DRule().getHeightMeters() != null )
        {
            return customRule.getModel2DRule().getHeightMeters();
        }
        else if ( baseRule.getModel2DRule().getHeightMeters() != null )
        {
            return baseRule.getModel2DRule().getHeightMeters();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getModel2DHeightMeters();
        }
        else
        {
            return null;
        }
    }


    @Override
    public String getModel2DModel()
    {
        // An empty string counts as no model both in loadModel2D() and in isValid().
        if ( customRule.getModel2DRule().getModel() != null )
        {
            return customRule.getModel2DRule().getModel();
        }
        else if ( baseRule.getModel2DRule().getModel() != null )
        {
            return baseRule.getModel2DRule().getModel();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getModel2DModel();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Double getModel2DWidthMeters()
    {
        // With a model set, isValid() rejects a width of 0 or less, and a null width makes the
        // comparison throw, which isValid() catches and reports as invalid.
        if ( customRule.getModel2DRule().getWidthMeters() != null )
        {
            return customRule.getModel2DRule().getWidthMeters();
        }
        else if ( baseRule.getModel2DRule().getWidthMeters() != null )
        {
            return baseRule.getModel2DRule().getWidthMeters();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getModel2DWidthMeters();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Float getModel2DZoomFrom()
    {
        if ( customRule.getModel2DRule().getZoomFrom() != null )
        {
            return customRule.getModel2DRule().getZoomFrom();
        }
        else if ( baseRule.getModel2DRule().getZoomFrom() != null )
        {
            return baseRule.getModel2DRule().getZoomFrom();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getModel2DZoomFrom();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Float getModel2DZoomTo()
    {
        if ( customRule.getModel2DRule().getZoomTo() != null )
        {
            return customRule.getModel2DRule().getZoomTo();
        }
        else if ( baseRule.getModel2DRule().getZoomTo() != null )
        {
            return baseRule.getModel2DRule().getZoomTo();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getModel2DZoomTo();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the color of the polygons fill
     */
    @Override
    public String getPolygonFillColor()
    {
        // Int colors arrive here already formatted by toHexColor(), so they read back as #RRGGBB
        // strings.
        if ( customRule.getPolygonRule().getFillColor() != null )
        {
            return customRule.getPolygonRule().getFillColor();
        }
        else if ( baseRule.getPolygonRule().getFillColor() != null )
        {
            return baseRule.getPolygonRule().getFillColor();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getPolygonFillColor();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the opacity of the polygon fill color
     */
    @Override
    public Float getPolygonFillOpacity()
    {
        if ( customRule.getPolygonRule().getFillOpacity() != null )
        {
            return customRule.getPolygonRule().getFillOpacity();
        }
        else if ( baseRule.getPolygonRule().getFillOpacity() != null )
        {
            return baseRule.getPolygonRule().getFillOpacity();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getPolygonFillOpacity();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the polygons stroke color.
     */
    @Override
    public String getPolygonStrokeColor()
    {
        if ( customRule.getPolygonRule().getStrokeColor() != null )
        {
            return customRule.getPolygonRule().getStrokeColor();
        }
        else if ( baseRule.getPolygonRule().getStrokeColor() != null )
        {
            return baseRule.getPolygonRule().getStrokeColor();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getPolygonStrokeColor();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the opacity of the polygons stroke color.
     */
    @Override
    public Float getPolygonStrokeOpacity()
    {
        if ( customRule.getPolygonRule().getStrokeOpacity() != null )
        {
            return customRule.getPolygonRule().getStrokeOpacity();
        }
        else if ( baseRule.getPolygonRule().getStrokeOpacity() != null )
        {
            return baseRule.getPolygonRule().getStrokeOpacity();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getPolygonStrokeOpacity();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the width of the polygon stroke.
     */
    @Override
    public Float getPolygonStrokeWidth()
    {
        if ( customRule.getPolygonRule().getStrokeWidth() != null )
        {
            return customRule.getPolygonRule().getStrokeWidth();
        }
        else if ( baseRule.getPolygonRule().getStrokeWidth() != null )
        {
            return baseRule.getPolygonRule().getStrokeWidth();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getPolygonStrokeWidth();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level from which the polygon is displayed.
     */
    @Override
    public Float getPolygonZoomFrom()
    {
        if ( customRule.getPolygonRule().getZoomFrom() != null )
        {
            return customRule.getPolygonRule().getZoomFrom();
        }
        else if ( baseRule.getPolygonRule().getZoomFrom() != null )
        {
            return baseRule.getPolygonRule().getZoomFrom();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getPolygonZoomFrom();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level until which the polygon is displayed.
     */
    @Override
    public Float getPolygonZoomTo()
    {
        if ( customRule.getPolygonRule().getZoomTo() != null )
        {
            return customRule.getPolygonRule().getZoomTo();
        }
        else if ( baseRule.getPolygonRule().getZoomTo() != null )
        {
            return baseRule.getPolygonRule().getZoomTo();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getPolygonZoomTo();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return color of the walls.
     */
    @Override
    public String getWallColor()
    {
        // Resolved like the other colors; setWallColor(int) stores it in #RRGGBB form.
        if ( customRule.getWallsRule().getColor() != null )
        {
            return customRule.getWallsRule().getColor();
        }
        else if ( baseRule.getWallsRule().getColor() != null )
        {
            return baseRule.getWallsRule().getColor();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getWallColor();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the height of the walls.
     */
    @Override
    public Float getWallHeight()
    {
        if ( customRule.getWallsRule().getHeight() != null )
        {
            return customRule.getWallsRule().getHeight();
        }
        else if ( baseRule.getWallsRule().getHeight() != null )
        {
            return baseRule.getWallsRule().getHeight();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getWallHeight();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level from which the walls are displayed.
     */
    @Override
    public Float getWallZoomFrom()
    {
        if ( customRule.getWallsRule().getZoomFrom() != null )
        {
            return customRule.getWallsRule().getZoomFrom();
        }
        else if ( baseRule.getWallsRule().getZoomFrom() != null )
        {
            return baseRule.getWallsRule().getZoomFrom();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getWallZoomFrom();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level until which the walls are displayed.
     */
    @Override
    public Float getWallZoomTo()
    {
        if ( customRule.getWallsRule().getZoomTo() != null )
        {
            return customRule.getWallsRule().getZoomTo();
        }
        else if ( baseRule.getWallsRule().getZoomTo() != null )
        {
            return baseRule.getWallsRule().getZoomTo();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getWallZoomTo();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level from which the icon is displayed.
     */
    @Override
    public Float getZoomFrom()
    {
        // Start of the icon range; for child rules isValid() requires it not above getZoomTo(), so
        // 15 and 20 pass while 21 and 20 fail.
        if ( customRule.getZoomFrom() != null )
        {
            return customRule.getZoomFrom();
        }
        else if ( baseRule.getZoomFrom() != null )
        {
            return baseRule.getZoomFrom();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getZoomFrom();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return the zoom level until which the icon is displayed.
     */
    @Override
    public Float getZoomTo()
    {
        if ( customRule.getZoomTo() != null )
        {
            return customRule.getZoomTo();
        }
        else if ( baseRule.getZoomTo() != null )
        {
            return baseRule.getZoomTo();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).getZoomTo();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Boolean isExtrusionVisible()
    {
        if ( customRule.getExtrusionRule().getVisible() != null )
        {
            return customRule.getExtrusionRule().getVisible();
        }
        else if ( baseRule.getExtrusionRule().getVisible() != null )
        {
            return baseRule.getExtrusionRule().getVisible();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).isExtrusionVisible();
        }
        else
        {
            return null;
        }
    }


    /**
     * When true, isValid() for a child rule also needs an icon URL from the chain or a non-null
     * iconSpec.
     */
    @Override
    public Boolean isIconVisible()
    {
        if ( customRule.isIconVisible() != null )
        {
            return customRule.isIconVisible();
        }
        else if ( baseRule.isIconVisible() != null )
        {
            return baseRule.isIconVisible();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).isIconVisible();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Boolean isLabelVisible()
    {
        if ( customRule.isLabelVisible() != null )
        {
            return customRule.isLabelVisible();
        }
        else if ( baseRule.isLabelVisible() != null )
        {
            return baseRule.isLabelVisible();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).isLabelVisible();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Boolean isModel2DVisible()
    {
        if ( customRule.getModel2DRule().getVisible() != null )
        {
            return customRule.getModel2DRule().getVisible();
        }
        else if ( baseRule.getModel2DRule().getVisible() != null )
        {
            return baseRule.getModel2DRule().getVisible();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).isModel2DVisible();
        }
        else
        {
            return null;
        }
    }


    /**
     * @return whether the polygon is displayed.
     */
    @Override
    public Boolean isPolygonVisible()
    {
        if ( customRule.getPolygonRule().getVisible() != null )
        {
            return customRule.getPolygonRule().getVisible();
        }
        else if ( baseRule.getPolygonRule().getVisible() != null )
        {
            return baseRule.getPolygonRule().getVisible();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).isPolygonVisible();
        }
        else
        {
            return null;
        }
    }


    /**
     * Display rule validation. A rule without a parent is always valid. Otherwise the
     * following properties must resolve to a value: zoomTo, zoomFrom, labelZoomTo,
     * labelZoomFrom, isVisible, displayRuleId, label, labelMaxWidth, isLabelVisible,
     * isIconVisible and iconSize, and the resolved values must be consistent.
     *
     * @return Boolean value reporting validity of this rule.
     */
    @Override
    public boolean isValid()
    {
        // With no live parent the rule is valid whatever is missing, so standalone rules never
        // fail validate().
        if ( !hasParent() )
        {
            return true;
        }
        boolean isValid = true;

        // This first pass only checks presence, so the unboxing comparisons in the second pass
        // never meet these particular nulls.
        isValid &= getZoomFrom() != null;
        isValid &= getZoomTo() != null;
        isValid &= getLabelZoomFrom() != null;
        isValid &= getLabelZoomTo() != null;
        isValid &= isVisible() != null;
        isValid &= getId() != null;
        isValid &= getLabel() != null;
        isValid &= getLabelMaxWidth() != null;
        isValid &= isLabelVisible() != null;
        isValid &= isIconVisible() != null;
        isValid &= getIconSize() != null;

        // The second pass runs only when every required value resolved.
        if ( isValid )
        {
            // Check basic
            try
            {
                // Both ranges accept equal ends: zoomFrom 18 with zoomTo 18 passes.
                isValid &= !( getZoomFrom() > getZoomTo() );
                isValid &= !( getLabelZoomFrom() > getLabelZoomTo() );
                isValid &= !getId().isEmpty();
                // A hidden label may be empty; a visible one must not be.
                isValid &= !isLabelVisible() || !getLabel().isEmpty();
                isValid &= !isIconVisible() || getIconUrl() != null || iconSpec != null;
                isValid &= getLabelMaxWidth() >= 0;

                // Only once an icon URL has been stored does a positive pixel size become
                // mandatory; getIconSize() is known non-null here from the first pass.
                isValid &= loadedIconUrl == null || loadedIconUrl.isEmpty() || this.getIconWidthPx() > 0;
                isValid &= loadedIconUrl == null || loadedIconUrl.isEmpty() || this.getIconHeightPx() > 0;

                // Model dimensions are checked only when a model string is set; a null dimension
                // throws on unboxing and lands in the catch below.
                isValid &= getModel2DModel() == null || getModel2DModel().isEmpty()
                    || !( getModel2DWidthMeters() <= 0 );
                isValid &= getModel2DModel() == null || getModel2DModel().isEmpty()
                    || !( getModel2DHeightMeters() <= 0 );
            }
            catch ( NullPointerException e )
            {
                // Covers any unboxing of a null, for example a model "x" with width null, turning
                // it into an invalid result instead of an exception for the caller.
                isValid = false;
            }
        }

        return isValid;
    }


    /**
     * Gates the extrusion, wall and model checks and the combined isVisibleAtZoom(); for child
     * rules isValid() requires it to resolve.
     */
    @Override
    public Boolean isVisible()
    {
        if ( customRule.isVisible() != null )
        {
            return customRule.isVisible();
        }
        else if ( baseRule.isVisible() != null )
        {
            return baseRule.isVisible();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).isVisible();
        }
        else
        {
            return null;
        }
    }


    @Override
    public Boolean isWallVisible()
    {
        if ( customRule.getWallsRule().getVisible() != null )
        {
            return customRule.getWallsRule().getVisible();
        }
        else if ( baseRule.getWallsRule().getVisible() != null )
        {
            return baseRule.getWallsRule().getVisible();
        }
        else if ( hasParent() )
        {
            return Objects.requireNonNull( parentReference.get() ).isWallVisible();
        }
        else
        {
            return null;
        }
    }


    /**
     * Overrides the label property of the base rule.
     *
     * @param label The new label to be displayed.
     */
    public void setLabel( String label )
    {
        // Setter pattern used throughout: copy the current overrides into a builder, change one
        // field, build a new customRule, then validate. The new value is already stored when
        // validate() throws.
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setLabel( label )
            .build();
        validate();
    }


    public void setModel2DZoomFrom( Float zoomFrom )
    {
        // Nested rules such as the 2D model rule are rebuilt from the current custom sub-rule, so
        // only the one field changes and its other overrides survive.
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setModel2DDisplayRule( new Model2DDisplayRuleBuilder( customRule.getModel2DRule() )
                .setZoomFrom( zoomFrom )
                .build()
            )
            .build();
        validate();
    }


    public void setModel2DZoomTo( Float zoomTo )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setModel2DDisplayRule( new Model2DDisplayRuleBuilder( customRule.getModel2DRule() )
                .setZoomTo( zoomTo )
                .build()
            )
            .build();
        validate();
    }


    /**
     * Overrides the Visibility property of the base rule.
     *
     * @param isVisible Whether the rule is visible.
     */
    public void setVisible( Boolean isVisible )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setVisible( isVisible )
            .build();
        validate();
    }


    public void setModel2DModel( String model2DModel )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setModel2DDisplayRule( new Model2DDisplayRuleBuilder( customRule.getModel2DRule() )
                .setModel( model2DModel )
                .build()
            )
            .build();

        // The model is reloaded before validation, so a load starts even if validate() then
        // throws. Changing the width or height later loads it again at the new size.
        loadModel2D();
        validate();
    }


    /**
     * Width and height changes both reload the model because the aspect ratio and sizes passed to
     * the loader depend on them; a load starts only when the model and both dimensions qualify.
     */
    public void setModel2DWidthMeters( Double model2DWidthMeters )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setModel2DDisplayRule( new Model2DDisplayRuleBuilder( customRule.getModel2DRule() )
                .setWidthMeters( model2DWidthMeters )
                .build()
            )
            .build();
        loadModel2D();
        validate();
    }


    /**
     * Overrides the labelMaximumWidth property of the base rule.
     *
     * @param labelMaxWidth The new maximum width of an icon label to be rendered.
     */
    public void setLabelMaxWidth( Integer labelMaxWidth )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setLabelMaxWidth( labelMaxWidth )
            .build();
        validate();
    }


    /**
     * Overrides the label visibility property of the base rule.
     *
     * @param labelVisible Whether or not to display the rules label.
     */
    public void setLabelVisible( Boolean labelVisible )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setLabelVisible( labelVisible )
            .build();
        validate();
    }


    public void setLabelZoomFrom( Float zoomFrom )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setLabelZoomFrom( zoomFrom )
            .build();
        validate();
    }


    public void setPolygonZoomTo( Float zoomTo )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setPolygonDisplayRule( new PolygonDisplayRuleBuilder( customRule.getPolygonRule() )
                .setZoomTo( zoomTo )
                .build()
            )
            .build();
        validate();
    }


    public void setExtrusionHeight( Float height )
    {
        // Extrusion values are stored but none of them is checked by isValid().
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setExtrusionDisplayRule( new ExtrusionDisplayRuleBuilder( customRule.getExtrusionRule() )
                .setHeight( height )
                .build()
            )
            .build();
        validate();
    }


    /**
     * Overrides the icon property of the base rule.
     *
     * @param resourceId    The icon resource id to be displayed.
     * @param tintColorHex  Hexadecimal color string.
     */
    public void setIcon( int resourceId, String tintColorHex )
    {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, before
        // iconSpec is changed. None of the icon setters calls validate().
        iconSpec = new IconSpec( resourceId, Color.parseColor( tintColorHex ));
        applyIcon();
    }


    /**
     * Overrides the icon property of the base rule.
     *
     * @param resourceId        The icon resource id to be displayed.
     * @param tintColorInt      Integer value representation of color.
     */
    public void setIcon( int resourceId, int tintColorInt )
    {
        // Replacing iconSpec discards any previous source; applyIcon() then loads the new one and
        // its callback updates loadedIconUrl.
        iconSpec = new IconSpec( resourceId, tintColorInt );
        applyIcon();
    }


    public void setIcon( int resourceId )
    {
        // Color.TRANSPARENT is 0, so the spec still carries a tint value, which the resource
        // branch of applyIcon() passes to the loader.
        iconSpec = new IconSpec( resourceId, Color.TRANSPARENT );
        applyIcon();
    }


    /**
     * Overrides the icon property of the base rule.
     *
     * @param drawable          The drawable resource object to be used.
     * @param tintColorInt      Integer value representation of color.
     */
    public void setIcon( Drawable drawable, int tintColorInt )
    {
        // Drawable specs take the fourth priority in applyIcon(), but each spec holds only one
        // source, so this drawable is the one loaded.
        iconSpec = new IconSpec( drawable, tintColorInt );
        applyIcon();
    }


    /**
     * Overrides the icon property of the base rule.
     *
     * @param drawable          The drawable resource object to be used.
     * @param tintColorHex      Hexadecimal color string.
     */
    public void setIcon( Drawable drawable, String tintColorHex )
    {
        iconSpec = new IconSpec( drawable, Color.parseColor( tintColorHex ));
        applyIcon();
    }


    public void setIcon( Drawable drawable )
    {
        iconSpec = new IconSpec( drawable, Color.TRANSPARENT );
        applyIcon();
    }


    /**
     * Overrides the icon property of the base rule.
     * This method provides easy way to set a custom icon
     * from a bitmap in your application.
     *
     * @param bitmap bitmap file for your icon
     */
    public void setIcon( Bitmap bitmap )
    {
        // The URL in customRule is left as it was; only the spec, and through it the loaded icon,
        // changes.
        iconSpec = new IconSpec( bitmap );
        applyIcon();
    }


    /**
     * Overrides the icon url property of the base rule and loads the resulting icon.
     *
     * @param url url to the image.
     */
    public void setIcon( String url )
    {
        // Unlike the other icon setters, this one also writes the URL into customRule, so
        // getIconUrl() and isValid() see it.
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setIcon( url )
            .build();
        // The spec takes the resolved URL rather than the argument, so when customRule ends up
        // with no URL the base or parent URL is loaded.
        iconSpec = new IconSpec( getIconUrl() );
        applyIcon();
    }


    /**
     * Overrides the hasIcon property of base rule.
     *
     * @param hasIcon Whether or not to display the rules icon.
     */
    public void setIconVisible( Boolean hasIcon )
    {
        // Turning the icon on makes isValid() for a child rule require an icon URL or an iconSpec.
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setIconVisible( hasIcon )
            .build();
        validate();
    }


    public void setModel2DBearing( Double model2DBearing )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setModel2DDisplayRule( new Model2DDisplayRuleBuilder( customRule.getModel2DRule() )
                .setBearing( model2DBearing )
                .build()
            )
            .build();
        validate();
    }


    public void setWallVisible( Boolean wallVisible )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setWallDisplayRule( new WallDisplayRuleBuilder( customRule.getWallsRule() )
                .setVisible( wallVisible )
                .build()
            )
            .build();
        validate();
    }


    public void setExtrusionVisible( Boolean extrusionVisible )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setExtrusionDisplayRule( new ExtrusionDisplayRuleBuilder( customRule.getExtrusionRule() )
                .setVisible( extrusionVisible )
                .build()
            )
            .build();
        validate();
    }


    public void setPolygonFillOpacity( Float alpha )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setPolygonDisplayRule( new PolygonDisplayRuleBuilder( customRule.getPolygonRule() )
                .setFillOpacity( alpha )
                .build()
            )
            .build();
        validate();
    }


    /**
     * Overrides the icon dimensions property of the base rule.
     *
     * @param widthPx  Width of the icon.
     * @param heightPx Height of the icon.
     */
    public void setIconSize( int widthPx, int heightPx )
    {
        // The new size is in customRule before applyIcon(), so the reload requests the resized
        // icon; validation follows the reload.
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setImageSize( new MPIconSize( widthPx, heightPx ) )
            .build();
        applyIcon();
        validate();
    }


    public void setPolygonZoomFrom( Float zoomFrom )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setPolygonDisplayRule( new PolygonDisplayRuleBuilder( customRule.getPolygonRule() )
                .setZoomFrom( zoomFrom )
                .build()
            )
            .build();
        validate();
    }


    public void setPolygonStrokeWidth( Float strokeWeight )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setPolygonDisplayRule( new PolygonDisplayRuleBuilder( customRule.getPolygonRule() )
                .setStrokeWidth( strokeWeight )
                .build()
            )
            .build();
        validate();
    }


    public void setExtrusionZoomTo( Float zoomTo )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setExtrusionDisplayRule( new ExtrusionDisplayRuleBuilder( customRule.getExtrusionRule() )
                .setZoomTo( zoomTo )
                .build()
            )
            .build();
        validate();
    }


    public void setPolygonFillColor( int color )
    {
        // Alpha is dropped on the way: 0x7F00FF00 is stored as #00FF00.
        setPolygonFillColor( toHexColor( color ) );
    }


    /**
     * @param colorHex Set hex color code for polygon fill color.
     */
    public void setPolygonFillColor( String colorHex )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setPolygonDisplayRule( new PolygonDisplayRuleBuilder( customRule.getPolygonRule() )
                .setFillColor( colorHex )
                .build()
            )
            .build();
        validate();
    }


    public void setPolygonStrokeOpacity( Float opacity )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setPolygonDisplayRule( new PolygonDisplayRuleBuilder( customRule.getPolygonRule() )
                .setStrokeOpacity( opacity )
                .build()
            )
            .build();
        validate();
    }


    public void setPolygonVisible( Boolean visible )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setPolygonDisplayRule( new PolygonDisplayRuleBuilder( customRule.getPolygonRule() )
                .setVisible( visible )
                .build()
            )
            .build();
        validate();
    }


    public void setModel2DVisible( Boolean model2DVisible )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setModel2DDisplayRule( new Model2DDisplayRuleBuilder( customRule.getModel2DRule() )
                .setVisible( model2DVisible )
                .build()
            )
            .build();

        validate();
    }


    public void setLabelZoomTo( Float zoomTo )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setLabelZoomTo( zoomTo )
            .build();
        validate();
    }

    public void setZoomFrom( Float zoomFrom )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setZoomFrom( zoomFrom )
            .build();
        validate();
    }

    public void setZoomTo( Float zoomTo )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setZoomTo( zoomTo )
            .build();
        validate();
    }


    public void setExtrusionZoomFrom( Float zoomFrom )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setExtrusionDisplayRule( new ExtrusionDisplayRuleBuilder( customRule.getExtrusionRule() )
                .setZoomFrom( zoomFrom )
                .build()
            )
            .build();
        validate();
    }


    public void setModel2DHeightMeters( Double model2DHeightMeters )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setModel2DDisplayRule( new Model2DDisplayRuleBuilder( customRule.getModel2DRule() )
                .setHeightMeters( model2DHeightMeters )
                .build()
            )
            .build();
        // Reloads with the new height; the load starts before validate() gets a chance to throw.
        loadModel2D();
        validate();
    }


    /**
     * Overrides the polygonStrokeColor property of the base rule.
     *
     * @param colorHex Hex value of the polygon's stroke color
     */
    public void setPolygonStrokeColor( String colorHex )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setPolygonDisplayRule( new PolygonDisplayRuleBuilder( customRule.getPolygonRule() )
                .setStrokeColor( colorHex )
                .build()
            )
            .build();
        validate();
    }


    public void setPolygonStrokeColor( int color )
    {
        // Same conversion as the fill color: 0xFF0000FF is stored as #0000FF.
        setPolygonStrokeColor( toHexColor( color ) );
    }


    public void setWallZoomTo( Float zoomTo )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setWallDisplayRule( new WallDisplayRuleBuilder( customRule.getWallsRule() )
                .setZoomTo( zoomTo )
                .build()
            )
            .build();
        validate();
    }


    public void setWallZoomFrom( Float zoomFrom )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setWallDisplayRule( new WallDisplayRuleBuilder( customRule.getWallsRule() )
                .setZoomFrom( zoomFrom )
                .build()
            )
            .build();
        validate();
    }


    /**
     * Overrides the wallHeight property of the base rule.
     *
     * @param height The height of the walls.
     */
    public void setWallHeight( Float height )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setWallDisplayRule( new WallDisplayRuleBuilder( customRule.getWallsRule() )
                .setHeight( height )
                .build()
            )
            .build();
        validate();
    }


    /**
     * @param colorHex Set the color of 3d walls as a hex string.
     */
    public void setWallColor( String colorHex )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setWallDisplayRule( new WallDisplayRuleBuilder( customRule.getWallsRule() )
                .setColor( colorHex )
                .build()
            )
            .build();
        validate();
    }


    public void setWallColor( int color )
    {
        // toHexColor() keeps only the low 24 bits, so the wall color carries no alpha.
        setWallColor( toHexColor( color ) );
    }


    /**
     * @param colorHex Set the color of extrusion areas as a hex string.
     */
    public void setExtrusionColor( String colorHex )
    {
        customRule = new MPImmutableDisplayRule.Builder( customRule )
            .setExtrusionDisplayRule( new ExtrusionDisplayRuleBuilder( customRule.getExtrusionRule() )
                .setColor( colorHex )
                .build()
            )
            .build();
        validate();
    }


    public void setExtrusionColor( int color )
    {
        // Same int-to-#RRGGBB conversion as the wall and polygon colors.
        setExtrusionColor( toHexColor( color ) );
    }

    /**
     * Reset this DisplayRule to only show the base properties.
     **/
    public void reset()
    {
        // Drops every override at once; loadedIconUrl and loadedModelUrl keep their values until
        // the new loads report back, and no validation runs.
        this.customRule = new MPImmutableDisplayRule();

        // init from base icon
        this.iconSpec = new IconSpec( getIconUrl() );
        // The icon source falls back to the base or parent URL, discarding any bitmap, resource or
        // drawable set through setIcon().
        applyIcon();

        // Reloads only if the base or parent values give a model with both dimensions positive.
        loadModel2D();
    }


    /**
     * Delivers the icon bitmap of this rule to the listener, once the icon has been loaded.
     *
     * @param listener Receives the icon bitmap.
     */
    public void getIconAsync( final OnResultAndDataReadyListener<Bitmap> listener )
    {
        // The emptiness test and the buffering share the lock with onIconLoaded(), so a load
        // finishing meanwhile either sees the buffered listener or has already stored its URL.
        synchronized ( lock )
        {
            // If not loaded yet, buffer a new async load request and return
            if ( loadedIconUrl.isEmpty() )
            {
                pendingIconListener = listener;
                return;
            }
        }

        // Runs outside the lock with the URL as last stored, and passes the bitmap on through
        // deliverBitmap().
        MapIconLoader.getInstance().getBitmapAsync(
            loadedIconUrl,
            ( result, error ) -> deliverBitmap( listener, result, error ) );
    }


    /**
     * The callback which finishes the icon spec handling.
     */
    private final BitmapCacheCallback iconLoadCallback = this::onIconLoaded;


    /**
     * This class describes an icon specification that can be used by the DisplayRule.
     */
    final static class IconSpec
    {
        /**
         * Each constructor sets only one source field; applyIcon() checks them in the order
         * bitmap, URL, resource id, drawable.
         */
        Bitmap iconBitmap;

        String iconUrl;

        Integer iconResId;

        Drawable iconDrawable;


        /**
         * Set only together with a resource id or drawable; the URL and bitmap constructors leave
         * it null.
         */
        Integer iconColor;


        /**
         * A null URL gives a spec with no field set at all.
         */
        IconSpec( String url )
        {
            this.iconUrl = url;
        }


        IconSpec( Bitmap bitmap )
        {
            this.iconBitmap = bitmap;
        }


        /**
         * The int tint is boxed into iconColor, so it is never null for specs built here.
         */
        IconSpec( int resId, int tintColor )
        {
            iconResId = resId;
            iconColor = tintColor;
        }


        IconSpec( Drawable drawable, int tintColor )
        {
            iconDrawable = drawable;
            iconColor = tintColor;
        }
    }


}
