// Stand-in for the MaterialStyledDialogs library's Style: the header style a caller picks; the
// stand-in dialog shows every style the same way.
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    HEADER_WITH_TITLE
}
