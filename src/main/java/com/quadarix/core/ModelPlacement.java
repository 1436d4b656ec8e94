/*
 * Describes a model's placement: visibility, a zoom range, a model reference, a size in meters and
 * a bearing. Fields are boxed and carry Gson JSON names, so a key missing from the data stays
 * null. The nested Builder copies a placement, overlays other placements through merge (which
 * takes only their non-null fields), and builds a new instance. This lets a default from
 * createDefault be combined with partial overrides. Fields are reached through static read and
 * write helpers.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class ModelPlacement {

     @SerializedName("visible")
     private Boolean visible;

     @SerializedName("zoomFrom")
     private Float zoomFrom;

     @SerializedName("zoomTo")
     private Float zoomTo;

     @SerializedName("model")
     private String model;

     @SerializedName("widthMeters")
     private Double widthMeters;

     @SerializedName("heightMeters")
     private Double heightMeters;

     @SerializedName("bearing")
     private Double bearing;


     /**
      * Leaves every field null; createDefault or the Builder fill them in.
      */
     ModelPlacement(){

     }


     static final class Builder {
          private Boolean visible;
          private Float zoomFrom;
          private Float zoomTo;
          private String model;
          private Double widthMeters;
          private Double heightMeters;
          private Double bearing;

          Builder(){
               

          }

          /**
           * Starts from a copy of every field of the given placement, nulls included. The
           * placement must not be null.
           */
          Builder(ModelPlacement placement){
               this.visible = readVisible(placement);
               this.zoomFrom = readZoomFrom(placement);
               this.zoomTo = readZoomTo(placement);
               this.model = readModel(placement);
               this.widthMeters = readWidthMeters(placement);
               this.heightMeters = readHeightMeters(placement);
               this.bearing = readBearing(placement);
          }

          /**
           * Setters take primitives, so they can change a value but never reset it to null.
           */
          final Builder setVisible(boolean visible){
               this.visible = visible;
               return this;
          }
          final Builder setZoomFrom(float zoomFrom){
               this.zoomFrom = zoomFrom;
               return this;
          }
          final Builder setZoomTo(float zoomTo){
               this.zoomTo = zoomTo;
               return this;
          }
          final Builder setModel(String model){
               this.model = model;
               return this;
          }
          final Builder setWidthMeters(double widthMeters){
               this.widthMeters = widthMeters;
               return this;
          }
          final Builder setHeightMeters(double heightMeters){
               this.heightMeters = heightMeters;
               return this;
          }
          final Builder setBearing(double bearing){
               this.bearing = bearing;
               return this;
          }

          /**
           * Overlays only the non-null fields of the placement. Example: a builder holding the
           * default zoom 16 to 22, merged with a placement that sets only zoomFrom 18, keeps
           * zoomTo 22 and ends with 18 to 22. When several placements are merged in turn, the last
           * non-null value for each field wins.
           */
          final Builder merge(ModelPlacement placement){
               Boolean visible = readVisible(placement);
               if(visible != null) this.visible = visible;

               Float zoomFrom = readZoomFrom(placement);
               if(zoomFrom != null) this.zoomFrom = zoomFrom;

               Float zoomTo = readZoomTo(placement);
               if(zoomTo != null) this.zoomTo = zoomTo;

               String model = readModel(placement);
               if(model != null) this.model = model;

               Double widthMeters = readWidthMeters(placement);
               if(widthMeters != null) this.widthMeters = widthMeters;

               Double heightMeters = readHeightMeters(placement);
               if(heightMeters != null) this.heightMeters = heightMeters;

               Double bearing = readBearing(placement);
               if(bearing != null) this.bearing = bearing;

               return this;
          }

          /**
           * Each call returns a new instance, so the builder can keep being changed and built
           * again without affecting placements already built.
           */
          final ModelPlacement build(){
               ModelPlacement placement = new ModelPlacement();

               writeVisible(placement,visible);
               writeZoomFrom(placement,zoomFrom);
               writeZoomTo(placement,zoomTo);
               writeModel(placement,model);
               writeWidthMeters(placement,widthMeters);
               writeHeightMeters(placement,heightMeters);
               writeBearing(placement,bearing);

               return placement;
          }

     }

     
     /**
      * Default: visible, zoom 16 to 22, no model, and zero width, height and bearing.
      */
     static ModelPlacement createDefault() {

          ModelPlacement defaultPlacement = new ModelPlacement();

          writeVisible(defaultPlacement,true);
          writeZoomFrom(defaultPlacement, 16f);
          writeZoomTo(defaultPlacement, 22f);
          writeModel(defaultPlacement,null);
          writeWidthMeters(defaultPlacement,0d);
          writeHeightMeters(defaultPlacement,0d);
          writeBearing(defaultPlacement,0d);

          return defaultPlacement;

     }
     
     /**
      * Gets the bearing of this placement.
      *
      * @return The bearing, or null if not set.
      */
     final Double getBearing() {
          return this.bearing;
     }

     final Double getHeightMeters() {
          return this.heightMeters;
     }

     final String getModel() {
          return this.model;
     }

     final Double getWidthMeters() {
          return this.widthMeters;
     }

     final Float getZoomFrom() {
          return this.zoomFrom;
     }

     final Float getZoomTo() {
          return this.zoomTo;
     }

     final Boolean getVisible() {
          return this.visible;
     }



     /**
      * These write helpers, and the read helpers below, give the Builder and other package code
      * direct field access. They perform no checks.
      */
     static void writeVisible(ModelPlacement self, Boolean visible) {
          self.visible = visible;
     }

     static void writeZoomFrom(ModelPlacement self, Float zoomFrom) {
          self.zoomFrom = zoomFrom;
     }

     static void writeZoomTo(ModelPlacement self, Float zoomTo) {
          self.zoomTo = zoomTo;
     }

     static void writeModel(ModelPlacement self, String model) {
          self.model = model;
     }

     static void writeWidthMeters(ModelPlacement self, Double widthMeters) {
          self.widthMeters = widthMeters;
     }

     static void writeHeightMeters(ModelPlacement self, Double heightMeters) {
          self.heightMeters = heightMeters;
     }

     static void writeBearing(ModelPlacement self, Double bearing) {
          self.bearing = bearing;
     }

     static Boolean readVisible(ModelPlacement self) {
          return self.visible;
     }

     static Float readZoomFrom(ModelPlacement self) {
          return self.zoomFrom;
     }

     static Float readZoomTo(ModelPlacement self) {
          return self.zoomTo;
     }

     static String readModel(ModelPlacement self) {
          return self.model;
     }

     static Double readWidthMeters(ModelPlacement self) {
          return self.widthMeters;
     }


     static Double readHeightMeters(ModelPlacement self) {
          return self.heightMeters;
     }


     static Double readBearing(ModelPlacement self) {
          return self.bearing;
     }

   
}
