/*
 * An axis-aligned box stored as a horizontal center plus top, width and height, with inclusive
 * edges and a negative width meaning inactive.
 */
package unnamed;

public final class HitBox
{
    public int centerX = 0;
    public int top = 0;
    public int width = -1;
    public int height = 0;

    /**
     * For odd widths the extra pixel goes left: width 21 at center 100 spans 89 to 109, width 20
     * spans 90 to 109.
     */
    public final int left()
    {
        return centerX - width / 2 - (width & 1);
    }

    public final int right()
    {
        return centerX + width / 2 - 1;
    }

    public final int bottom()
    {
        return top + height - 1;
    }

    public final int centerY()
    {
        return top + height / 2;
    }

    public final void setPosition(int atX, int atY)
    {
        centerX = atX;
        top = atY;
    }

    public final void setBounds(int atX, int atY, int atWidth, int atHeight)
    {
        centerX = atX;
        top = atY;
        width = atWidth;
        height = atHeight;
    }

    /**
     * Since edges are inclusive, boxes sharing one pixel column or row overlap.
     */
    public final boolean overlaps(HitBox other)
    {
        //防止无效
        if (width < 0 || other.width < 0)
            return false;
        //第二个矩形的左边在第一个矩形的右边的右边 或 第二个矩形的右边在第一个矩形的左边的左边
        if (other.left() > right() || other.right() < left())
            return false;
        //第二个矩形上面在第一个矩形下面的下面 或 第二个矩形下面在第一个矩形上面的上面
        return other.top <= bottom() && other.bottom() >= top;
    }
};
