package com.bradator.gurinewsongs;

/**
 * The attribute arrays of the app's custom views, as declared in res/values/attrs.xml.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {

        /** adjustFlags, heightRatio, targetViewId, widthRatio, in that order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
