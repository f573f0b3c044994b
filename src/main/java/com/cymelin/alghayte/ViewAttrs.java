package com.cymelin.alghayte;

/**
 * The attribute sets of this app's custom views.
 */
public final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class styleable {
        private styleable() {
        }

        /** aspectRatioFlags, heightRatio, parentId, widthRatio, in this order. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
