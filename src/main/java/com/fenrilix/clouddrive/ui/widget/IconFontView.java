package com.fenrilix.clouddrive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A toolbar action drawn as a glyph: the layout's text is the icon. No icon font is bundled, so
 * the glyph is drawn in the default typeface; the theme's text colour dims it when disabled.
 */
public class IconFontView extends TextView {

    public IconFontView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, so the glyph text and the theme's text colour come
     * from the layout's attributes.
     */
    public IconFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconFontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
