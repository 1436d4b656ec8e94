/*
 * Holds one map display rule as a set of nullable top-level values plus five nested sub-rules:
 * polygon, walls, extrusion, 3D model and 2D model. The fields carry Gson serialized names so a
 * rule can be read from and written to JSON. There are no instance setters: a Builder collects
 * values, and build() makes a fresh rule and copies every value into it through the package-level
 * static accessors. A Builder can be seeded from an existing rule, copying every value including
 * nulls, and mergeFrom then layers further rules on top, where only non-null values overwrite. The
 * interface getters read top-level fields directly and pass sub-rule questions to the nested
 * objects, giving null when a nested object is absent.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * DisplayRule used to customize the rendering of locations on the map.
 */
final class MPImmutableDisplayRule implements IDisplayRule {

    /**
     * Has no SerializedName, so Gson reads and writes it under its field name. Gson builds
     * instances through the no-argument constructor and then sets only the fields present in the
     * JSON, so a parsed rule without a uuid keeps the random one from the constructor.
     */
    private String uuid;
    /**
     * All values are boxed so that null can mean "not set"; mergeFrom relies on this and copies
     * only non-null values, so an unset value never overwrites one set by an earlier rule.
     */
    @SerializedName("visible")
    private Boolean visible;

    @SerializedName("iconVisible")
    private Boolean iconVisible;

    @SerializedName("zoomFrom")
    private Float zoomFrom;

    @SerializedName("zoomTo")
    private Float zoomTo;

    @SerializedName("icon")
    private String icon;

    @SerializedName("imageScale")
    private Float imageScale;

    @SerializedName("imageSize")
    private MPIconSize imageSize;

    @SerializedName("labelVisible")
    private Boolean labelVisible;

    @SerializedName("label")
    private String label;

    @SerializedName("labelZoomFrom")
    private Float labelZoomFrom;

    @SerializedName("labelZoomTo")
    private Float labelZoomTo;

    @SerializedName("labelMaxWidth")
    private Integer labelMaxWidth;

    @SerializedName("markerElevation")
    private Float markerElevation;

    /**
     * The five sub-rule fields start as default objects from the constructor, so they are non-null
     * unless a setter or deserialized JSON stores null in them.
     */
    @SerializedName("polygon")
    private PolygonDisplayRule polygon;

    @SerializedName("walls")
    private WallDisplayRule walls;

    @SerializedName("extrusion")
    private ExtrusionDisplayRule extrusion;

    @SerializedName("model3D")
    private ModelTransform model3D;

    @SerializedName("model2D")
    private Model2DDisplayRule model2D;

    /**
     * Every new rule gets its own random UUID and default sub-rules. Builder.build() starts from
     * here and then overwrites the UUID, so a built rule keeps a default sub-rule wherever the
     * Builder had no sub-builder for it.
     */
    MPImmutableDisplayRule() {
        uuid = UUID.randomUUID().toString();
        polygon = new PolygonDisplayRule();
        walls = new WallDisplayRule();
        extrusion = new ExtrusionDisplayRule();
        model3D = new ModelTransform();
        model2D = new Model2DDisplayRule();
    }

    /**
     * Replaces each null sub-rule with a default one and leaves non-null ones untouched, so the
     * instance getters below return non-null objects after this call. Calling it twice changes
     * nothing.
     */
    final void ensureSubRules() {
        if (null == polygon) {
            polygon = new PolygonDisplayRule();
        }
        if (null == walls) {
            walls = new WallDisplayRule();
        }
        if (null == extrusion) {
            extrusion = new ExtrusionDisplayRule();
        }
        if (null == model3D) {
            model3D = new ModelTransform();
        }
        if (null == model2D) {
            model2D = new Model2DDisplayRule();
        }
    }

    /**
     * Returns the stored object itself, not a copy, and may return null unless ensureSubRules has
     * run since the field was last set to null.
     */
    final ExtrusionDisplayRule getExtrusionRule() {
        return extrusion;
    }

    final Model2DDisplayRule getModel2DRule() {
        return model2D;
    }

    final String getUuidString() {
        return uuid;
    }

