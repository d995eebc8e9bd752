/*
 * Exposes two declare-styleable attribute arrays from the generated R class under one nested
 * class, with the meaning of each index written down.
 */
package com.IxneNo;

/**
 * Resource ids the custom views read by name.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * The declare-styleable attribute arrays of the custom views.
     */
    public static final class Styleable {

        private Styleable() {
        }

        /** SlidingPanel attributes: 0 is slideDuration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        /**
         * AspectRatioImageView attributes: 0 is scaleBy, 1 heightRatio, 2 referenceView,
         * 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
