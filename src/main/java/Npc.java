/*
 * Keeps up to 32 characters in a fixed pool of reused objects, with sprite tables shared by all of
 * them. loadAssets must run first, because it creates the pool objects that spawn, resetPool and
 * updateBehavior index. spawn takes slot count, so active npcs sit in pool[0] to pool[count - 1],
 * and a dead npc is removed by copying the last active one into its slot. Each step updateBehavior
 * runs a per-type state machine on the offsets dx, dy and walks the npc along tile columns.
 * takeHit starts a death, and render draws the frame chosen by type and mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Npc
{
    /**
     * The five tables are indexed by type * 3 + (mode & 3), so each type owns three rows, one per
     * animation. A row whose frameCounts entry is 0 has no sprite and is never drawn.
     */
    private static Image[] images = new Image[18];
    private static Sprite[] sprites = new Sprite[18];
    private static int[] widths = new int[18];
    private static int[] heights = new int[18];
    private static int[] frameCounts = new int[18];
    private static boolean assetsLoaded = false;
    /**
     * Slots from count upward keep their objects, marked unused by type -1.
     */
    public static Npc[] pool = new Npc[32];
    public static int count = 0;
    
    /**
     * type -1 marks an unused slot; takeHit, render and updateBehavior return at once for it.
     */
    private int type = -1;
    /**
     * The low two bits of mode pick the animation row and bit 0x800000 marks a dying npc. Example:
     * type 1 in mode 201 draws row 3 + (201 & 3) = 4.
     */
    private int mode = 0;
    /**
     * facing is 4 for left and 8 for right. Movement and the wall checks act only on these two
     * values.
     */
    private char facing;
    private int hitsLeft = -1;
    /**
     * stateTime counts ms since the last setMode, so each state times itself from its entry.
     */
    private int stateTime = 0;
    public int posX = -1;
    public int posY = -1;
    public Hitbox bodyBox = new Hitbox();
    public Hitbox attackBox = new Hitbox();
    /**
     * animTime advances only in render, by the time step passed there.
     */
    private int animTime = 0;
    
    public Npc()
    {
    }
    
    public static boolean loadAssets()
    {
        // Once every image has loaded, a later call returns false and leaves the pool and sprites
        // as they are. A failed load returns false too, and the next call tries again.
        if (assetsLoaded)
        {
            return false;
        }
        try
        {
            heights[0] = 96;
            widths[0] = 48;
            frameCounts[0] = 7;
            images[0] = Image.createImage("/npcs/guard_walk.png");
            
            // All-zero rows get no image; the sprite loop below skips them.
            widths[1] = 0;
            heights[1] = 0;
            frameCounts[1] = 0;
            
            widths[2] = 0;
            heights[2] = 0;
            frameCounts[2] = 0;
            
            widths[3] = 28;
            heights[3] = 50;
            frameCounts[3] = 8;
            images[3] = Image.createImage("/npcs/minion_walk.png");
            
            // Row 4 reuses the minion strip with one frame, so it shows the first frame of row 3's
            // animation.
            widths[4] = 28;
            heights[4] = 50;
            frameCounts[4] = 1;
            images[4] = Image.createImage("/npcs/minion_walk.png");
            
            widths[5] = 0;
            heights[5] = 0;
            frameCounts[5] = 0;
            
            widths[6] = 64;
            heights[6] = 47;
            frameCounts[6] = 4;
            images[6] = Image.createImage("/npcs/seralph_run.png");
            
            widths[7] = 99;
            heights[7] = 46;
            frameCounts[7] = 6;
            images[7] = Image.createImage("/npcs/seralph_attack.png");
            
            widths[8] = 66;
            heights[8] = 46;
            frameCounts[8] = 1;
            images[8] = Image.createImage("/npcs/seralph_hit.png");
            
            widths[9] = 64;
            heights[9] = 64;
            frameCounts[9] = 6;
            images[9] = Image.createImage("/npcs/mustik_run.png");
            
            widths[10] = 64;
            heights[10] = 64;
            frameCounts[10] = 4;
            images[10] = Image.createImage("/npcs/mustik_idle.png");
            
            widths[11] = 64;
            heights[11] = 64;
            frameCounts[11] = 1;
            images[11] = Image.createImage("/npcs/mustik_stand.png");
            
            widths[12] = 53;
            heights[12] = 130;
            frameCounts[12] = 1;
            images[12] = Image.createImage("/npcs/professor.png");
            
            widths[13] = 0;
            heights[13] = 0;
            frameCounts[13] = 0;
            
            widths[14] = 0;
            heights[14] = 0;
            frameCounts[14] = 0;
            
            widths[15] = 40;
            heights[15] = 63;
            frameCounts[15] = 1;
            images[15] = Image.createImage("/npcs/sage.png");
            
            widths[16] = 0;
            heights[16] = 0;
            frameCounts[16] = 0;
            
            widths[17] = 0;
            heights[17] = 0;
            frameCounts[17] = 0;
            // A Sprite is built only for rows with frames, since the empty rows have no Image.
            for (int i = 0; i < 18; i++)
            {
                if (frameCounts[i] > 0)
                {
                    sprites[i] = new Sprite(images[i], widths[i], heights[i]);
                }
            }
            // Set only after every image and sprite above exists; an exception on any line jumps
            // to the catch with assetsLoaded still false.
            assetsLoaded = true;
        }
        catch (Exception ex)
        {
        }
        // Every call that gets this far builds new pool objects, even after a failed load, and
        // replaces any npc already spawned.
        for (int i = 0; i < 32; i++)
        {
            pool[i] = new Npc();
        }
        return assetsLoaded;
    }
    
    /**
     * Returns false and changes nothing for a negative type or when all 32 slots are in use.
     * Otherwise it resets the next slot and applies the facing, body box and hit count of its
     * type; types without a case keep the defaults.
     */
    public static boolean spawn(int type, int posX, int posY)
    {
        if (type < 0 || count >= 32)
        {
            return false;
        }
        Npc npc = pool[count++];
        npc.type = type;
        npc.mode = 0;
        npc.stateTime = 0;
        // takeHit counts hitsLeft down and kills the npc at 0, so types 0 and 2 need 2 and 3
        // calls and other types need 1.
        npc.hitsLeft = 1;
        npc.posX = posX;
        npc.posY = posY;
        npc.animTime = 0;
        // A width of -1 leaves a box unset. Only types 0, 1 and 2 get a body box here, and the
        // attack box gets bounds only in type 2's attack window.
        npc.bodyBox.boxWidth = -1;
        npc.attackBox.boxWidth = -1;
        switch (npc.type)
        {
            case 0:
                npc.facing = 8;
                npc.bodyBox.setBounds(npc.posX, npc.posY, 40, 80);
                npc.hitsLeft = 2;
                break;
            case 1:
                npc.facing = 8;
                npc.bodyBox.setBounds(npc.posX, npc.posY, 28, 45);
                break;
            case 2:
                npc.facing = 4;
                npc.hitsLeft = 3;
                npc.bodyBox.setBounds(npc.posX, npc.posY, 35, 47);
                break;
            case 3:
                npc.facing = 4;
                // Type 3 starts in mode 1, its slowest moving mode, rather than in mode 0.
                npc.setMode(1);
                break;
            case 4:
                npc.facing = 8;
                break;
            case 5:
                npc.facing = 4;
                break;
        }
        return true;
    }
    
    /**
     * Empties the pool in place by zeroing count and marking each slot unused. It needs the
     * objects created by loadAssets.
     */
    public static void resetPool()
    {
        count = 0;
        for(int i = 0; i < 32; i++)
        {
            pool[i].type = -1;
        }
    }
    
    /**
     * Each call counts hitsLeft down. At 0 the npc enters the dying mode and drops an explosion
     * plus a heart or a gem.
     */
    public final void takeHit()
    {
        if (type < 0)
        {
            return;
        }
        hitsLeft--;
        // A hit switches to mode 2 only for a type whose third row has frames, and in these tables
        // that is type 2 alone. Other types keep their mode.
        if (frameCounts[type * 3 + 2] > 0)
        {
            mode = 2;
            animTime = 0;
        }
        if (hitsLeft <= 0)
        {
            // The OR keeps the low bits, so a dying npc goes on drawing its current row while
            // updateBehavior counts 1200 ms before removal.
            mode |= 0x800000;
            WorldObject.spawn(11, posX, posY);
            if (GameScreen.randomInt(2) == 1)
            {
                WorldObject.spawn(1, posX, posY);   //Suelta un corazón al azar
            }
            else
            {
                WorldObject.spawn(0, posX, posY);   //Suelta una gema
            }
            // Unsets the body box, and restarts stateTime so the 1200 ms removal delay counts from
            // the death.
            bodyBox.boxWidth = -1;
            stateTime = 0;
        }
    }
    
    /**
     * Every state change goes through here, so stateTime restarts at 0.
     */
    private void setMode(int mode)
    {
        this.mode = mode;
        stateTime = 0;
    }
    
    /**
     * Faces 4 (left) when the hero is left of posX, otherwise 8.
     */
    private void faceTarget()
    {
        facing = 0;
        if (GameScreen.hero.posX < posX)
        {
            facing = 4;
            return;
        }
        facing = 8;
    }
    
    /**
     * Draws the npc relative to the camera, centred on screen, with y flipped because a larger
     * posY is higher on screen. Example: screenWidth 240, posX 500 and cameraX 450 give drawX 120
     * + 50 = 170.
     */
    public final void render(Graphics graphics, long timeStep)
    {
        if (type < 0)
        {
            return;
        }
        int index = type * 3 + (mode & 3);
        if (frameCounts[index] == 0)
        {
            return;
        }
        int relX = posX - GameScreen.cameraX;
        int relY = posY - GameScreen.cameraY;
        int drawX = GameScreen.screenWidth / 2 + relX;
        int drawY = GameScreen.screenHeight / 2 - relY;
        if (frameCounts[index] > 1)
        {
            // Each frame lasts 120 ms of animTime. With 7 frames and animTime 1000, frame 1000 /
            // 120 % 7 = 8 % 7 = 1 is shown.
            sprites[index].setFrame(animTime / 120 % frameCounts[index]);
        }
        if (facing == 8)
        {
            // The art faces left and is mirrored when facing 8.
            sprites[index].setTransform(Sprite.TRANS_MIRROR);
            
        }
        else
        {
            sprites[index].setTransform(Sprite.TRANS_NONE);
        }
        // The reference pixel is the bottom centre of the frame, so posX, posY mark the bottom
        // centre of the image, drawn 4 px lower on screen.
        sprites[index].defineReferencePixel(widths[index] / 2, heights[index]);
        sprites[index].setRefPixelPosition(drawX, drawY + 4);
        sprites[index].paint(graphics);
        animTime = (int)(animTime + timeStep);
    }
    
    /**
     * Runs one step of the state machine, then the horizontal walk. dx is negated when facing 4,
     * so the range tests below treat both facings alike. A dying npc only waits 1200 ms and is
     * then removed.
     */
    public final void updateBehavior(long timeStep, int dx, int dy)
    {
        if (type < 0)
        {
            return;
        }
        // Tiles are 32 px, so posX 100 lies in column 3.
        int tileX = posX / 32;
        int tileY = posY / 32;
        int speed = 0;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        if (facing == 4)
        {
            dx = -dx;
        }
        stateTime = (int)(stateTime + timeStep);
        // The attack box is cleared each step and set again only in type 2's attack mode, so it
        // exists only during that window.
        attackBox.boxWidth = -1;
        if ((mode & 0x800000) != 0)
        {
            if (stateTime > 1200)
            {
                // Removal by swap: count drops, the last active npc's fields are copied here, and
                // its old slot is marked unused. Example: with count 5 and this npc in slot 2,
                // slot 4 moves into slot 2 and count becomes 4. If this npc is the last one, it
                // copies itself and is then cleared.
                if (type >= 0)
                {
                    count--;
                    type = pool[count].type;
                    posY = pool[count].posY;
                    posX = pool[count].posX;
                    animTime = pool[count].animTime;
                    hitsLeft = pool[count].hitsLeft;
                    mode = pool[count].mode;
                    facing = pool[count].facing;
                    bodyBox.boxWidth = pool[count].bodyBox.boxWidth;
                    bodyBox.boxHeight = pool[count].bodyBox.boxHeight;
                    attackBox.boxWidth = pool[count].attackBox.boxWidth;
                    attackBox.boxHeight = pool[count].attackBox.boxHeight;
                    stateTime = pool[count].stateTime;
                    pool[count].type = -1;
                }
            }
        }
        else
        {
            switch (type)
            {
                case 0:
                    speed = GameScreen.toFixed(30);
                    break;
                case 1:
                    // Type 1 keeps its state in the hundreds of mode. In 0 it moves at 40; 100
                    // moves at 60; 201 stands for 1000 ms. mode & 3 draws row 3 for 0 and 100 and
                    // row 4 for 201.
                    switch (mode / 100)
                    {
                        case 0:
                            speed = GameScreen.toFixed(40);
                            if (absDy <= 20)
                            {
                                if (dx > 0)
                                {
                                    if (dx < 70)
                                    {
                                        setMode(100);
                                        faceTarget();
                                    }
                                }
                                else if (absDx < 100 && GameScreen.randomInt(60) == 42)
                                {
                                    faceTarget();
                                }
                            }
                            break;
                        case 1:
                            // Mode 100 ends after 1500 ms, or once the offsets leave the window,
                            // and the npc then holds in 201.
                            if (absDx > 110 || dx < -20 || absDy > 40 || stateTime > 1500)
                            {
                                setMode(201);
                            }
                            speed = GameScreen.toFixed(60);
                            break;
                        case 2:
                            speed = 0;
                            if (stateTime > 1000)
                            {
                                setMode(0);
                                if (absDx < 200)
                                {
                                    faceTarget();
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    // Type 2: 0 walks, 1 attacks, and 2 is the hit reaction set by takeHit.
                    switch (mode & 3)
                    {
                        case 0:
                            speed = GameScreen.toFixed(25);
                            // A dx of 20 or more never turns the npc; from 20 to 64 with |dy|
                            // under 20 it starts the attack. Otherwise faceTarget runs only for
                            // |dx| from 20 to 149 and |dy| under 100.
                            if (dx >= 20)
                            {
                                if (dx < 65 && absDy < 20)
                                {
                                    setMode(1);
                                }
                                break;
                            }
                            if (absDx < 150 && absDx >= 20 && absDy < 100)
                            {
                                faceTarget();
                            }
                            break;
                        case 1:
                            speed = 0;
                            // The attack box exists from 120 ms to 350 ms into the attack, 40 px
                            // beyond posX on the facing side. Example: posX 300 facing 8 gives a
                            // box at x 340.
                            if (stateTime > 120)
                            {
                                if (facing == 8)
                                {
                                    attackBox.setBounds(posX + 40, posY + 5, 40, 40);
                                }
                                else
                                {
                                    attackBox.setBounds(posX - 40, posY + 5, 40, 40);
                                }
                            }
                            if (stateTime > 350)
                            {
                                setMode(0);
                                faceTarget();
                            }
                            break;
                        case 2:
                            // The hit reaction shifts posX by one unit each step, left only when
                            // bits 0xC of mode equal 4, and returns to mode 0 after 1200 ms.
                            if ((mode & 12) == 4)
                            {
                                posX--;
                            }
                            else
                            {
                                posX++;
                            }
                            if (stateTime > 1200)
                            {
                                setMode(0);
                            }
                            break;
                    }
                    break;
                case 3:
                    // Type 3 cycles through plain modes. Mode 1 creeps at 5 until |dx| drops under
                    // a random multiple of 10; mode 0 moves at 50 for 3000 ms; mode 2 stands for
                    // 4500 ms and then goes back to 1.
                    switch (mode)
                    {
                        case 0:
                            speed = GameScreen.toFixed(50);
                            if (stateTime > 3000)
                            {
                                setMode(2);
                            }
                            break;
                        case 1:
                            speed = GameScreen.toFixed(5);
                            if (absDx < GameScreen.randomInt(10) * 10)
                            {
                                setMode(0);
                            }
                            break;
                        case 2:
                            speed = 0;
                            if (stateTime > 4500)
                            {
                                setMode(1);
                            }
                            break;
                    }
                    break;
                // Type 4 has no states and always moves at speed 50.
                case 4:
                    speed = GameScreen.toFixed(50);
                    break;
                case 5:
                    // Type 5 keeps its facing inside mode. Within |dx| < 50 and |dy| < 20 it
                    // enters 100 + facing, e.g. 108. It faces the target until stateTime passes
                    // 1000 plus a random multiple of 200, drawn anew each step. Then it takes
                    // facing back as 108 % 100 = 8 and walks in mode 200 for 7000 ms.
                    switch (mode / 100)
                    {
                        case 0:
                            if (absDx < 50 && absDy < 20)
                            {
                                setMode(100 + facing);
                                speed = 0;
                                break;
                            }
                            speed = GameScreen.toFixed(25);
                            break;
                        case 1:
                            speed = 0;
                            faceTarget();
                            if (stateTime > GameScreen.randomInt(20) * 200 + 1000)
                            {
                                facing = (char)(mode % 100);
                                setMode(200);
                            }
                            break;
                        case 2:
                            speed = GameScreen.toFixed(25);
                            if (stateTime > 7000)
                            {
                                setMode(0);
                            }
                            break;
                    }
                    break;
            }
        }
        // The step is speed * timeStep / 1000, and any positive result is raised to at least 1024
        // before fromFixed converts it. Example: speed 20000 and timeStep 25 give 500, which
        // becomes 1024.
        if (speed != 0)
        {
            int blocked = 0;
            int step;
            if ((step = (int)(speed * timeStep / 1000L)) > 0)
            {
                step = Math.max(step, 1024);
            }
            
            // The wall test reads the next column in the facing direction. The two outermost
            // columns at each level edge count as walls, which keeps the tileX - 1 and tileX + 1
            // lookups inside the map.
            if (facing == 4)
            {
                if (tileX <= 1)
                {
                    blocked = 1;
                }
                else 
                {
                    int cornerTile;
                    // Blocked when the next column's tile in row tileY - 1 lacks bit 0x100 or has
                    // any bit of 0xE00, or its tile in row tileY has any bit of 0x3000.
                    if (((cornerTile = GameScreen.tileMap[tileX - 1][tileY - 1]) & 0x100) == 0 || (cornerTile & 0xE00) != 0)
                    {
                        blocked = 1;
                    }
                    if ((GameScreen.tileMap[tileX - 1][tileY] & 0x3000) != 0)
                    {
                        blocked = 1;
                    }
                }
            }
            else if (facing == 8)
            {
                // Same tests as the left case, applied to column tileX + 1.
                if (tileX >= GameScreen.levelColumns - 2)
                {
                    blocked = 1;
                }
                else 
                {
                    int cornerTile;
                    if (((cornerTile = GameScreen.tileMap[tileX + 1][tileY - 1]) & 0x100) == 0 || (cornerTile & 0xE00) != 0)
                    {
                        blocked = 1;
                    }
                    if ((GameScreen.tileMap[tileX + 1][tileY] & 0x3000) != 0)
                    {
                        blocked = 1;
                    }
                }
            }
            
            // A blocked npc turns around instead of moving, so walkers pace between blocking
            // tiles.
            if (facing == 8)
            {
                if (blocked != 0)
                {
                    facing = 4;
                }
                else
                {
                    posX += GameScreen.fromFixed(step);
                }
            }
            else if (facing == 4)
            {
                if (blocked != 0)
                {
                    facing = 8;
                }
                else
                {
                    posX -= GameScreen.fromFixed(step);
                }
            }
        }
        // The body box is moved to the new position every step.
        bodyBox.setPosition(posX, posY);
    }
}
