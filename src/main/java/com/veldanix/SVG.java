/*
 * Wraps an AndroidSVG document so that callers can render it, on each call, into a new
 * PictureDrawable.
 */
package com.veldanix;

import android.graphics.drawable.PictureDrawable;

/**
 * A parsed SVG document; AndroidSVG draws it.
 */
public class SVG {

    private final com.caverock.androidsvg.SVG svg;

    SVG(com.caverock.androidsvg.SVG svg) {
        this.svg = svg;
    }

    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(svg.renderToPicture());
    }
}