    final PolygonDisplayRule getPolygonRule() {
        return polygon;
    }

    final WallDisplayRule getWallsRule() {
        return walls;
    }

    /**
     * There are no instance setters. These package-level static accessors are how the Builder
     * fills an instance, and each stores the value as given, null included. The Builder calls them
     * by the class name, as its own setters have the same names.
     */
    static void setLabelZoomFrom( MPImmutableDisplayRule rule, Float labelZoomFrom ) {
        rule.labelZoomFrom = labelZoomFrom;
    }

    static void setLabelZoomTo( MPImmutableDisplayRule rule, Float labelZoomTo ) {
        rule.labelZoomTo = labelZoomTo;
    }

    static void setLabelMaxWidth( MPImmutableDisplayRule rule, Integer labelMaxWidth ) {
        rule.labelMaxWidth = labelMaxWidth;
    }

    static void setPolygon( MPImmutableDisplayRule rule, PolygonDisplayRule polygon ) {
        rule.polygon = polygon;
    }

    static void setWalls( MPImmutableDisplayRule rule, WallDisplayRule walls ) {
        rule.walls = walls;
    }

    static void setExtrusion( MPImmutableDisplayRule rule, ExtrusionDisplayRule extrusion ) {
        rule.extrusion = extrusion;
    }

    static void setModel3D( MPImmutableDisplayRule rule, ModelTransform model3D ) {
        rule.model3D = model3D;
    }

    static void setModel2D( MPImmutableDisplayRule rule, Model2DDisplayRule model2D ) {
        rule.model2D = model2D;
    }

    /**
     * These static getters return raw field values, nulls included. Both Builder constructors that
     * take a rule and mergeFrom read the source rule through them, and each throws
     * NullPointerException if the rule argument is null.
     */
    static String getUuid( MPImmutableDisplayRule rule ) {
        return rule.uuid;
    }
    static Boolean getVisible( MPImmutableDisplayRule rule ) {
        return rule.visible;
    }
    static Boolean getIconVisible( MPImmutableDisplayRule rule ) {
        return rule.iconVisible;
    }
    static Float getRuleZoomFrom( MPImmutableDisplayRule rule ) {
        return rule.zoomFrom;
    }
    static Float getRuleZoomTo( MPImmutableDisplayRule rule ) {
        return rule.zoomTo;
    }
    static String getIcon( MPImmutableDisplayRule rule ) {
        return rule.icon;
    }
    static MPIconSize getImageSize( MPImmutableDisplayRule rule ) {
        return rule.imageSize;
    }
    static Boolean getLabelVisible( MPImmutableDisplayRule rule ) {
        return rule.labelVisible;
    }
    static String getRuleLabel( MPImmutableDisplayRule rule ) {
        return rule.label;
    }
    static Float getRuleLabelZoomFrom( MPImmutableDisplayRule rule ) {
        return rule.labelZoomFrom;
    }
    static Float getRuleLabelZoomTo( MPImmutableDisplayRule rule ) {
        return rule.labelZoomTo;
    }
    static Integer getRuleLabelMaxWidth( MPImmutableDisplayRule rule ) {
        return rule.labelMaxWidth;
    }
    static PolygonDisplayRule getPolygon( MPImmutableDisplayRule rule ) {
        return rule.polygon;
    }
    static WallDisplayRule getWalls( MPImmutableDisplayRule rule ) {
        return rule.walls;
    }
    static ExtrusionDisplayRule getExtrusion( MPImmutableDisplayRule rule ) {
        return rule.extrusion;
    }
    static ModelTransform getModel3D( MPImmutableDisplayRule rule ) {
        return rule.model3D;
    }
    static Model2DDisplayRule getModel2D( MPImmutableDisplayRule rule ) {
        return rule.model2D;
    }

