/*
 * Lays out one text label. It measures name with the given Paint at fontsize, pads the box by
 * stroke/4, centres it on the requested point and then shifts it to fit a Width×Height area. The
 * requested point, the adjusted text origin and the final box are kept in fields that cannot
 * change.
 */
package com.drasavio.sstv;

import android.graphics.Paint;
import android.graphics.Rect;

public class vectorlist {
    private final String name;
    private final int fontsize, stroke, color, strokecolor;// text size, stroke in pixels, color of text, strokecolor
    private final int x, y;
    private final int x1, y1;
    private final int left, top,right,bottom;
    public final int Height, Width; // size of the drawing area

    /**
     * Sets the text size on the caller's Paint and leaves it set.
     */
    vectorlist(String name,int fontsize,int stroke,int color,int strokecolor,Paint p,int x,int y,int Width,int Height){
        this.name=name;
        this.color=color;
        this.strokecolor=strokecolor;
        this.fontsize=fontsize;
        this.stroke=stroke;
        this.Height=Height;
        this.Width=Width;
        // get the bounds
        p.setTextSize(fontsize);
        final Rect bounds = new Rect();
        // The bounds are relative to the text origin on the baseline, so top is usually negative.
        p.getTextBounds(name, 0, name.length(), bounds);
        // fix the bounds
        bounds.inset(-stroke/4, -stroke/4);
        // compensate the x and y for centered text
		
        final int xf=x-(bounds.width()/2);
        final int yf=y+(bounds.height()/2);
        
        this.x1=x;
        this.y1=y;
        
        // fit the bounds in the drawing area
        int x1=xf;
        int y1=yf;
        if ((bounds.left+x1)<0) x1=-bounds.left;
        if ((bounds.top+y1)<0) y1=-bounds.top;
        // Right and bottom are checked after left and top, so text larger than the area keeps its
        // right/bottom edge inside and may spill past the left/top. Example: Width 320,
        // bounds.right 50, x1 290 becomes 270.
        if ((bounds.right+x1)>Width) x1=Width-(bounds.right);
        if ((bounds.bottom+y1)>Height) y1=Height-(bounds.bottom);

        // Box edges in drawing-area coordinates after the shift.
        left=bounds.left+x1;
        top=bounds.top+y1;
        right=bounds.right+x1;
        bottom=bounds.bottom+y1;
        this.x=x1;
        this.y=y1;

    }
   
    public String getname(){
        return name;
    }
    public int getX(){
        return x;
    }
    public int getY(){
        return y;
    }
    public int getX1(){
        return x1;
    }
    public int getY1(){
        return y1;
    }
    public int getLeft(){
        return left;
    }
    public int getTop(){
        return top;
    }
    public int getRight(){
        return right;
    }
    public int getBottom(){
        return bottom;
    }
    public int getFontSize(){
        return fontsize;
    }
    public int getColor(){
        return color;
    }
    public int getStrokeColor(){
        return strokecolor;
    }
    public int getStroke(){
        return stroke;
    }

}
