/*
 * Holds the display settings for an extrusion: visibility, color, height and a zoom range, each
 * under a JSON key equal to its field name. createDefault supplies a complete rule. The nested
 * builder takes a base rule, copies it, then applies partial rules on top by merging in only their
 * non-null fields. The static read and write helpers are how the builder reaches the private
 * fields.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * All fields are boxed so that null means "not set". ExtrusionDisplayRuleBuilder.merge relies on this to skip unset
 * values.
 */
final class ExtrusionDisplayRule {

	@SerializedName("visible")
	private Boolean visible;
	@SerializedName("color")
	private String color;
	@SerializedName("height")
	private Float height;
	@SerializedName("zoomFrom")
	private Float zoomFrom;
	@SerializedName("zoomTo")
	private Float zoomTo;

	/**
	 * Sets every field, so a builder seeded from this rule and then merged with partial rules
	 * never ends up with a null value.
	 */
	static ExtrusionDisplayRule createDefault() {
		ExtrusionDisplayRule defaultRule = new ExtrusionDisplayRule();
		writeVisible(defaultRule, true);
		writeColor(defaultRule, "#aeb9cb");
		writeHeight(defaultRule, 2.25F);
		writeZoomFrom(defaultRule, 16f);
		writeZoomTo(defaultRule, 99f);
		return defaultRule;
	}

	/**
	 * Each getter returns the boxed value as stored, which is null when the rule left that setting
	 * unset.
	 */
	String getColor() {
		return this.color;
	}

	Float getHeight() {
		return this.height;
	}

	Float getZoomFrom() {
		return this.zoomFrom;
	}

	Float getZoomTo() {
		return this.zoomTo;
	}

	Boolean getVisible() {
		return this.visible;
	}

	static Boolean readVisible(ExtrusionDisplayRule rule) { return rule.visible; }
	static String readColor(ExtrusionDisplayRule rule) { return rule.color; }
	static Float readHeight(ExtrusionDisplayRule rule) { return rule.height; }
	static Float readZoomFrom(ExtrusionDisplayRule rule) { return rule.zoomFrom; }
	static Float readZoomTo(ExtrusionDisplayRule rule) { return rule.zoomTo; }

	static void writeVisible(ExtrusionDisplayRule rule, Boolean value) { rule.visible = value; }
	static void writeColor(ExtrusionDisplayRule rule, String value) { rule.color = value; }
	static void writeHeight(ExtrusionDisplayRule rule, Float value) { rule.height = value; }
	static void writeZoomFrom(ExtrusionDisplayRule rule, Float value) { rule.zoomFrom = value; }
	static void writeZoomTo(ExtrusionDisplayRule rule, Float value) { rule.zoomTo = value; }

	static final class ExtrusionDisplayRuleBuilder {
		private Boolean visible;
		private String color;
		private Float height;
		private Float zoomFrom;
		private Float zoomTo;

		ExtrusionDisplayRuleBuilder() {}
		/**
		 * Copies all five fields, nulls included, so build returns a field-for-field copy until a
		 * setter or merge changes something.
		 */
		ExtrusionDisplayRuleBuilder(ExtrusionDisplayRule rule) {
			this.visible = readVisible(rule);
			this.color = readColor(rule);
			this.height = readHeight(rule);
			this.zoomFrom = readZoomFrom(rule);
			this.zoomTo = readZoomTo(rule);
		}

		/**
		 * The setters take primitives, so none of them can clear a field back to null.
		 */
		final ExtrusionDisplayRuleBuilder setVisible(boolean visible) {
			this.visible = visible;
			return this;
		}

		final ExtrusionDisplayRuleBuilder setColor(String color) {
			this.color = color;
			return this;
		}

		final ExtrusionDisplayRuleBuilder setHeight(float height) {
			this.height = height;
			return this;
		}

		final ExtrusionDisplayRuleBuilder setZoomFrom(float zoomFrom) {
			this.zoomFrom = zoomFrom;
			return this;
		}

		final ExtrusionDisplayRuleBuilder setZoomTo(float zoomTo) {
			this.zoomTo = zoomTo;
			return this;
		}

		/**
		 * Each merge overwrites only the fields the given rule sets, so the last merge wins for
		 * those. For example, seeding from createDefault and merging a rule with only height 5
		 * gives height 5 with the default color, visibility and zoom range 16 to 99.
		 */
		public final ExtrusionDisplayRuleBuilder merge(ExtrusionDisplayRule rule) {
			final Boolean visible = readVisible(rule);
			if (visible != null) {
				this.visible = visible;
			}
			final String color = readColor(rule);
			if (color != null) {
				this.color = color;
			}
			final Float height = readHeight(rule);
			if (height != null) {
				this.height = height;
			}
			final Float zoomFrom = readZoomFrom(rule);
			if (zoomFrom != null) {
				this.zoomFrom = zoomFrom;
			}
			final Float zoomTo = readZoomTo(rule);
			if (zoomTo != null) {
				this.zoomTo = zoomTo;
			}
			return this;
		}

		/**
		 * Creates a new rule on each call, so later changes to the builder do not reach rules
		 * already built.
		 */
		final ExtrusionDisplayRule build() {
			ExtrusionDisplayRule builtRule = new ExtrusionDisplayRule();

			writeVisible(builtRule, this.visible);
			writeColor(builtRule, this.color);
			writeHeight(builtRule, this.height);
			writeZoomFrom(builtRule, this.zoomFrom);
			writeZoomTo(builtRule, this.zoomTo);

			return builtRule;
		}
	}
}
