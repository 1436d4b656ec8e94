/*
 * Describes a model's rendering transform: visibility, a zoom range, a model reference, rotation
 * about three axes and a scale. Fields are boxed and carry Gson JSON names, so absent keys stay
 * null. The nested ModelTransformBuilder copies a transform, overlays others with merge (taking
 * only non-null fields), and build produces a fresh instance. The builder has no setters, so
 * copying and merging are the only ways to change its values.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class ModelTransform {

     @SerializedName("visible")
     private Boolean visible;

     @SerializedName("zoomFrom")
     private Float zoomFrom;

     @SerializedName("zoomTo")
     private Float zoomTo;

     @SerializedName("model")
     private String model;

     @SerializedName("rotationX")
     private Float rotationX;

     @SerializedName("rotationY")
     private Float rotationY;

     @SerializedName("rotationZ")
     private Float rotationZ;

     @SerializedName("scale")
     private Float scale;

     /**
      * Leaves every field null; createDefault or the builder fill them in.
      */
     ModelTransform(){
     }

     static final class ModelTransformBuilder {

          private Boolean visible;
          private Float zoomFrom;
          private Float zoomTo;
          private String model;
          private Float rotationX;
          private Float rotationY;
          private Float rotationZ;
          private Float scale;

          /**
           * A builder made this way holds only nulls until merge is called.
           */
          ModelTransformBuilder(){

          }

          /**
           * Copies every field of the given transform, nulls included. The transform must not be
           * null.
           */
          ModelTransformBuilder(ModelTransform modelTransform){
               this.visible = readVisible(modelTransform);
               this.zoomFrom = readZoomFrom(modelTransform);
               this.zoomTo = readZoomTo(modelTransform);
               this.model = readModel(modelTransform);
               this.rotationX = readRotationX(modelTransform);
               this.rotationY = readRotationY(modelTransform);
               this.rotationZ = readRotationZ(modelTransform);
               this.scale = readScale(modelTransform);
          }

          /**
           * Example: a builder copied from createDefault (scale 1, rotations 0), merged with a
           * transform that sets only rotationZ 90, yields rotationZ 90, scale 1 and the other
           * defaults. A later merge overrides earlier ones field by field.
           */
          public final ModelTransformBuilder merge(ModelTransform modelTransform){
               Boolean visible = readVisible(modelTransform);
               if(visible != null) this.visible = visible;

               Float zoomFrom = readZoomFrom(modelTransform);
               if(zoomFrom != null) this.zoomFrom = zoomFrom;

               Float zoomTo = readZoomTo(modelTransform);
               if(zoomTo != null) this.zoomTo = zoomTo;

               String model = readModel(modelTransform);
               if(model != null) this.model = model;

               Float rotationX = readRotationX(modelTransform);
               if(rotationX != null) this.rotationX = rotationX;

               Float rotationY = readRotationY(modelTransform);
               if(rotationY != null) this.rotationY = rotationY;

               Float rotationZ = readRotationZ(modelTransform);
               if(rotationZ != null) this.rotationZ = rotationZ;

               Float scale = readScale(modelTransform);
               if(scale != null) this.scale = scale;

               return this;
          }

          /**
           * Each call returns a new instance, leaving the builder usable for further merges and
           * builds.
           */
          public final ModelTransform build(){
               ModelTransform modelTransform = new ModelTransform();

               writeVisible(modelTransform,visible);
               writeZoomFrom(modelTransform,zoomFrom);
               writeZoomTo(modelTransform,zoomTo);
               writeModel(modelTransform,model);
               writeRotationX(modelTransform,rotationX);
               writeRotationY(modelTransform,rotationY);
               writeRotationZ(modelTransform,rotationZ);
               writeScale(modelTransform,scale);

               return modelTransform;
          }
     }

     /*
     * Returns a default transform with no rotation and the default scale of 1.0
     */
     static ModelTransform createDefault() {

          ModelTransform defaultModelTransform = new ModelTransform();

          // Zoom runs from 16 to 99, the model is null, and the scale comes from
          // Defaults.ScaleDefaults, which is 1.
          writeVisible(defaultModelTransform, true);
          writeZoomFrom( defaultModelTransform, 16f);
          writeZoomTo( defaultModelTransform, 99f);
          writeModel(defaultModelTransform,null);
          writeRotationX(defaultModelTransform,0f);
          writeRotationY(defaultModelTransform,0f);
          writeRotationZ(defaultModelTransform,0f);
          writeScale(defaultModelTransform, Defaults.ScaleDefaults.defaultScale);

          return defaultModelTransform;
     }

     /**
      * These static read helpers, and the write helpers below, are how the builder and other
      * package code reach the private fields. They pass values through unchecked.
      */
     static Boolean readVisible(ModelTransform self) {
          return self.visible;
     }

     static Float readZoomFrom(ModelTransform self) {
          return self.zoomFrom;
     }

     static Float readZoomTo(ModelTransform self) {
          return self.zoomTo;
     }

     static String readModel(ModelTransform self) {
          return self.model;
     }

     static Float readRotationX(ModelTransform self) {
          return self.rotationX;
     }

     static Float readRotationY(ModelTransform self) {
          return self.rotationY;
     }

     static Float readRotationZ(ModelTransform self) {
          return self.rotationZ;
     }

     static Float readScale(ModelTransform self) {
          return self.scale;
     }

     static void writeVisible(ModelTransform self, Boolean visible) {
          self.visible = visible;
     }

     static void writeZoomFrom(ModelTransform self, Float zoomFrom) {
          self.zoomFrom = zoomFrom;
     }

     static void writeZoomTo(ModelTransform self, Float zoomTo) {
          self.zoomTo = zoomTo;
     }

     static void writeModel(ModelTransform self, String model) {
          self.model = model;
     }

     static void writeRotationX(ModelTransform self, Float rotationX) {
          self.rotationX = rotationX;
     }

     static void writeRotationY(ModelTransform self, Float rotationY) {
          self.rotationY = rotationY;
     }

     static void writeRotationZ(ModelTransform self, Float rotationZ) {
          self.rotationZ = rotationZ;
     }

     static void writeScale(ModelTransform self, Float scale) {
          self.scale = scale;
     }
}
