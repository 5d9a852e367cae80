/*
 * Keeps one player character's sprites, hit boxes, health and movement state, and advances them
 * each frame from World's key masks and tile map. The constructor loads eight animation strips
 * into Sprites and precomputes speed scale factors. spawn places the character and sets health and
 * body size by World.difficulty; until then body has width -1. Each update turns World.keysHeld
 * and World.keysPressed into healthState bits and speeds for the ground, rising or falling cases.
 * It then clamps the move against world edges, walls, ceilings and ground heights, moves x_pos,
 * y_pos and body together, and picks attack boxes and an animation code. loseLife shares health
 * and nonAttackedTime with update's invulnerability countdown.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//天使角色
public final class AngelActor
{
    /**
     * Indices into the per-animation frame tables and table_sprite; ANIMATION_COUNT sizes those
     * arrays.
     */
    private static final int ANIMATION_WAIT = 0, ANIMATION_WALK = 1, ANIMATION_ATTACK1 = 2, ANIMATION_ATTACK2 = 3, ANIMATION_ATTACK3 = 4, ANIMATION_JUMP = 5, ANIMATION_DIE = 6, ANIMATION_FALL = 7,
            ANIMATION_COUNT = 8;

    /**
     * Static, so each new AngelActor replaces the array for all instances; only the constructor
     * reads it, to build table_sprite.
     */
    private static Image[] table_image;//图片

    /**
     * One Sprite per animation, indexed by the ANIMATION_ constants; stays null if image loading
     * throws before it is allocated.
     */
    public Sprite[] table_sprite;//精灵图

    /*frame width, height and count for all of the animations*/
    public int[] table_frameWidth, table_frameHeight, table_frameCount;
    /**
     * Remaining lives; loseLife lowers it and sets HEALTH_FLAG_DEAD at zero or below, and spawn
     * refills it from top_health.
     */
    public int health;
    /**
     * Starting health chosen by spawn from World.difficulty: 5, 3 or 2.
     */
    private int top_health;
    public int animation_Index, animation_Index_prev;
    /**
     * Read by update to time attacks and the hold after a run, but never changed in this class.
     */
    public int timer;
    public int currentDirection = -1, lastDirection;
    /**
     * Bit set holding both the HEALTH_FLAG_ movement bits and the HEALTH_STATE_ attack bits, so
     * each clear uses a mask that leaves the other bits alone.
     */
    public int healthState;
    /**
     * x_pos is stored as body.centerX and y_pos as body.top; y grows upward, since rising speeds
     * are positive and falling ones negative.
     */
    public int x_pos, y_pos;
    /**
     * body is the character's collision box; effect is the attack box, given a negative width
     * whenever no hit should register so HitBox.overlaps returns false.
     */
    public HitBox body, effect;
    private boolean wasRunning;
    /**
     * Invulnerability countdown set to 2500 by loseLife and reduced by elapsed in update, clamped
     * at 0; hits are ignored while it is above 0.
     */
    public int nonAttackedTime;
    /**
     * While airborne, the remaining rise budget: set on takeoff, cut each frame by the vertical
     * step, and 0 once rising ends so the falling branch runs.
     */
    public int jumpStartTime;
    /**
     * Set to y_pos on the ground and y_pos + 8 while rising; -1 before spawn and 1000 right after
     * it.
     */
    public int worldY;
    /**
     * Delay after the jump key is released mid-rise: -1 means not started, 200 starts the
     * countdown, and 0 ends the rise on the next frame.
     */
    private int jumpReleaseTime;

    /**
     * Multipliers built with World.toFixed and applied as World.fromFixed(value * scale) for
     * gliding, uphill, downhill and running.
     */
    private int glideScale, slopeSlowScale, slopeBoostScale, runScale;
    /**
     * Movement and facing bits in healthState; DEAD and GOAL are set in this class and cleared
     * only when spawn overwrites healthState.
     */
    private static final int HEALTH_FLAG_WALKING = 1, HEALTH_FLAG_RUNNING = 2, HEALTH_FLAG_LEFT = 4, HEALTH_FLAG_RIGHT = 8, HEALTH_FLAG_GROUND = 16, HEALTH_FLAG_JUMPING = 32, HEALTH_FLAG_JUMP_LEFT = 64, HEALTH_FLAG_JUMP_RIGHT = 128, HEALTH_FLAG_DOUBLE_JUMP = 256, HEALTH_FLAG_UNDER = 512, HEALTH_FLAG_FALLING = 2048, HEALTH_FLAG_DEAD = 8388608, HEALTH_FLAG_GOAL = 16777216;
    /**
     * HEALTH_STATE_ATTACKS masks all three attack bits, and HIT marks the active phase of an
     * attack.
     */
    private static final int HEALTH_STATE_ATTACK1 = 65536, HEALTH_STATE_ATTACK2 = 131072, HEALTH_STATE_ATTACK3 = 262144, HEALTH_STATE_ATTACKS = HEALTH_STATE_ATTACK1 | HEALTH_STATE_ATTACK2 | HEALTH_STATE_ATTACK3, HEALTH_STATE_HIT = 524288;
    /**
     * Masks tested against World.keysHeld and World.keysPressed; keysPressed gates one-shot
     * actions such as jump, double jump and attack, keysHeld gates steering, running and gliding.
     */
    private static final int KEY_ATTACK = 0x10000, KEY_ACTION = 0x20000, KEY_JUMP = 0x1000000, KEY_DOWN = 0x2000000, KEY_LEFT = 0x4000000, KEY_RIGHT = 0x8000000;
    /**
     * Bits tested in World.tileMap cells, which are indexed [column][row] with 32-pixel tiles.
     */
    private static final int TILE_GROUND = 0x100, TILE_BLOCK_RIGHTWARD = 0x1000, TILE_BLOCK_LEFTWARD = 0x2000, TILE_BLOCK_UPWARD = 0x4000, TILE_DROP_THROUGH = 0x8000, TILE_CHECKPOINT = 0x100000, TILE_GOAL = 0x200000;

    /**
     * Fills the frame tables, loads the strips and precomputes scale factors; position, health and
     * body size wait for spawn.
     */
    public AngelActor()
    {
        table_image = new Image[ANIMATION_COUNT];
        this.table_frameWidth = new int[ANIMATION_COUNT];
        this.table_frameHeight = new int[ANIMATION_COUNT];
        this.table_frameCount = new int[ANIMATION_COUNT];

        // Each strip image must be a whole multiple of its frame width and height, since the
        // Sprite constructor rejects other sizes.
        this.table_frameWidth[ANIMATION_WAIT] = 52;
        this.table_frameHeight[ANIMATION_WAIT] = 48;
        this.table_frameCount[ANIMATION_WAIT] = 1;

        this.table_frameWidth[ANIMATION_WALK] = 48;
        this.table_frameHeight[ANIMATION_WALK] = 44;
        this.table_frameCount[ANIMATION_WALK] = 8;

        this.table_frameWidth[ANIMATION_ATTACK1] = 80;
        this.table_frameHeight[ANIMATION_ATTACK1] = 48;
        this.table_frameCount[ANIMATION_ATTACK1] = 8;

        this.table_frameWidth[ANIMATION_ATTACK2] = 80;
        this.table_frameHeight[ANIMATION_ATTACK2] = 56;
        this.table_frameCount[ANIMATION_ATTACK2] = 6;

        this.table_frameWidth[ANIMATION_ATTACK3] = 80;
        this.table_frameHeight[ANIMATION_ATTACK3] = 56;
        this.table_frameCount[ANIMATION_ATTACK3] = 7;

        this.table_frameWidth[ANIMATION_JUMP] = 64;
        this.table_frameHeight[ANIMATION_JUMP] = 64;
        this.table_frameCount[ANIMATION_JUMP] = 10;

        this.table_frameWidth[ANIMATION_DIE] = 48;
        this.table_frameHeight[ANIMATION_DIE] = 48;
        this.table_frameCount[ANIMATION_DIE] = 4;

        this.table_frameWidth[ANIMATION_FALL] = 42;
        this.table_frameHeight[ANIMATION_FALL] = 47;
        this.table_frameCount[ANIMATION_FALL] = 6;

        try
        {

            // Any load or Sprite failure jumps to the empty catch, so later images and sprites are
            // not created and no error reaches the caller.
            table_image[ANIMATION_WAIT] = Image.createImage("/Angel/wait.png");
            table_image[ANIMATION_WALK] = Image.createImage("/Angel/walk.png");
            table_image[ANIMATION_ATTACK1] = Image.createImage("/Angel/attack1.png");
            table_image[ANIMATION_ATTACK2] = Image.createImage("/Angel/attack2.png");
            table_image[ANIMATION_ATTACK3] = Image.createImage("/Angel/attack3.png");
            table_image[ANIMATION_JUMP] = Image.createImage("/Angel/jump.png");
            table_image[ANIMATION_DIE] = Image.createImage("/Angel/tired.png");
            table_image[ANIMATION_FALL] = Image.createImage("/Angel/falling.png");

            table_sprite = new Sprite[ANIMATION_COUNT];
            for (int i = 0; i < ANIMATION_COUNT; i++)
                table_sprite[i] = new Sprite(table_image[i], this.table_frameWidth[i], table_frameHeight[i]);

            // Opens and closes the resource only; its content is not read.
            getClass().getResourceAsStream("/explosion.mid").close();

        } catch (Exception exception)
        {
        }
        x_pos = y_pos = 0;
        body = new HitBox();
        effect = new HitBox();
        wasRunning = false;
        jumpStartTime = 0;
        worldY = -1;
        jumpReleaseTime = -1;

        // These come to about 0.8, 0.75, 1.15 and 1.7 in World's fixed form.
        glideScale = World.toFixed(8) / 10;
        slopeSlowScale = World.toFixed(3) / 4;
        slopeBoostScale = World.toFixed(115) / 100;
        runScale = World.toFixed(17) / 10;
    }

    /**
     * Places the character and resets health, state and timers; difficulty -1, 0 or 1 makes the
     * body 18, 20 or 24 wide and 40 tall, and any other value leaves top_health and body size
     * unchanged.
     */
    public final void spawn(int x, int y)
    {
        x_pos = x;
        y_pos = y;

        switch (World.difficulty)
        {
            case -1:
                top_health = 5;
                body.setBounds(x_pos, y_pos, 18, 40);
                break;

            case 0:
                top_health = 3;
                body.setBounds(x_pos, y_pos, 20, 40);
                break;

            case 1:
                top_health = 2;
                body.setBounds(x_pos, y_pos, 24, 40);
                break;
        }
        health = top_health;
        // Overwriting healthState drops DEAD, GOAL and any attack bits from a previous life,
        // leaving the character grounded and facing right.
        healthState = HEALTH_FLAG_GROUND | HEALTH_FLAG_RIGHT;
        animation_Index = ANIMATION_WAIT;
        jumpStartTime = 0;
        worldY = 1000;
        nonAttackedTime = 0;
    }

    /**
     * Example: with health 2, a hit leaves 1 and starts 2500 of invulnerability; calls during that
     * time change nothing, and the next counted hit sets HEALTH_FLAG_DEAD.
     */
    public final void loseLife()
    {
        if (nonAttackedTime > 0)
            return;
        health--;
        nonAttackedTime = 2500;
        if (health <= 0)
            healthState |= HEALTH_FLAG_DEAD;
    }

    /**
     * Steps run in order: input to speeds, edge clamps, tile collisions, the position move,
     * checkpoint and goal cells, facing, attack timing, then the animation pick.
     */
    public final void update(long elapsed)
    {
        // Per-frame speeds in World's fixed form; positive y means rising.
        int last_speed_x = 0, last_speed_y = 0;
        // Left limit for x_pos; moves that would pass it are shortened.
        int min_x = 64;
        // Scaled elapsed time divided by 1000 with long truncation; speeds are multiplied by it to
        // get this frame's step.
        long s = (World.scaleTime(elapsed) / 1000L);
        if (nonAttackedTime > 0)
        {
            nonAttackedTime -= elapsed;
            if (nonAttackedTime < 0)
                nonAttackedTime = 0;
        }
        if ((this.healthState & HEALTH_FLAG_GROUND) == 0)//不在地面
        {
            // Releasing jump mid-rise, when jumps are not locked and UNDER is clear, cuts the rise
            // short after the release delay.
            if (!World.jumpLocked && (this.healthState & HEALTH_FLAG_UNDER) == 0 && this.jumpStartTime > 0 && ((World.keysHeld & KEY_JUMP) == 0))
            {
                // Trace: the first released frame sets 200; at 16 per frame it reaches 0 after 13
                // frames, and the following frame clears JUMPING and the rise budget.
                if (jumpReleaseTime == -1)
                    jumpReleaseTime = 200;
                else if (jumpReleaseTime > 0)
                {
                    jumpReleaseTime -= elapsed;
                    if (jumpReleaseTime < 0)
                        jumpReleaseTime = 0;
                } else if (jumpReleaseTime == 0)
                {
                    healthState = healthState & (~(HEALTH_FLAG_JUMPING));
                    jumpStartTime = 0;
                }
            }

            // Newly pressing the opposite direction during a directional jump drops the jump
            // direction, so sideways speed falls back to the straight-jump rules.
            if ((healthState & (HEALTH_FLAG_JUMP_LEFT | HEALTH_FLAG_JUMP_RIGHT)) != 0 && (((healthState & HEALTH_FLAG_JUMP_LEFT) != 0 && (World.keysPressed & KEY_RIGHT) != 0) || ((healthState & HEALTH_FLAG_JUMP_RIGHT) != 0 && (World.keysPressed & KEY_LEFT) != 0)))
                healthState = healthState & (~((HEALTH_FLAG_JUMP_LEFT | HEALTH_FLAG_JUMP_RIGHT)));
            // Holding attack in the air starts ATTACK3 if no attack runs; width -2 keeps the
            // effect box inactive until the timeline places it.
            if ((healthState & HEALTH_STATE_ATTACKS) == 0 && (World.keysHeld & KEY_ATTACK) != 0)
            {
                healthState = healthState | HEALTH_STATE_ATTACK3;
                effect.width = -2;
            }
            if (jumpStartTime > 0)	//jumping
            {
                if ((healthState & (HEALTH_FLAG_JUMP_LEFT | HEALTH_FLAG_JUMP_RIGHT)) != 0)
                {
                    // Directional jump: x is then scaled by steering; for JUMP_LEFT, holding left
                    // gives -1.5, right -0.5 and nothing -1 times toFixed(90), mirrored for
                    // JUMP_RIGHT.
                    last_speed_x = World.toFixed(90);
                    last_speed_y = World.toFixed(90);

                    if ((healthState & HEALTH_FLAG_JUMP_LEFT) != 0)
                    {
                        if ((World.keysHeld & KEY_LEFT) != 0)
                            last_speed_x = -(last_speed_x * 3) / 2;
                        else if ((World.keysHeld & KEY_RIGHT) != 0)
                            last_speed_x = -last_speed_x / 2;
                        else
                            last_speed_x = -last_speed_x;
                    } else
                    {
                        if ((World.keysHeld & KEY_LEFT) != 0)
                            last_speed_x = last_speed_x / 2;
                        else if ((World.keysHeld & KEY_RIGHT) != 0)
                            last_speed_x = last_speed_x * 3 / 2;
                    }
                } else//straight jump
                {
                    // A straight jump rises faster than a directional one and steers at a fixed 70
                    // either way.
                    last_speed_y = World.toFixed(105);

                    if ((World.keysHeld & KEY_LEFT) != 0)
                    {
                        last_speed_x = World.toFixed(-70);
                    } else if ((World.keysHeld & KEY_RIGHT) != 0)
                    {
                        last_speed_x = World.toFixed(70);
                    }
                }
                // A second jump press in the air, once per airtime, refills the rise budget to 75
                // plus half of what was left and restarts the release delay.
                if ((World.keysPressed & KEY_JUMP) != 0 && ((healthState & HEALTH_FLAG_DOUBLE_JUMP) == 0))
                {
                    healthState = healthState | HEALTH_FLAG_DOUBLE_JUMP;
                    healthState &= ~(HEALTH_FLAG_UNDER);
                    jumpStartTime = World.toFixed(75) + (jumpStartTime / 2);
                    jumpReleaseTime = -1;
                }
                // Pressing down ends the rise at once unless UNDER is set; otherwise the budget
                // shrinks by this frame's rise.
                if ((World.keysPressed & KEY_DOWN) != 0 && (healthState & HEALTH_FLAG_UNDER) == 0)
                {
                    jumpStartTime = 0;
                } else
                    jumpStartTime -= World.toFixed(s * last_speed_y);
                // Once the budget runs out, rising stops and the next frame takes the falling
                // branch.
                if (jumpStartTime <= 0)
                {
                    last_speed_y -= jumpStartTime;
                    healthState = healthState & (~(HEALTH_FLAG_JUMPING));
                    jumpStartTime = 0;
                }


                worldY = y_pos + 8;
            } else //falling
            {
                // Double jump from a fall: jumpStartTime is 0 here, so the new budget is exactly
                // toFixed(75).
                if ((World.keysPressed & KEY_JUMP) != 0 && (healthState & HEALTH_FLAG_DOUBLE_JUMP) == 0)
                {
                    healthState = healthState | HEALTH_FLAG_DOUBLE_JUMP;
                    healthState &= ~(HEALTH_FLAG_UNDER);
                    jumpStartTime = World.toFixed(75) + jumpStartTime / 2;
                    jumpReleaseTime = -1;
                } else
                {
                    // FALLING marks gliding; it is recomputed every falling frame and holds only
                    // while jump is held and no attack runs.
                    healthState &= ~(HEALTH_FLAG_FALLING);
                    if ((healthState & HEALTH_STATE_ATTACKS) == 0 && (World.keysHeld & KEY_JUMP) != 0)
                        healthState |= HEALTH_FLAG_FALLING;
                }
                // Fall speed is -65, or 1.5 times that, truncated, while down is held.
                last_speed_y = World.toFixed(-65);
                if ((World.keysHeld & KEY_DOWN) != 0)
                    last_speed_y = last_speed_y * 3 / 2;
                //side speed
                if ((healthState & HEALTH_FLAG_JUMP_LEFT) != 0)
                {
                    // A directional jump keeps its sideways momentum while falling: 135 with the
                    // jump direction held, 45 against it, 90 with no steer, signed by the jump
                    // side.
                    if ((World.keysHeld & KEY_LEFT) != 0)
                        last_speed_x = -World.toFixed(270) / 2;
                    else if ((World.keysHeld & KEY_RIGHT) != 0)
                        last_speed_x = -World.toFixed(90) / 2;
                    else
                        last_speed_x = World.toFixed(-90);
                } else if ((healthState & HEALTH_FLAG_JUMP_RIGHT) != 0)
                {
                    if ((World.keysHeld & KEY_LEFT) != 0)
                        last_speed_x = World.toFixed(90) / 2;
                    else if ((World.keysHeld & KEY_RIGHT) != 0)
                        last_speed_x = World.toFixed(270) / 2;
                    else
                        last_speed_x = World.toFixed(90);
                } else
                {
                    // Without a jump direction, falling steers at 70 like a straight jump, with no
                    // drift when no key is held.
                    if ((World.keysHeld & KEY_LEFT) != 0)
                        last_speed_x = World.toFixed(-70);
                    else if ((World.keysHeld & KEY_RIGHT) != 0)
                        last_speed_x = World.toFixed(70);
                }
                // Gliding scales sideways speed by glideScale; with no side input it drifts
                // toward the facing direction.
                if ((healthState & HEALTH_FLAG_FALLING) != 0)
                {
                    if (last_speed_x != 0)
                        last_speed_x = World.fromFixed(last_speed_x * glideScale);
                    else
                    {
                        if ((healthState & HEALTH_FLAG_LEFT) != 0)
                            last_speed_x = -(70 * glideScale) / 4;
                        else
                            last_speed_x = 70 * glideScale / 4;
                    }
                    last_speed_y = World.fromFixed(last_speed_y << 9);
                }
            }
        } else	//on the ground
        {
            // Every grounded frame clears jump, jump direction, double jump and UNDER, so the next
            // airtime may double jump again.
            healthState = healthState & (~(HEALTH_FLAG_JUMPING | HEALTH_FLAG_JUMP_LEFT | HEALTH_FLAG_JUMP_RIGHT | HEALTH_FLAG_DOUBLE_JUMP | HEALTH_FLAG_UNDER));

            worldY = y_pos;
            //攻击
            if ((World.keysPressed & KEY_ATTACK) != 0)
            {
                // An attack stops walking and running; World.random(2) returning 0 picks ATTACK1,
                // any other result ATTACK2.
                healthState &= ~(HEALTH_FLAG_WALKING | HEALTH_FLAG_RUNNING);
                if (World.random(2) == 0)
                    healthState |= HEALTH_STATE_ATTACK1;
                else
                    healthState |= HEALTH_STATE_ATTACK2;
            } else if ((World.keysPressed & KEY_JUMP) != 0)
            {
                // Takeoff: a running jump gets a 45 budget plus a direction flag from the held
                // key; a standing jump gets 70 and no direction.
                healthState &= (~(HEALTH_FLAG_JUMP_LEFT | HEALTH_FLAG_JUMP_RIGHT));
                healthState |= HEALTH_FLAG_JUMPING;
                jumpReleaseTime = -1;
                jumpStartTime = World.toFixed(45);
                if ((healthState & HEALTH_FLAG_RUNNING) != 0)
                {
                    if (((World.keysHeld & KEY_LEFT) != 0))
                        healthState |= HEALTH_FLAG_JUMP_LEFT;
                    else if (((World.keysHeld & KEY_RIGHT) != 0))
                        healthState |= HEALTH_FLAG_JUMP_RIGHT;
                } else
                    jumpStartTime = World.toFixed(70);

                // Clearing GROUND sends the next frame into the airborne branch with jumpStartTime
                // above 0.
                healthState = healthState & ~(HEALTH_FLAG_GROUND | HEALTH_FLAG_WALKING | HEALTH_FLAG_RUNNING);
            } else if ((World.keysHeld & (KEY_LEFT | KEY_RIGHT)) != 0)
            {
                // Walking speed is 80; while any attack bit is set, speed stays 0 and the
                // character does not move sideways.
                healthState &= (~(HEALTH_FLAG_WALKING | HEALTH_FLAG_RUNNING));
                if ((healthState & HEALTH_STATE_ATTACKS) == 0)
                {
                    if ((World.keysHeld & KEY_RIGHT) != 0)
                    {
                        last_speed_x = World.toFixed(80);
                        healthState = healthState | HEALTH_FLAG_WALKING;
                    } else if ((World.keysHeld & KEY_LEFT) != 0)
                    {
                        last_speed_x = World.toFixed(-80);
                        healthState = healthState | HEALTH_FLAG_WALKING;
                    } else
                    {
                        healthState &= (~(HEALTH_FLAG_WALKING | HEALTH_FLAG_RUNNING));
                    }

                    // Runs when down or action is held XOR World.alwaysRun, so with alwaysRun set,
                    // holding either key walks; running makes 80 about 136.
                    if ((healthState & HEALTH_FLAG_WALKING) != 0 && (((World.keysHeld & (KEY_DOWN | KEY_ACTION)) != 0) != World.alwaysRun))
                    {
                        healthState = healthState | HEALTH_FLAG_RUNNING;
                        // wasRunning makes the stop animation play once movement ends.
                        wasRunning = true;
                        last_speed_x = World.fromFixed(last_speed_x * runScale);
                    }
                }

            } else if ((World.keysHeld & KEY_DOWN) != 0 && (World.keysPressed & KEY_ACTION) != 0 && (World.tileMap[x_pos / 32][y_pos / 32] & TILE_DROP_THROUGH) != 0)
            {
                // Drop-through: with down held, action newly pressed and a TILE_DROP_THROUGH cell
                // at the position, the character leaves the ground and moves 33 lower, one tile
                // and one pixel.
                healthState = healthState & (~(HEALTH_STATE_ATTACKS | HEALTH_FLAG_GROUND));
                y_pos -= 33;
            }
        }
        // Frame step is speed times s, converted with World.toFixed; the y step is positive when
        // rising.
        int newWorldX = (int) World.toFixed(last_speed_x * s);
        int newWorldY = (int) World.toFixed(last_speed_y * s);

        // Clamp example: x_pos 70 with a step of -10 is cut to -6, so x_pos ends at 64; the right
        // side stops at worldWidth - 1.
        if ((x_pos + World.fromFixed(newWorldX)) < min_x)
            newWorldX = World.toFixed(min_x - x_pos);
        else if ((x_pos + World.fromFixed(newWorldX)) >= World.worldWidth)
        {
            newWorldX = World.toFixed(World.worldWidth - x_pos - 1);
        }
        // Rising is clamped below worldHeight; reaching y 0 or below clamps there and sets DEAD.
        if ((y_pos + World.fromFixed(newWorldY)) >= World.worldHeight)
        {
            newWorldY = World.toFixed(World.worldHeight - y_pos - 1);
        } else if ((y_pos + World.fromFixed(newWorldY)) <= 0)
        {
            newWorldY = World.toFixed(-y_pos);
            healthState |= HEALTH_FLAG_DEAD;
        }

        // ORs the tile flags under both body.top corners; the grounded branch uses it to decide if
        // standing ground remains.
        int cr = World.tileMap[body.left() / 32][body.top / 32] | World.tileMap[body.right() / 32][body.top / 32]; //tiles at body.top
        int new_x = x_pos / 32;
        int new_y = y_pos / 32;
        int ccl = 0;			//left wall
        int ccr = 0;			//right  wall
        int landTileID = 0;

        // tx and ty are the body's left and right columns and tz its bottom row, clamped to 1
        // through size - 2 so the tz + 1 probes stay inside tileMap.
        int tx = body.left() / 32, ty = body.right() / 32, tz = body.bottom() / 32;
        if (tx < 1)
            tx = 1;
        else if (tx > World.mapColumns - 2)
            tx = World.mapColumns - 2;
        if (new_x < 1)
            new_x = 1;
        else if (new_x > World.mapColumns - 2)
            new_x = World.mapColumns - 2;
        if (ty < 1)
            ty = 1;
        else if (ty > World.mapColumns - 2)
            ty = World.mapColumns - 2;
        if (tz < 1)
            tz = 1;
        else if (tz > World.mapRows - 2)
            tz = World.mapRows - 2;
        int cls = World.tileMap[tx][tz + 1] | World.tileMap[new_x][tz + 1] | World.tileMap[ty][tz + 1]; //row past body.bottom()

        // Rising into a TILE_BLOCK_UPWARD cell stops at the tile boundary: with bottom() % 32 at
        // 28 and a step of 10, the step is cut to 4 and the jump ends.
        if (jumpStartTime > 0 && (cls & TILE_BLOCK_UPWARD) != 0)
        {
            if ((body.bottom() % 32 + World.fromFixed(newWorldY)) > 32)
            {
                newWorldY = World.toFixed(32 - body.bottom() % 32);
                healthState = healthState & ~(HEALTH_FLAG_JUMPING | HEALTH_FLAG_JUMP_LEFT | HEALTH_FLAG_JUMP_RIGHT | HEALTH_FLAG_UNDER);
                jumpStartTime = 0;
            }
        }
        // Wall probes sample the edge column at the bottom, four past top and the middle; near the
        // map edge they are skipped and ccl or ccr stays 0.
        if (body.left() / 32 > 0)
            ccl = World.tileMap[body.left() / 32][body.bottom() / 32] | World.tileMap[body.left() / 32][(body.top + 4) / 32] | World.tileMap[body.left() / 32][body.centerY() / 32];
        if (body.right() / 32 < World.mapColumns - 2)
            ccr = World.tileMap[body.right() / 32][body.bottom() / 32] | World.tileMap[body.right() / 32][(body.top + 4) / 32] | World.tileMap[body.right() / 32][body.centerY() / 32];
        // A wall stops only a move that crosses into the next column: left() % 32 at 3 with a step
        // of -5 reaches -2, so a TILE_BLOCK_LEFTWARD cell cancels the move and sets facing left.
        if (newWorldX < 0 && (body.left() % 32 + World.fromFixed(newWorldX) < 0))
        {
            if ((ccl & TILE_BLOCK_LEFTWARD) != 0)
            {
                healthState &= ~(HEALTH_FLAG_LEFT | HEALTH_FLAG_RIGHT);
                healthState |= HEALTH_FLAG_LEFT;
                newWorldX = 0;
            }
        }
        if (newWorldX > 0 && (body.right() % 32 + World.fromFixed(newWorldX)) > 32)
        {
            if ((ccr & TILE_BLOCK_RIGHTWARD) != 0)
            {
                healthState &= ~(HEALTH_FLAG_LEFT | HEALTH_FLAG_RIGHT);
                healthState |= HEALTH_FLAG_RIGHT;
                newWorldX = 0;
            }
        }
        if ((healthState & HEALTH_FLAG_GROUND) == 0)//not on the ground
        {
            // Landing: ground height is probed at the center, left and right edges at the new x;
            // the highest wins, and if it lies above the target y the step stops there and GROUND
            // is set.
            if (newWorldY < 0)//moving down
            {
                int castX = World.groundHeight(x_pos + World.fromFixed(newWorldX), y_pos);
                int castY = World.groundHeight(body.left() + World.fromFixed(newWorldX), y_pos);
                int castZ = World.groundHeight(body.right() + World.fromFixed(newWorldX), y_pos);
                castX = Math.max(castX, castY);
                castX = Math.max(castX, castZ);
                if (castX > (y_pos + World.fromFixed(newWorldY)))
                {
                    newWorldY = World.toFixed(castX - y_pos);
                    healthState |= HEALTH_FLAG_GROUND;
                    healthState &= ~(HEALTH_FLAG_JUMPING | HEALTH_FLAG_JUMP_LEFT | HEALTH_FLAG_JUMP_RIGHT | HEALTH_FLAG_UNDER);
                }
            }
        } else//on the ground
        {
            if (newWorldY == 0 && newWorldX != 0)
            {
                // Ground following: ground up to 8 below is snapped onto; uphill scales the step
                // by slopeSlowScale (about 0.75), downhill by slopeBoostScale (about 1.15). A
                // bigger drop starts a fall.
                int magnet = World.groundHeight(x_pos + World.fromFixed(newWorldX), y_pos + 4);
                // Example: y_pos 100 and magnet 96 counts as downhill, so the step grows by
                // slopeBoostScale and y_pos snaps to 96; magnet 90 is under 92, so GROUND clears.
                if (magnet >= (y_pos - 8))
                {
                    if (y_pos < magnet)
                    {
                        newWorldX = World.fromFixed(newWorldX * slopeSlowScale);
                    } else if (y_pos > magnet)
                    {
                        newWorldX = World.fromFixed(newWorldX * slopeBoostScale);
                    }
                    y_pos = magnet;
                } else
                    healthState &= ~(HEALTH_FLAG_GROUND);
            } else if ((cr & TILE_GROUND) != 0)
            {
                // Standing still over ground: a landing tile is looked up at the center, then at
                // the left edge if the first lookup returns -1.
                if (jumpStartTime <= 0 && (landTileID = World.findLandTile(x_pos, new_y)) == -1)
                    landTileID = World.findLandTile(body.left(), new_y);
            } else
            {
                // Standing still with no ground bit in the top-corner cells starts a fall.
                healthState &= ~(HEALTH_FLAG_GROUND);
            }
        }
        // Position and body move together so the box matches x_pos and y_pos for the next frame's
        // probes.
        x_pos += World.fromFixed(newWorldX);
        y_pos += World.fromFixed(newWorldY);
        body.setPosition(x_pos, y_pos);

        // Uses new_x and new_y taken before the move, so this is the cell one row past the
        // starting tile.
        int landedTile = World.tileMap[new_x][new_y + 1];
        if ((landedTile & TILE_CHECKPOINT) != 0)
        {
            // Saves x and the row boundary above y_pos: y_pos 70 gives (2 + 1) * 32 = 96; the cell
            // is then overwritten with a fixed value.
            World.checkpointX = x_pos;
            World.checkpointY = ((y_pos / 32) + 1) << 5;
            World.tileMap[new_x][new_y + 1] = 1048700;
        } else if ((landedTile & TILE_GOAL) != 0)
        {
            healthState = healthState | HEALTH_FLAG_GOAL;
        }
        // Facing follows sideways movement, except in the air while invulnerability is above 0 and
        // at most 2000; a set jump direction wins over the step's sign.
        if (newWorldX != 0 && (nonAttackedTime <= 0 || nonAttackedTime > 2000 || (healthState & HEALTH_FLAG_GROUND) != 0))
        {
            healthState &= ~(HEALTH_FLAG_LEFT | HEALTH_FLAG_RIGHT);
            if ((healthState & HEALTH_FLAG_JUMP_RIGHT) != 0)
                healthState |= HEALTH_FLAG_RIGHT;
            else if ((healthState & HEALTH_FLAG_JUMP_LEFT) == 0 && newWorldX > 0)
                healthState |= HEALTH_FLAG_RIGHT;
            else
                healthState |= HEALTH_FLAG_LEFT;
        }
        if ((healthState & HEALTH_STATE_ATTACKS) != 0)
        {
            // Attack timeline by timer: under 240 no hitbox, 240 to 499 the box is
            // placed, 500 to 800 the hit is active (ATTACK1 also spawns an effect), past 800 the
            // attack ends.
            if (timer > 800)
            {
                // Past 800 the attack and hit bits clear and the effect box is hidden.
                healthState &= ~(HEALTH_STATE_ATTACKS | HEALTH_STATE_HIT);
                effect.width = -1;
            } else if (timer >= 500)
            {
                // ATTACK1 spawns effect 10 at centerX plus half the width on each frame of this
                // window.
                if ((healthState & HEALTH_STATE_ATTACK1) != 0)
                    Effects.spawn(10, effect.centerX + effect.width / 2, effect.top);
                healthState |= HEALTH_STATE_HIT;
            } else if (timer >= 240)
            {
                // setBounds stores an offset from x_pos in centerX, turned into a world x just
                // after.
                switch (healthState & HEALTH_STATE_ATTACKS)
                {
                    case HEALTH_STATE_ATTACK1:
                        effect.setBounds(24, y_pos, 16, 21);
                        break;
                    case HEALTH_STATE_ATTACK2:
                        effect.setBounds(23, y_pos + 10, 16, 16);
                        break;
                    case HEALTH_STATE_ATTACK3:
                        effect.setBounds(24, y_pos, 16, 16);
                        break;
                    default:
                        effect.setBounds(24, y_pos, 16, 21);
                        break;
                }
                // Facing left mirrors the box: x_pos 200, offset 24 and width 16 give 160; facing
                // right gives 224.
                if ((healthState & HEALTH_FLAG_LEFT) != 0)
                    effect.centerX = (x_pos - effect.centerX - effect.width);
                else
                    effect.centerX = (x_pos + effect.centerX);
            } else
                effect.width = -1;
        }
        // Above difficulty 0, any attack is cancelled while invulnerable.
        if (nonAttackedTime > 0 && World.difficulty > 0)
            healthState &= ~(HEALTH_STATE_ATTACKS);
        if ((healthState & HEALTH_STATE_ATTACKS) != 0)
        {
            // These codes are stored as given; only 15728646 is compared in this class.
            if ((healthState & HEALTH_STATE_ATTACK1) != 0)
                animation_Index = 22021890;
            else if ((healthState & HEALTH_STATE_ATTACK2) != 0)
                animation_Index = 22021635;
            else if ((healthState & HEALTH_STATE_ATTACK3) != 0)
                animation_Index = 22021892;
        } else if ((healthState & HEALTH_FLAG_GROUND) != 0)//on the ground
        {
            // Grounded and moving picks the run or walk code by RUNNING.
            if (newWorldX != 0)
            {
                if ((healthState & HEALTH_FLAG_RUNNING) != 0)
                    animation_Index = 2752513;
                else
                    animation_Index = 5505025;
            } else
            {
                // After a run stops, that animation holds until timer passes 3500, then
                // returns to waiting.
                if (wasRunning)
                {
                    animation_Index = 15728646;
                    wasRunning = false;
                } else if (animation_Index == 15728646)
                {
                    if (timer > 3500)
                        animation_Index = 10485760;
                } else
                    animation_Index = 10485760;
            }
        }
        //in the air
        else
        {
            // In the air: rising picks the double-jump, directional or straight code; otherwise
            // gliding or plain falling.
            if (newWorldY > 0)//jumping
            {
                if ((healthState & HEALTH_FLAG_DOUBLE_JUMP) != 0)//double jump
                    animation_Index = 810572293;
                else if ((healthState & (HEALTH_FLAG_JUMP_LEFT | HEALTH_FLAG_JUMP_RIGHT)) != 0)
                    animation_Index = 15728645;
                else
                    animation_Index = 27306501;
            } else if ((healthState & HEALTH_FLAG_FALLING) != 0)//falling
            {
                animation_Index = 558896391;
            } else if (newWorldY <= 0)
                animation_Index = 289433095;
        }
    }
}
