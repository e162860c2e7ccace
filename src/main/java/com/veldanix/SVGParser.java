/*
 * Parses an SVG stream with AndroidSVG and wraps the result in the app's SVG class; malformed
 * input throws SVGParseException.
 */
package com.veldanix;

import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

/**
 * Reads SVG documents; AndroidSVG parses them.
 */
public class SVGParser {

    public static SVG getSVGFromInputStream(InputStream inputStream) throws SVGParseException {
        return new SVG(com.caverock.androidsvg.SVG.getFromInputStream(inputStream));
    }
}
