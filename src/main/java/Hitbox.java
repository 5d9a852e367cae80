/**
 * Axis-aligned box whose x span is centred on posX and whose rows run from posY to
 * posY+boxHeight-1, both inclusive; width 20 at posX 100 spans 90-109, odd width 21 spans 89-109.
 * overlaps tests inclusive overlap on both axes and is false whenever either width is negative, as
 * the constructor's -1 is.
 */
public final class Hitbox {
    int posX;
    int posY;
    int boxWidth;
    int boxHeight;

    public Hitbox() {
        this.posX = 0;
        this.posY = 0;
        this.boxWidth = -1;
        this.boxHeight = 0;
    }

    public final int left() {
        return this.posX - this.boxWidth / 2 - (this.boxWidth & 0x1);
    }

    public final int right() {
        return this.posX + this.boxWidth / 2 - 1;
    }

    public final int bottom() {
        return this.posY + this.boxHeight - 1;
    }

    public final int midY() {
        return this.posY + this.boxHeight / 2;
    }

    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final void setBounds(final int posX, final int posY, final int boxWidth, final int boxHeight) {
        this.posX = posX;
        this.posY = posY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
    }

    public final boolean overlaps(final Hitbox hitbox) {
        return this.boxWidth >= 0 && hitbox.boxWidth >= 0 && hitbox.left() <= this.right() && hitbox.right() >= this.left() && hitbox.posY <= this.bottom() && hitbox.bottom() >= this.posY;
    }
}
