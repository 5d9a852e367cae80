/*
 * Manages up to 1024 scene objects in one pool, with static per-type tables for size, frames and
 * flags. loadAssets fills the tables and the pool. spawn appends an object, fills a vertical
 * column of pieces for type 32 and writes some types' bits into GameScreen.tileMap. render takes a
 * mask so each type is drawn only in its own pass, and it expires objects by setting type -1,
 * after which removeDead compacts the pool. activate applies an object's effect to the hero or the
 * score.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class WorldObject
{
    /**
     * The tables share one type index; offsetsY shifts both the hitbox and the sprite's reference
     * pixel vertically.
     */
    private static Sprite[] sprites = new Sprite[19];
    private static Image[] images = new Image[19];
    private static int[] widths = new int[19];
    private static int[] heights = new int[19];
    private static int[] offsetsY = new int[19];
    private static int[] frameCounts = new int[19];
    /**
     * Bits 0-7 are a lifetime in ms (0 means none), bits 16-18 choose which render mask draws the
     * type, bit 20 ties age to levelTime, and the bits in 0x7100 are copied into the tile map on
     * spawn.
     */
    private static int[] flags = new int[19];
    public static int count = 0;
    public static WorldObject[] pool = new WorldObject[1024];
    
    /**
     * type -1 marks a slot that render skips and removeDead reclaims.
     */
    public int type = -1;
    private int x;
    private int y;
    /**
     * age in ms drives animation and lifetime, unless flag bit 20 replaces it with levelTime.
     */
    private int age = 0;
    /**
     * state 0 is idle, 1 is a fired springer, and 32 and 33 are the fly-off after a pickup.
     */
    private char state = 0;
    public Hitbox bounds = new Hitbox();
    
    public WorldObject()
    {
    }
    
    /**
     * The return value is always true. A failed image load only ends the try early, leaving the
     * later rows unset and, on a first call, every sprite unset.
     */
    public static boolean loadAssets()
    {
        try
        {
            widths[0] = 12;
            heights[0] = 13;
            offsetsY[0] = 0;
            frameCounts[0] = 1;
            flags[0] = 0x10000;
            images[0] = Image.createImage("/items/gem.png");
            
            widths[1] = 9;
            heights[1] = 8;
            offsetsY[1] = 0;
            frameCounts[1] = 8;
            flags[1] = 0x10000;
            images[1] = Image.createImage("/items/heart_anim.png");
            
            widths[2] = 32;
            heights[2] = 32;
            offsetsY[2] = -4;
            frameCounts[2] = 1;
            // 0x20100 is draw bit 17 plus 0x100, which spawn ORs into the crate's tile.
            flags[2] = 0x20100;
            images[2] = Image.createImage("/items/crate.png");
            
            widths[3] = 28;
            heights[3] = 58;
            offsetsY[3] = -1;
            frameCounts[3] = 1;
            flags[3] = 0x20000;
            images[3] = Image.createImage("/items/poletree.png");
            
            widths[4] = 33;
            heights[4] = 73;
            offsetsY[4] = -6;
            frameCounts[4] = 1;
            flags[4] = 0x10000;
            images[4] = Image.createImage("/items/lamppost.png");
            
            widths[5] = 20;
            heights[5] = 23;
            offsetsY[5] = -4;
            frameCounts[5] = 5;
            // 0x20090 gives the springer a 0x90 = 144 ms lifetime plus draw bit 17.
            flags[5] = 0x20090;
            images[5] = Image.createImage("/items/springer.png");
            
            widths[6] = 32;
            heights[6] = 32;
            offsetsY[6] = -1;
            frameCounts[6] = 16;
            // 0x140000 is draw bit 18 plus bit 20, so both waterfall types take their age from
            // levelTime and animate in step.
            flags[6] = 0x140000;
            images[6] = Image.createImage("/items/waterfall1.png");
            
            widths[7] = 32;
            heights[7] = 32;
            offsetsY[7] = -1;
            frameCounts[7] = 16;
            flags[7] = 0x140000;
            images[7] = Image.createImage("/items/waterfall2.png");
            
            widths[8] = 50;
            heights[8] = 60;
            offsetsY[8] = -4;
            frameCounts[8] = 1;
            flags[8] = 0x20000;
            images[8] = Image.createImage("/items/tree1.png");
            
            widths[9] = 39;
            heights[9] = 60;
            offsetsY[9] = -4;
            frameCounts[9] = 1;
            flags[9] = 0x20000;
            images[9] = Image.createImage("/items/tree2.png");
            
            widths[10] = 30;
            heights[10] = 25;
            offsetsY[10] = 0;
            frameCounts[10] = 6;
            // 0xE0 in the low byte gives dust a 224 ms lifetime.
            flags[10] = 0x100E0;
            images[10] = Image.createImage("/items/dust.png");
            
            widths[11] = 30;
            heights[11] = 45;
            offsetsY[11] = -1;
            frameCounts[11] = 14;
            // 0xB0 in the low byte gives the explosion a 176 ms lifetime.
            flags[11] = 0x100B0;
            images[11] = Image.createImage("/items/explosion.png");
            
            widths[12] = 30;
            heights[12] = 8;
            offsetsY[12] = 3;
            frameCounts[12] = 1;
            flags[12] = 0x20000;
            images[12] = Image.createImage("/items/hanginggrass.png");
            
            widths[13] = 32;
            heights[13] = 16;
            offsetsY[13] = -7;
            frameCounts[13] = 1;
            flags[13] = 0x20000;
            images[13] = Image.createImage("/items/spikes.png");
            
            widths[14] = 32;
            heights[14] = 17;
            offsetsY[14] = 21;
            frameCounts[14] = 1;
            flags[14] = 0x20000;
            images[14] = Image.createImage("/items/spikes_ceiling.png");
            
            widths[15] = 32;
            heights[15] = 32;
            offsetsY[15] = -5;
            frameCounts[15] = 1;
            flags[15] = 0x10000;
            images[15] = Image.createImage("/items/pole2.png");
            
            widths[16] = 32;
            heights[16] = 32;
            offsetsY[16] = -5;
            frameCounts[16] = 1;
            flags[16] = 0x10000;
            images[16] = Image.createImage("/items/pole1.png");
            
            widths[17] = 32;
            heights[17] = 32;
            offsetsY[17] = -1;
            frameCounts[17] = 1;
            flags[17] = 0x40000;
            images[17] = Image.createImage("/items/pole2_BG.png");
            
            widths[18] = 32;
            heights[18] = 32;
            offsetsY[18] = -1;
            frameCounts[18] = 1;
            flags[18] = 0x40000;
            images[18] = Image.createImage("/items/pole1_BG.png");
            for (int i = 0; i < 19; i++)
            {
                sprites[i] = new Sprite(images[i], widths[i], heights[i]);
            }
        }
        catch (Exception ex)
        {
        }
        // Every call replaces all 1024 pool objects and discards any already spawned.
        for (int i = 0; i < 1024; i++)
        {
            pool[i] = new WorldObject();
        }
        return true;
    }
    
    /**
     * Appends one object at x, y. Returns false only when the pool is full or a column fill finds
     * no anchor.
     */
    public static boolean spawn(int type, int x, int y)
    {
        if (count >= 1024)
        {
            return false;
        }
        // Type 32 is a column fill. It picks the type 6, 15 or 17 object at the same x with the
        // smallest y greater than this y, then spawns the first piece at y and fillers every 32
        // px. Example: y 64 under a type 6 at 160 spawns type 7 at 64, 96, 128 and 160.
        if (type == 32)
        {
            int anchorY = -1;
            int fillerType = -1, firstType = -1;
            for (int index = 0; index < count; index++)
            {
                if (pool[index].x == x && pool[index].y > y && (pool[index].y < anchorY || anchorY < 0))
                {
                    switch (pool[index].type)
                    {
                        case 6:
                            anchorY = pool[index].y;
                            fillerType = 7;
                            firstType = 7;
                            break;
                        case 15:
                            anchorY = pool[index].y;
                            fillerType = 15;
                            firstType = 16;
                            break;
                        case 17:
                            anchorY = pool[index].y;
                            fillerType = 17;
                            firstType = 18;
                            break;
                    }
                }
            }
            if (anchorY < 0)
            {
                return false;
            }
            if (firstType >= 0)
            {
                spawn(firstType, x, y);
            }
            while (y < anchorY)
            {
                y += 32;
                spawn(fillerType, x, y);
            }
            return true;
        }
        // tileRow is one row past y / 32, and tile keeps its low 8 bits, the id the spike offsets
        // use.
        int tileCol = x / 32;
        int tileRow = y / 32 + 1;
        int tile = GameScreen.tileMap[tileCol][tileRow] & 0xff;
        switch (type)
        {
            // Spikes become type 14 when the tile in row y/32 - 1 has neither bit of 0x4100; y is
            // then shifted by the tile id in row y/32 + 1: 37 gives +27, 70-83 (tile / 14 == 5)
            // gives +10, and 85-92 gives +20.
            case 13:
                if ((GameScreen.tileMap[x / 32][y / 32 - 1] & 0x4100) == 0)
                {
                    type = 14;
                    if (tile == 37)
                    {
                        y += 27;
                        break;
                    }
                    if (tile / 14 == 5)
                    {
                        y += 10;
                        break;
                    }
                    if (tile >= 85 && tile <= 92)
                    {
                        y += 20;
                    }
                }
                break;
        }
        // The new object takes slot count. Its hitbox starts at y + offsetsY, so a lamppost at y
        // 100 gets a 33 by 73 box from y 94.
        pool[count].type = type;
        pool[count].age = 0;
        pool[count].state = 0;
        pool[count].x = x;
        pool[count].y = y;
        pool[count].bounds.setBounds(x, y + offsetsY[type], widths[type], heights[type]);
        // Of the loaded types only the crate has bits in 0x7100, so only crates mark their tile.
        if ((flags[type] & 0x7100) != 0)
        {
            GameScreen.tileMap[x / 32][y / 32] |= flags[type] & 0x7100;
        }
        count++;
        return true;
    }
    
    /**
     * Draws the object only if its flags share a bit with mask. Once age passes a nonzero lifetime
     * the object expires first, except the springer, which falls back to state 0. Only objects
     * within a margin around the screen are drawn and aged.
     */
    public final void render(int mask, Graphics graphics, long timeStep)
    {
        if (type < 0 || (flags[type] & mask) == 0)
        {
            return;
        }
        
        int drawX = 0;
        int drawY = 0;
        if ((flags[type] & 0x100000) != 0)
        {
            age = GameScreen.levelTime;
        }
        
        int lifetime = flags[type] & 0xff;
        if (lifetime > 0 && lifetime < age)
        {
            if (type != 5)
            {
                type = -1;
                return;
            }
            state = 0;
        }
        
        // Converts world x, y to screen coordinates. The -24 and -15 here and the +24 and +16
        // below leave drawX unchanged and move drawY down by one px.
        if (state < 4)
        {
            drawX = GameScreen.screenWidth / 2 + (this.x - GameScreen.cameraX) - 24;
            drawY = GameScreen.screenHeight / 2 - (y - GameScreen.cameraY) - 15;
        }
        else if (state == 32)
        {
            // On the first fly-off frame x and y are rewritten as screen coordinates, so from
            // state 33 on they no longer follow the camera.
            state++;
            drawX = this.x = GameScreen.screenWidth / 2 + (this.x - GameScreen.cameraX) - 24;
            drawY = y = GameScreen.screenHeight / 2 - (y - GameScreen.cameraY) - 15;
        }
        else if (state == 33)
        {
            // The object moves 160 px/s right and 200 px/s up the screen; timeStep 50 gives +8 and
            // -10. It expires once it passes the right edge or the top.
            this.x += (int)(160L * timeStep / 1000L);
            drawX = this.x;
            y -= (int)(200L * timeStep / 1000L);
            drawY = y;
            
            if (drawX > GameScreen.screenWidth || drawY < 0)
            {
                type = -1;
                return;
            }
        }
        
        // The margin is drawX from -64 to screenWidth + 32 and drawY from -96 to screenHeight +
        // 96.
        if (drawX >= -64 && drawX <= GameScreen.screenWidth + 32)
        {
            if (drawY < -96 || drawY > GameScreen.screenHeight + 96)
            {
                return;
            }
            if (frameCounts[type] > 1)
            {
                if (type == 5 && state == 0)
                {
                    sprites[type].setFrame(0);
                }
                else
                {
                    // Frames advance every 80 ms of age: a 5-frame springer at age 480 shows 480 /
                    // 80 % 5 = 1.
                    sprites[type].setFrame(age / 80 % frameCounts[type]);
                }
            }
            sprites[type].defineReferencePixel(widths[type] / 2, heights[type] + offsetsY[type]);
            sprites[type].setRefPixelPosition(drawX + 24, drawY + 16);
            sprites[type].paint(graphics);
            // age grows only after a draw, so lifetimes pause while an object is off screen.
            age = (int)(age + timeStep);
        }
    }
    
    public static void removeDead()
    {
        // Walks from the end, so each dead slot takes the last entry, which has a higher index and
        // was already found live. A dead last slot copies itself and stays dead. Example: count 4
        // with slot 1 dead moves slot 3 into slot 1 and leaves count 3.
        for (int idx = count - 1; idx >= 0; idx--)
        {
            WorldObject slot = pool[idx];
            if (slot.type < 0)
            {
                count--;
                slot.type = pool[count].type;
                slot.x = pool[count].x;
                slot.y = pool[count].y;
                slot.age = pool[count].age;
                slot.state = pool[count].state;
                slot.bounds.setBounds(pool[count].bounds.posX, pool[count].bounds.posY, pool[count].bounds.boxWidth, pool[count].bounds.boxHeight);
                pool[count].type = -1;
            }
        }
    }
    
    /**
     * Applies the effect of the object's type to GameScreen.hero or the score; types without a
     * case do nothing.
     */
    public final void activate()
    {
        if (type < 0)
        {
            return;
        }
        switch (type)
        {
            case 0:
                // A gem adds 10 once; state 32 starts its fly-off and blocks a second pickup.
                if (state == 0)
                {
                    GameScreen.score += 10;
                    state = 32;
                    return;
                }
                break;
            case 1:
                if (state == 0)
                {
                    // A heart raises lives while they are below 3; at 3 or more it adds 25 to the
                    // score instead.
                    if (GameScreen.hero.lives >= 3)
                    {
                        GameScreen.score += 25;
                    }
                    else
                    {
                        GameScreen.hero.lives++;
                    }
                    state = 32;
                    return;
                }
                break;
            case 5:
                // Fires only from idle, when none of the hero's 0x830 bits is set and floorY is at
                // least y + 48. Setting state 1 and age 0 starts the lifetime countdown.
                if (state == 0 && (GameScreen.hero.stateFlags & 0x830) == 0 && GameScreen.hero.floorY >= y + 48)
                {
                    GameScreen.hero.stateFlags &= ~0x100;
                    GameScreen.hero.stateFlags |= 0x220;
                    GameScreen.hero.jumpTimer = GameScreen.toFixed(100);
                    state = 1;
                    age = 0;
                }
                break;
            case 13:
                // Floor spikes act when hero posY is at least y - 2. With no 0x30 bit the hero
                // loses a life and jumpTimer becomes toFixed(1); with one of them, only bit 0x2
                // costs a life.
                if (GameScreen.hero.posY >= y - 2)
                {
                    if ((GameScreen.hero.stateFlags & 0x30) == 0)
                    {
                        GameScreen.hero.loseLife();
                        GameScreen.hero.jumpTimer = GameScreen.toFixed(1);
                        return;
                    }
                    if ((GameScreen.hero.stateFlags & 0x2) != 0)
                    {
                        GameScreen.hero.loseLife();
                        return;
                    }
                }
                break;
            case 14:
                // Ceiling spikes cost a life while jumpTimer is positive, then set it to 0.
                if (GameScreen.hero.jumpTimer > 0)
                {
                    GameScreen.hero.loseLife();
                    GameScreen.hero.jumpTimer = 0;
                }
                break;
        }
    }
}