    /**
     * Used by build() to overwrite the random UUID set by the constructor; a null uuid from the
     * Builder is stored as null.
     */
    static void setUuid( MPImmutableDisplayRule rule, String uuid ) {
        rule.uuid = uuid;
    }
    static void setVisible( MPImmutableDisplayRule rule, Boolean visible ) {
        rule.visible = visible;
    }
    static void setIconVisible( MPImmutableDisplayRule rule, Boolean iconVisible ) {
        rule.iconVisible = iconVisible;
    }
    static void setZoomFrom( MPImmutableDisplayRule rule, Float zoomFrom ) {
        rule.zoomFrom = zoomFrom;
    }
    static void setZoomTo( MPImmutableDisplayRule rule, Float zoomTo ) {
        rule.zoomTo = zoomTo;
    }
    static void setIcon( MPImmutableDisplayRule rule, String icon ) {
        rule.icon = icon;
    }
    static void setImageSize( MPImmutableDisplayRule rule, MPIconSize imageSize ) {
        rule.imageSize = imageSize;
    }
    static void setLabelVisible( MPImmutableDisplayRule rule, Boolean labelVisible ) {
        rule.labelVisible = labelVisible;
    }
    static void setLabel( MPImmutableDisplayRule rule, String label ) {
        rule.label = label;
    }

    /**
     * Each sub-rule getter checks the nested object for null first, so a missing sub-rule yields
     * null for all of its values instead of throwing.
     */
    @Override
    public final String getExtrusionColor() {
        return null == extrusion ? null : extrusion.getColor();
    }

    @Override
    public final Float getExtrusionHeight() {
        return null == extrusion ? null : extrusion.getHeight();
    }

    @Override
    public final Float getExtrusionZoomFrom() {
        return null == extrusion ? null : extrusion.getZoomFrom();
    }

    @Override
    public final Float getExtrusionZoomTo() {
        return null == extrusion ? null : extrusion.getZoomTo();
    }

    /**
     * Returns the stored size object, or null when no size was set.
     */
    @Override
    public final MPIconSize getIconSize() {
        return imageSize;
    }

