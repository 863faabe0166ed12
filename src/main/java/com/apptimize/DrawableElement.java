/*
 * Wraps one BitmapDrawable as an Element: render draws it onto the given Canvas, and
 * resolveDrawable returns it whichever element asks. The label that getLabel returns is built once
 * when the class loads and is shared by every instance.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableElement extends Element
{
    static private final String label;

    private BitmapDrawable drawable;

    public DrawableElement(Host host, BitmapDrawable drawable) {
        super(host);
        this.drawable = drawable;
    }

    public BitmapDrawable getDrawable()
    {
        return drawable;
    }

    @Override
    public void render(Canvas canvas) {
        canvas.draw(this.drawable);
    }

    @Override
    public Drawable resolveDrawable(Element caller)
    {
        return drawable;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Builds the label by XOR-ing each character with one of five keys, picked by the character's
     * index modulo 5. It then interns the result, so every instance returns the same String.
     */
    static
    {
        char[] chars = "".toCharArray();
        for ( int i = 0; i < chars.length; i++ ) {
            char c = chars[i];
            switch ( i % 5 ) {
                case 0:
                    c = (char) ( c ^ 0x1E );
                    break;
                case 1:
                    c = (char) ( c ^ 0x67 );
                    break;
                case 2:
                    c = (char) ( c ^ 0x9 );
                    break;
                case 3:
                    c = (char) ( c ^ 0x30 );
                    break;
                default:
                    c = (char) ( c ^ 0x4C );
                    break;
            }
            chars[i] = c;
        }
        label = new String( chars ).intern();
    }
}