    @Override
    public final String getIconUrl() {
        return icon;
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final Integer getLabelMaxWidth() {
        return labelMaxWidth;
    }

    @Override
    public final Float getLabelZoomFrom() {
        return labelZoomFrom;
    }

    @Override
    public final Float getLabelZoomTo() {
        return labelZoomTo;
    }

    @Override
    public final Double getModel2DBearing() {
        return null == model2D ? null : model2D.getBearing();
    }

    @Override
    public final Double getModel2DHeightMeters() {
        return null == model2D ? null : model2D.getHeightMeters();
    }

    @Override
    public final String getModel2DModel() {
        return null == model2D ? null : model2D.getModel();
    }

    @Override
    public final Double getModel2DWidthMeters() {
        return null == model2D ? null : model2D.getWidthMeters();
    }

    @Override
    public final Float getModel2DZoomFrom() {
        return null == model2D ? null : model2D.getZoomFrom();
    }

    @Override
    public final Float getModel2DZoomTo() {
        return null == model2D ? null : model2D.getZoomTo();
    }

    @Override
    public final String getPolygonFillColor() {
        return null == polygon ? null : polygon.getFillColor();
    }

    @Override
    public final Float getPolygonFillOpacity() {
        return null == polygon ? null : polygon.getFillOpacity();
    }

    @Override
    public final String getPolygonStrokeColor() {
        return null == polygon ? null : polygon.getStrokeColor();
    }

    @Override
    public final Float getPolygonStrokeOpacity() {
        return null == polygon ? null : polygon.getStrokeOpacity();
    }

    @Override
    public final Float getPolygonStrokeWidth() {
        return null == polygon ? null : polygon.getStrokeWidth();
    }

    @Override
    public final Float getPolygonZoomFrom() {
        return null == polygon ? null : polygon.getZoomFrom();
    }

    @Override
    public final Float getPolygonZoomTo() {
        return null == polygon ? null : polygon.getZoomTo();
    }

    @Override
    public final String getWallColor() {
        return null == walls ? null : walls.getColor();
    }

    @Override
    public final Float getWallHeight() {
        return null == walls ? null : walls.getHeight();
    }

    @Override
    public final Float getWallZoomFrom() {
        return null == walls ? null : walls.getZoomFrom();
    }

    @Override
    public final Float getWallZoomTo() {
        return null == walls ? null : walls.getZoomTo();
    }

    @Override
    public final Float getZoomFrom() {
        return zoomFrom;
    }

    @Override
    public final Float getZoomTo() {
        return zoomTo;
    }

    @Override
    public final Boolean isExtrusionVisible() {
        return null == extrusion ? null : extrusion.getVisible();
    }

    @Override
    public final Boolean isIconVisible() {
        return iconVisible;
    }

    @Override
    public final Boolean isLabelVisible() {
        return labelVisible;
    }

    @Override
    public final Boolean isModel2DVisible() {
        return null == model2D ? null : model2D.getVisible();
    }

    @Override
    public final Boolean isPolygonVisible() {
        return null == polygon ? null : polygon.getVisible();
    }

    /**
     * Gives true for every instance; nothing in the fields is checked.
     */
    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final Boolean isVisible() {
        return visible;
    }

    @Override
    public final Boolean isWallVisible() {
        return null == walls ? null : walls.getVisible();
    }

    /**
     * Collects values for a rule and turns them into a new instance in build(). Scalar values are
     * kept as boxed fields, and sub-rules are kept as sub-builders so they can be merged before
     * they are built.
     */
    public static class Builder {
        /**
         * Fixed when the Builder is created; mergeFrom never changes it, so merged rules
         * contribute values but not their UUID.
         */
        private final String uuid;
        private Boolean visible;

        private Boolean iconVisible;

        private Float zoomFrom;

        private Float zoomTo;

        private String icon;

        private MPIconSize imageSize;

        private Boolean labelVisible;

        private String label;

        private Float labelZoomFrom;

        private Float labelZoomTo;

        private Integer labelMaxWidth;

        /**
         * Sub-builders stay null until a setter, the copying constructor or mergeFrom creates
         * them. build() keeps the rule's default sub-rule wherever one is still null.
         */
        private PolygonDisplayRule.PolygonDisplayRuleBuilder polygon;

        private WallDisplayRule.WallDisplayRuleBuilder walls;

        private ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder extrusion;

        private ModelTransform.ModelTransformBuilder model3D;

        private Model2DDisplayRule.Model2DDisplayRuleBuilder model2D;

        /**
         * Every other field starts null, so a rule built straight from here has null for every
         * top-level value and default sub-rules.
         */
        public Builder( final String uuid ) {
            this.uuid = uuid;
        }

        /**
         * Copies the rule together with its UUID by passing the rule's own UUID to the
         * two-argument constructor.
         */
        Builder( MPImmutableDisplayRule rule ) {
            this( getUuid( rule ), rule );
        }

        /**
         * Layers a rule on top of the current values: each non-null value in the rule replaces the
         * builder's value and each null leaves it alone. For example, with zoomFrom 16 in the
         * builder, a rule with zoomFrom null keeps 16 and a rule with zoomFrom 18 gives 18.
         * Several calls in a row therefore let later rules win. Returns this for chaining.
         */
        final Builder mergeFrom( final MPImmutableDisplayRule rule ) {

            // One Boolean variable is reused for all Boolean fields; each value is checked right
            // after it is read, before the next read replaces it.
            Boolean b;

            b = getVisible( rule );
            if ( null != b ) {
                visible = b;
            }
            b = getIconVisible( rule );
            if ( null != b ) {
                iconVisible = b;
            }

            Float f = getRuleZoomFrom( rule );
            if ( null != f ) {
                zoomFrom = f;
            }
            f = getRuleZoomTo( rule );
            if ( null != f ) {
                zoomTo = f;
            }

            String s = getIcon( rule );
            if ( null != s ) {
                icon = s;
            }

            MPIconSize size = getImageSize( rule );
            if ( null != size ) {
                imageSize = size;
            }

            b = getLabelVisible( rule );
            if ( null != b ) {
                labelVisible = b;
            }

            s = getRuleLabel( rule );
            if ( null != s ) {
                label = s;
            }

            f = getRuleLabelZoomFrom( rule );
            if ( null != f ) {
                labelZoomFrom = f;
            }
            f = getRuleLabelZoomTo( rule );
            if ( null != f ) {
                labelZoomTo = f;
            }

            Integer i = getRuleLabelMaxWidth( rule );
            if ( null != i ) {
                labelMaxWidth = i;
            }

            // Unlike the scalar fields, each sub-rule is merged field by field through its own
            // builder, which is created first when absent. The rule's sub-rule is passed even when
            // it is null.
            if ( null == polygon ) {
                polygon = new PolygonDisplayRule.PolygonDisplayRuleBuilder();
            }
            polygon.merge( getPolygon( rule ) );
            if ( null == walls ) {
                walls = new WallDisplayRule.WallDisplayRuleBuilder();
            }
            walls.mergeFrom( getWalls( rule ) );
            if ( null == extrusion ) {
                extrusion = new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder();
            }
            extrusion.merge( getExtrusion( rule ) );
            if ( null == model3D ) {
                model3D = new ModelTransform.ModelTransformBuilder();
            }
            model3D.merge( getModel3D( rule ) );
            if ( null == model2D ) {
                model2D = new Model2DDisplayRule.Model2DDisplayRuleBuilder();
            }
            model2D.merge( getModel2D( rule ) );

            return this;
        }

        /**
         * Copies the given rule exactly, nulls included, under the given UUID instead of the
         * rule's own.
         */
        public Builder( final String uuid, MPImmutableDisplayRule rule ) {
            this( uuid );

            // These copies are unconditional, so a null in the source becomes null here, unlike
            // mergeFrom, which would keep the current value.
            visible = getVisible( rule );
            iconVisible = getIconVisible( rule );
            zoomFrom = getRuleZoomFrom( rule );
            zoomTo = getRuleZoomTo( rule );
            icon = getIcon( rule );
            imageSize = getImageSize( rule );
            labelVisible = getLabelVisible( rule );
            label = getRuleLabel( rule );
            labelZoomFrom = getRuleLabelZoomFrom( rule );
            labelZoomTo = getRuleLabelZoomTo( rule );
            labelMaxWidth = getRuleLabelMaxWidth( rule );

            // A null sub-rule in the source leaves its sub-builder null, so build() keeps the
            // default sub-rule from the constructor. A copy of a rule whose polygon is null thus
            // ends up with a default polygon instead of null.
            PolygonDisplayRule polygonRule = getPolygon( rule );
            if ( polygonRule != null ) {
                polygon = new PolygonDisplayRule.PolygonDisplayRuleBuilder( polygonRule );
            }

            WallDisplayRule wallRule = getWalls( rule );
            if ( wallRule != null ) {
                walls = new WallDisplayRule.WallDisplayRuleBuilder( wallRule );
            }

            ExtrusionDisplayRule extrusionRule = getExtrusion( rule );
            if ( extrusionRule != null ) {
                extrusion = new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder( extrusionRule );
            }

            ModelTransform model3DRule = getModel3D( rule );
            if( model3DRule != null ) {
                model3D = new ModelTransform.ModelTransformBuilder( model3DRule );
            }

            Model2DDisplayRule model2DRule = getModel2D( rule );
            if ( model2DRule != null ) {
                model2D = new Model2DDisplayRule.Model2DDisplayRuleBuilder( model2DRule );
            }
        }

        /**
         * Each call makes a new rule, so the builder can be changed and built again without
         * changing rules it built before.
         */
        public MPImmutableDisplayRule build() {
            final MPImmutableDisplayRule rule = new MPImmutableDisplayRule();
            // Must come after the constructor, which has just set a random UUID that this
            // replaces.
            setUuid( rule, uuid );

            // Every top-level value is stored as is, so a value never set on the builder stays
            // null in the rule and counts as "not set" when that rule is later merged.
            MPImmutableDisplayRule.setVisible( rule, visible );
            MPImmutableDisplayRule.setIconVisible( rule, iconVisible );
            MPImmutableDisplayRule.setZoomFrom( rule, zoomFrom );
            MPImmutableDisplayRule.setZoomTo( rule, zoomTo );

            MPImmutableDisplayRule.setIcon( rule, icon );
            MPImmutableDisplayRule.setImageSize( rule, imageSize );
            MPImmutableDisplayRule.setLabelVisible( rule, labelVisible );
            MPImmutableDisplayRule.setLabel( rule, label );
            MPImmutableDisplayRule.setLabelZoomFrom( rule, labelZoomFrom );
            MPImmutableDisplayRule.setLabelZoomTo( rule, labelZoomTo );
            MPImmutableDisplayRule.setLabelMaxWidth( rule, labelMaxWidth );

            // Only sub-rules that have a builder replace the defaults created by the constructor.
            if ( null != polygon ) {
                setPolygon( rule, polygon.build() );
            }

            if ( null != walls ) {
                setWalls( rule, walls.build() );
            }

            if ( null != extrusion ) {
                setExtrusion( rule, extrusion.build() );
            }

            if ( null != model3D ) {
                setModel3D( rule, model3D.build() );
            }

            if ( null != model2D ) {
                setModel2D( rule, model2D.build() );
            }

            return rule;
        }

        /**
         * Replaces any earlier extrusion builder, so values merged into it before are discarded;
         * the same holds for the other sub-rule setters.
         */
        public Builder setExtrusionDisplayRule( final ExtrusionDisplayRule extrusionRule ) {
            extrusion = new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder( extrusionRule );
            return this;
        }

        /**
         * Package-level and takes a boxed size, so unlike setIconSize it can set null.
         */
        final Builder setImageSize( final MPIconSize size ) {
            this.imageSize = size;
            return this;
        }

        public Builder setIcon( String iconUrl ) {
            this.icon = iconUrl;
            return this;
        }

        /**
         * Builds a new size from width and height instead of keeping a reference to a shared
         * object.
         */
        public Builder setIconSize( final int width, final int height ) {
            this.imageSize = new MPIconSize( width, height );
            return this;
        }

        /**
         * The public setters take primitives that are autoboxed, so they always store a non-null
         * value and cannot clear a field back to null.
         */
        public Builder setIconVisible( boolean hasIcon ) {
            this.iconVisible = hasIcon;
            return this;
        }

        public Builder setLabel( final String label ) {
            this.label = label;
            return this;
        }

        public Builder setLabelMaxWidth( int maxWidth ) {
            this.labelMaxWidth = maxWidth;
            return this;
        }

        public Builder setLabelVisible( boolean isVisible ) {
            this.labelVisible = isVisible;
            return this;
        }

        public Builder setLabelZoomFrom( float zoomFrom ) {
            this.labelZoomFrom = zoomFrom;
            return this;
        }

        public Builder setLabelZoomTo( float zoomTo ) {
            this.labelZoomTo = zoomTo;
            return this;
        }

        /**
         * Wraps the given 2D model rule in a new sub-builder; what a null argument does depends on
         * that builder's constructor.
         */
        public Builder setModel2DDisplayRule( final Model2DDisplayRule model2D ) {
            this.model2D = new Model2DDisplayRule.Model2DDisplayRuleBuilder( model2D );
            return this;
        }

        /**
         * Package-level, unlike the other sub-rule setters, so the 3D model can only be set from
         * this package or through a copied or merged rule.
         */
        final Builder setModel3DDisplayRule( final ModelTransform model3D ) {
            this.model3D = new ModelTransform.ModelTransformBuilder( model3D );
            return this;
        }

        public Builder setPolygonDisplayRule( final PolygonDisplayRule polygonRule ) {
            this.polygon = new PolygonDisplayRule.PolygonDisplayRuleBuilder( polygonRule );
            return this;
        }

        public Builder setVisible( boolean isVisible ) {
            this.visible = isVisible;
            return this;
        }

        public Builder setWallDisplayRule( final WallDisplayRule wallRule ) {
            this.walls = new WallDisplayRule.WallDisplayRuleBuilder( wallRule );
            return this;
        }

        /**
         * Sets the rule-wide zoom start; the label range has its own setLabelZoomFrom and
         * setLabelZoomTo, which this does not change.
         */
        public Builder setZoomFrom( float zoomFrom ) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        public Builder setZoomTo( float zoomTo ) {
            this.zoomTo = zoomTo;
            return this;
        }
    }
}
