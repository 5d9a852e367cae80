/*
 * Drives the player character: movement, jumping, gliding, attacks, tile collision and sprite
 * drawing. spawn sets position, lives and hitbox from GameScreen.difficulty. update reads
 * GameScreen's just-pressed (keysPressed) and held (buttonState) input bits, moves posX/posY
 * against GameScreen's tile map using the toFixed/fromFixed helpers, and picks animId. render
 * draws the sheet that animId selects and writes back timer, which the next update reads to step
 * attack phases. loseLife starts a hurt window that update counts down and render shows by
 * blinking.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AngelPlayer {
    /**
     * Shared by every instance and reloaded on each construction; sprites wrap these images.
     */
    private static Image[] images;
    public Sprite[] sprites;
    /**
     * Per-sheet frame size and count, indexed like images and sprites; render picks the index from
     * animId's low byte.
     */
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] frameCounts;
    public int lives;
    private int initialLives;
    /**
     * Packs the sheet index in bits 0-7 and the time per frame in bits 16-23, as render decodes
     * them; e.g. 5505025 is 0x540001: sheet 1 (walk) at 84 per frame.
     */
    public int animId;
    public int shownAnimId;
    public int timer;
    public int targetIndex;
    public int animTime;
    /**
     * Bits as update uses them: 0x1 walking, 0x2 running, 0x4/0x8 facing left/right (one at a
     * time), 0x10 grounded, 0x20 rising in a jump, 0x40/0x80 running-jump direction, 0x100 second
     * jump used, 0x800 jump held while descending, 0x10000/0x20000/0x40000 attack kind, 0x80000
     * late attack phase, 0x800000 set on losing the last life or reaching y 0.
     */
    public int stateFlags;
    /**
     * Feet position with y growing upward: render draws the sprite's bottom centre here, and
     * rising jumps use positive moveY.
     */
    public int posX;
    public int posY;
    public Hitbox hitbox;
    /**
     * Attack reach box; update makes its width negative so overlaps reports no hit outside the
     * attack's active phase.
     */
    public Hitbox effectBox;
    private boolean wasRunning;
    /**
     * Invulnerability time left after a hit, 2500 at start; render blinks while it is positive.
     */
    public int hurtTimer;
    public int jumpTimer;
    public int floorY;
    private int jumpReleaseTime;
    private int glideScale;
    private int slopeSlowScale;
    private int slopeBoostScale;
    private int runScale;

    public AngelPlayer() {
        this.animId = 0;
        this.shownAnimId = 0;
        this.targetIndex = -1;
        this.animTime = 0;
        this.hitbox = new Hitbox();
        this.effectBox = new Hitbox();
        this.wasRunning = false;
        this.floorY = -1;
        this.jumpReleaseTime = -1;
        // Ratios built with toFixed and applied as fromFixed(v * scale): 8/10 for the held-jump
        // descent, 3/4 uphill, 115/100 downhill, 17/10 running.
        this.glideScale = GameScreen.toFixed(8) / 10;
        this.slopeSlowScale = GameScreen.toFixed(3) / 4;
        this.slopeBoostScale = GameScreen.toFixed(115) / 100;
        this.runScale = GameScreen.toFixed(17) / 10;
        this.frameWidths = new int[8];
        this.frameHeights = new int[8];
        this.frameCounts = new int[8];
        AngelPlayer.images = new Image[8];
        // Sheets: 0 wait, 1 walk, 2-4 the three attacks, 5 jump, 6 tired, 7 falling, matching the
        // image paths below; Sprite cuts each image into frames of this size.
        this.frameWidths[0] = 52;
        this.frameHeights[0] = 48;
        this.frameCounts[0] = 1;
        this.frameWidths[1] = 48;
        this.frameHeights[1] = 44;
        this.frameCounts[1] = 8;
        this.frameWidths[2] = 80;
        this.frameHeights[2] = 48;
        this.frameCounts[2] = 8;
        this.frameWidths[3] = 80;
        this.frameHeights[3] = 56;
        this.frameCounts[3] = 6;
        this.frameWidths[4] = 80;
        this.frameHeights[4] = 56;
        this.frameCounts[4] = 7;
        this.frameWidths[5] = 64;
        this.frameHeights[5] = 64;
        this.frameCounts[5] = 10;
        this.frameWidths[6] = 48;
        this.frameHeights[6] = 48;
        this.frameCounts[6] = 4;
        this.frameWidths[7] = 42;
        this.frameHeights[7] = 47;
        this.frameCounts[7] = 6;
        try {
            AngelPlayer.images[0] = Image.createImage("/Angel/wait.png");
            AngelPlayer.images[1] = Image.createImage("/Angel/walk.png");
            AngelPlayer.images[2] = Image.createImage("/Angel/attack1.png");
            AngelPlayer.images[3] = Image.createImage("/Angel/attack2.png");
            AngelPlayer.images[4] = Image.createImage("/Angel/attack3.png");
            AngelPlayer.images[5] = Image.createImage("/Angel/jump.png");
            AngelPlayer.images[6] = Image.createImage("/Angel/tired.png");
            AngelPlayer.images[7] = Image.createImage("/Angel/falling.png");
            this.sprites = new Sprite[8];
            for (int i = 0; i < 8; ++i) {
                this.sprites[i] = new Sprite(AngelPlayer.images[i], this.frameWidths[i], this.frameHeights[i]);
            }
            getClass().getResourceAsStream("/explosion.mid").close();
        }
        catch (Exception ex) {}
    }

    /**
     * Places the player and resets per-life state. Difficulty -1, 0 and 1 give 5, 3 and 2 lives
     * and a hitbox 18, 20 or 24 wide and 40 high; any other value leaves initialLives and the
     * hitbox as they were.
     */
    public final void spawn(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
        switch (GameScreen.difficulty) {
            case -1: {
                this.initialLives = 5;
                this.hitbox.setBounds(this.posX, this.posY, 18, 40);
                break;
            }
            case 0: {
                this.initialLives = 3;
                this.hitbox.setBounds(this.posX, this.posY, 20, 40);
                break;
            }
            case 1: {
                this.initialLives = 2;
                this.hitbox.setBounds(this.posX, this.posY, 24, 40);
                break;
            }
        }
        this.lives = this.initialLives;
        // 24 is 0x18: grounded (0x10) and facing right (0x8).
        this.stateFlags = 24;
        this.animId = 0;
        this.jumpTimer = 0;
        this.floorY = 1000;
        this.hurtTimer = 0;
    }

    /**
     * Ignored while hurtTimer is positive, so after a hit no further life is lost for 2500 of
     * update's elapsed time; reaching zero lives sets 0x800000.
     */
    public final void loseLife() {
        if (this.hurtTimer <= 0) {
            --this.lives;
            this.hurtTimer = 2500;
            if (this.lives <= 0) {
                this.stateFlags |= 0x800000;
            }
        }
    }

    /**
     * One step: count down the hurt window, turn input into a per-second velocity for the airborne
     * or grounded case, convert it to this frame's displacement, limit it by level bounds,
     * ceilings and walls, land or follow the ground, apply it to posX/posY and the hitbox, then
     * step the attack and choose animId.
     */
    public final void update(final long elapsed) {
        // fixedSeconds is elapsed on the toFixed scale divided by 1000, so the speeds below are
        // per second.
        final long fixedElapsed = GameScreen.toFixedLong(elapsed);
        final long fixedSeconds = fixedElapsed / 1000L;
        int moveX = 0;
        int moveY = 0;
        if (this.hurtTimer > 0) {
            this.hurtTimer -= elapsed;
            if (this.hurtTimer < 0) {
                this.hurtTimer = 0;
            }
        }
        // Airborne: rising while jumpTimer is positive, otherwise descending.
        if ((this.stateFlags & 0x10) == 0x0) {
            // Releasing the jump button mid-rise ends the jump after a 200 delay. A jumpReleaseTime
            // of -1 means the delay has not started, and it returns to -1 on a fresh or a second
            // jump.
            if (!GameScreen.holdUpToJump && (this.stateFlags & 0x200) == 0x0 && this.jumpTimer > 0 && (GameScreen.buttonState & 0x1000000) == 0x0) {
                if (this.jumpReleaseTime == -1) {
                    this.jumpReleaseTime = 200;
                }
                else if (this.jumpReleaseTime > 0) {
                    this.jumpReleaseTime -= elapsed;
                    if (this.jumpReleaseTime < 0) {
                        this.jumpReleaseTime = 0;
                    }
                }
                else if (this.jumpReleaseTime == 0) {
                    this.stateFlags &= ~0x20;
                    this.jumpTimer = 0;
                }
            }
            // Pressing the direction opposite a running jump (right during 0x40, left during 0x80)
            // drops that momentum, so later frames use the ordinary air speeds.
            if ((this.stateFlags & 0xC0) != 0x0 && (((this.stateFlags & 0x40) != 0x0 && (GameScreen.keysPressed & 0x8000000) != 0x0) || ((this.stateFlags & 0x80) != 0x0 && (GameScreen.keysPressed & 0x4000000) != 0x0))) {
                this.stateFlags &= ~0xC0;
            }
            // Attack in the air starts 0x40000 unless an attack is already running; the negative
            // width keeps the box inactive until the 240 phase places it.
            if ((this.stateFlags & 0x70000) == 0x0 && (GameScreen.buttonState & 0x10000) != 0x0) {
                this.stateFlags |= 0x40000;
                this.effectBox.boxWidth = -2;
            }
            // jumpTimer is the rise still left; each frame it shrinks by the height risen, and the
            // jump ends at 0.
            if (this.jumpTimer > 0) {
                if ((this.stateFlags & 0xC0) != 0x0) {
                    // Running jump rises at 90 instead of 105; horizontal is 90 in its direction,
                    // 135 with the same direction held and 45 with the opposite held, e.g. a left
                    // jump with left held gives -(90*3)/2 = -135.
                    moveX = GameScreen.toFixed(90);
                    moveY = GameScreen.toFixed(90);
                    if ((this.stateFlags & 0x40) != 0x0) {
                        if ((GameScreen.buttonState & 0x4000000) != 0x0) {
                            moveX = -(moveX * 3) / 2;
                        }
                        else if ((GameScreen.buttonState & 0x8000000) != 0x0) {
                            moveX = -moveX / 2;
                        }
                        else {
                            moveX = -moveX;
                        }
                    }
                    else if ((GameScreen.buttonState & 0x4000000) != 0x0) {
                        moveX /= 2;
                    }
                    else if ((GameScreen.buttonState & 0x8000000) != 0x0) {
                        moveX = moveX * 3 / 2;
                    }
                }
                else {
                    // Standing jump: rise at 105 and steer at 70 either way.
                    moveY = GameScreen.toFixed(105);
                    if ((GameScreen.buttonState & 0x4000000) != 0x0) {
                        moveX = GameScreen.toFixed(-70);
                    }
                    else if ((GameScreen.buttonState & 0x8000000) != 0x0) {
                        moveX = GameScreen.toFixed(70);
                    }
                }
                // Second jump, once per airborne stretch since 0x100 is cleared only by the
                // grounded branch's ~0x3E0: the rise left becomes 75 plus half of what remained.
                if ((GameScreen.keysPressed & 0x1000000) != 0x0 && (this.stateFlags & 0x100) == 0x0) {
                    this.stateFlags |= 0x100;
                    this.stateFlags &= ~0x200;
                    this.jumpTimer = GameScreen.toFixed(75) + this.jumpTimer / 2;
                    this.jumpReleaseTime = -1;
                }
                // Pressing bit 0x2000000 cuts the rise short unless 0x200 is set.
                if ((GameScreen.keysPressed & 0x2000000) != 0x0 && (this.stateFlags & 0x200) == 0x0) {
                    this.jumpTimer = 0;
                }
                else {
                    this.jumpTimer -= GameScreen.fromFixedLong(fixedSeconds * moveY);
                }
                if (this.jumpTimer <= 0) {
                    moveY -= this.jumpTimer;
                    this.stateFlags &= ~0x20;
                    this.jumpTimer = 0;
                }
                this.floorY = this.posY + 8;
            }
            else {
                // Descending still allows the second jump; otherwise 0x800 is rebuilt each frame
                // and stays set only while jump is held and no attack runs.
                if ((GameScreen.keysPressed & 0x1000000) != 0x0 && (this.stateFlags & 0x100) == 0x0) {
                    this.stateFlags |= 0x100;
                    this.stateFlags &= ~0x200;
                    this.jumpTimer = GameScreen.toFixed(75) + this.jumpTimer / 2;
                    this.jumpReleaseTime = -1;
                }
                else {
                    this.stateFlags &= ~0x800;
                    if ((this.stateFlags & 0x70000) == 0x0 && (GameScreen.buttonState & 0x1000000) != 0x0) {
                        this.stateFlags |= 0x800;
                    }
                }
                // Fall at 65, or 1.5 times that with 0x2000000 held; horizontal follows the
                // running-jump pattern (90, 135 or 45), otherwise 70 either way or none.
                moveY = GameScreen.toFixed(-65);
                if ((GameScreen.buttonState & 0x2000000) != 0x0) {
                    moveY = moveY * 3 / 2;
                }
                if ((this.stateFlags & 0x40) != 0x0) {
                    if ((GameScreen.buttonState & 0x4000000) != 0x0) {
                        moveX = -GameScreen.toFixed(270) / 2;
                    }
                    else if ((GameScreen.buttonState & 0x8000000) != 0x0) {
                        moveX = -GameScreen.toFixed(90) / 2;
                    }
                    else {
                        moveX = GameScreen.toFixed(-90);
                    }
                }
                else if ((this.stateFlags & 0x80) != 0x0) {
                    if ((GameScreen.buttonState & 0x4000000) != 0x0) {
                        moveX = GameScreen.toFixed(90) / 2;
                    }
                    else if ((GameScreen.buttonState & 0x8000000) != 0x0) {
                        moveX = GameScreen.toFixed(270) / 2;
                    }
                    else {
                        moveX = GameScreen.toFixed(90);
                    }
                }
                else if ((GameScreen.buttonState & 0x4000000) != 0x0) {
                    moveX = GameScreen.toFixed(-70);
                }
                else if ((GameScreen.buttonState & 0x8000000) != 0x0) {
                    moveX = GameScreen.toFixed(70);
                }
                // With jump held, horizontal speed is scaled by glideScale, and with no direction
                // held the player drifts toward the facing side.
                if ((this.stateFlags & 0x800) != 0x0) {
                    if (moveX != 0) {
                        moveX = GameScreen.fromFixed(moveX * this.glideScale);
                    }
                    else if ((this.stateFlags & 0x4) != 0x0) {
                        moveX = -(70 * this.glideScale) / 4;
                    }
                    else {
                        moveX = 70 * this.glideScale / 4;
                    }
                    moveY = GameScreen.fromFixed(moveY << 9);
                }
            }
        }
        else {
            // Grounded: all jump flags clear, and attack, jump, walk or drop-through is handled in
            // that priority.
            this.stateFlags &= ~0x3E0;
            this.floorY = this.posY;
            // randomInt(2) == 0 picks attack 0x10000, otherwise 0x20000; the walk flags clear so
            // the attack plays in place.
            if ((GameScreen.keysPressed & 0x10000) != 0x0) {
                this.stateFlags &= ~0x3;
                if (GameScreen.randomInt(2) == 0) {
                    this.stateFlags |= 0x10000;
                }
                else {
                    this.stateFlags |= 0x20000;
                }
            }
            else if ((GameScreen.keysPressed & 0x1000000) != 0x0) {
                // A running jump (0x2 set) gets rise 45 and a 0x40 or 0x80 direction from the held
                // key; other jumps rise 70. Clearing 0x13 leaves the ground and stops walking.
                this.stateFlags &= ~0xC0;
                this.stateFlags |= 0x20;
                this.jumpReleaseTime = -1;
                this.jumpTimer = GameScreen.toFixed(45);
                if ((this.stateFlags & 0x2) != 0x0) {
                    if ((GameScreen.buttonState & 0x4000000) != 0x0) {
                        this.stateFlags |= 0x40;
                    }
                    else if ((GameScreen.buttonState & 0x8000000) != 0x0) {
                        this.stateFlags |= 0x80;
                    }
                }
                else {
                    this.jumpTimer = GameScreen.toFixed(70);
                }
                this.stateFlags &= ~0x13;
            }
            else if ((GameScreen.buttonState & 0xC000000) != 0x0) {
                this.stateFlags &= ~0x3;
                if ((this.stateFlags & 0x70000) == 0x0) {
                    // Walk at 80 either way, only while no attack runs; the run test below
                    // multiplies this by runScale.
                    if ((GameScreen.buttonState & 0x8000000) != 0x0) {
                        moveX = GameScreen.toFixed(80);
                        this.stateFlags |= 0x1;
                    }
                    else if ((GameScreen.buttonState & 0x4000000) != 0x0) {
                        moveX = GameScreen.toFixed(-80);
                        this.stateFlags |= 0x1;
                    }
                    else {
                        this.stateFlags &= ~0x3;
                    }
                    // autoRun inverts the run key (0x20000 or 0x2000000): with autoRun on, holding
                    // it walks. wasRunning records that a run happened, for the stop animation.
                    if ((this.stateFlags & 0x1) != 0x0 && (((GameScreen.buttonState & 0x20000) != 0x0 || (GameScreen.buttonState & 0x2000000) != 0x0) ^ GameScreen.autoRun)) {
                        this.stateFlags |= 0x2;
                        this.wasRunning = true;
                        moveX = GameScreen.fromFixed(moveX * this.runScale);
                    }
                }
            }
            else if ((GameScreen.buttonState & 0x2000000) != 0x0 && (GameScreen.keysPressed & 0x20000) != 0x0 && (GameScreen.tileMap[this.posX / 32][this.posY / 32] & 0x8000) != 0x0) {
                this.stateFlags &= ~0x70010;
                this.posY -= 33;
            }
        }
        // velocities become displacements for this frame
        moveX = (int)GameScreen.fromFixedLong(moveX * fixedSeconds);
        moveY = (int)GameScreen.fromFixedLong(moveY * fixedSeconds);
        // Keep the new position within x 64 to levelWidth-1 and y up to levelHeight-1 by rewriting
        // the move so it ends on the limit.
        if (this.posX + GameScreen.fromFixed(moveX) < 64) {
            moveX = GameScreen.toFixed(64 - this.posX);
        }
        else if (this.posX + GameScreen.fromFixed(moveX) >= GameScreen.levelWidth) {
            moveX = GameScreen.toFixed(GameScreen.levelWidth - this.posX - 1);
        }
        if (this.posY + GameScreen.fromFixed(moveY) >= GameScreen.levelHeight) {
            moveY = GameScreen.toFixed(GameScreen.levelHeight - this.posY - 1);
        }
        else if (this.posY + GameScreen.fromFixed(moveY) <= 0) {
            // Reaching y 0 stops there and sets 0x800000, the flag losing the last life also sets.
            moveY = GameScreen.toFixed(-this.posY);
            this.stateFlags |= 0x800000;
        }
        // Tiles are 32 by 32, and tileMap is indexed [column][row] from pixel coordinates.
        final int tileRow = this.posY / 32;
        int tileBelow = 0;
        // Tiles at the hitbox's left and right edges on the feet row, later tested for 0x100 to
        // keep a standing player grounded.
        final int baseTiles = GameScreen.tileMap[this.hitbox.left() / 32][this.hitbox.posY / 32] | GameScreen.tileMap[this.hitbox.right() / 32][this.hitbox.posY / 32];
        int column = this.posX / 32;
        final int row = this.posY / 32;
        int leftColumn = this.hitbox.left() / 32;
        int secondColumn = this.hitbox.right() / 32;
        int endRow = this.hitbox.bottom() / 32;
        // Clamp columns to 1..levelColumns-2 and endRow to 1..levelRows-2 so the endRow+1 lookups
        // stay inside tileMap.
        if (leftColumn < 1) {
            leftColumn = 1;
        }
        else if (leftColumn > GameScreen.levelColumns - 2) {
            leftColumn = GameScreen.levelColumns - 2;
        }
        if (column < 1) {
            secondColumn = 1;
        }
        else if (column > GameScreen.levelColumns - 2) {
            column = GameScreen.levelColumns - 2;
        }
        if (secondColumn < 1) {
            secondColumn = 1;
        }
        else if (secondColumn > GameScreen.levelColumns - 2) {
            secondColumn = GameScreen.levelColumns - 2;
        }
        if (endRow < 1) {
            endRow = 1;
        }
        else if (endRow > GameScreen.levelRows - 2) {
            endRow = GameScreen.levelRows - 2;
        }
        // With y upward, bottom() is the head's row, so these are the three tiles just above the
        // head.
        final int beyondTiles = GameScreen.tileMap[leftColumn][endRow + 1] | GameScreen.tileMap[column][endRow + 1] | GameScreen.tileMap[secondColumn][endRow + 1];
        // Ceiling: while rising, if a 0x4000 tile is above and the head would cross the tile
        // boundary, move only up to it and end the jump; e.g. head at offset 28 moving 6 gives 34
        // > 32, so it moves 4.
        if (this.jumpTimer > 0 && (beyondTiles & 0x4000) != 0x0 && this.hitbox.bottom() % 32 + GameScreen.fromFixed(moveY) > 32) {
            moveY = GameScreen.toFixed(32 - this.hitbox.bottom() % 32);
            this.stateFlags &= ~0x2E0;
            this.jumpTimer = 0;
        }
        int leftTiles = 0;
        // Side samples at the head, feet+4 and middle rows, skipped beside the map's edge columns.
        if (this.hitbox.left() / 32 > 0) {
            leftTiles = GameScreen.tileMap[this.hitbox.left() / 32][this.hitbox.bottom() / 32] | GameScreen.tileMap[this.hitbox.left() / 32][(this.hitbox.posY + 4) / 32] | GameScreen.tileMap[this.hitbox.left() / 32][this.hitbox.midY() / 32];
        }
        int rightTiles = 0;
        if (this.hitbox.right() / 32 < GameScreen.levelColumns - 2) {
            rightTiles = GameScreen.tileMap[this.hitbox.right() / 32][this.hitbox.bottom() / 32] | GameScreen.tileMap[this.hitbox.right() / 32][(this.hitbox.posY + 4) / 32] | GameScreen.tileMap[this.hitbox.right() / 32][this.hitbox.midY() / 32];
        }
        // A move crossing the edge of the hitbox's current column is cancelled when that side's
        // samples carry 0x2000 (0x1000 on the right), and the player faces the wall.
        if (moveX < 0 && this.hitbox.left() % 32 + GameScreen.fromFixed(moveX) < 0 && (leftTiles & 0x2000) != 0x0) {
            this.stateFlags &= ~0xC;
            this.stateFlags |= 0x4;
            moveX = 0;
        }
        if (moveX > 0 && this.hitbox.right() % 32 + GameScreen.fromFixed(moveX) > 32 && (rightTiles & 0x1000) != 0x0) {
            this.stateFlags &= ~0xC;
            this.stateFlags |= 0x8;
            moveX = 0;
        }
        // Descending: take the highest ground under the centre and both hitbox edges at the new x;
        // if it is above where the move would end, snap onto it and become grounded, e.g. ground
        // 96, posY 100, move -10 gives a move of -4.
        if ((this.stateFlags & 0x10) == 0x0) {
            if (moveY < 0) {
                final int landY = Math.max(Math.max(GameScreen.findGroundBelow(this.posX + GameScreen.fromFixed(moveX), this.posY), GameScreen.findGroundBelow(this.hitbox.left() + GameScreen.fromFixed(moveX), this.posY)), GameScreen.findGroundBelow(this.hitbox.right() + GameScreen.fromFixed(moveX), this.posY));
                if (landY > this.posY + GameScreen.fromFixed(moveY)) {
                    moveY = GameScreen.toFixed(landY - this.posY);
                    this.stateFlags |= 0x10;
                    this.stateFlags &= ~0x2E0;
                }
            }
        }
        else if (moveY == 0 && moveX != 0) {
            // follow the surface height while walking
            final int surfaceY = GameScreen.findGroundBelow(this.posX + GameScreen.fromFixed(moveX), this.posY + 4);
            // Ground more than 8 below is a ledge: leave the ground and fall next frame.
            if (surfaceY < this.posY - 8) {
                this.stateFlags &= ~0x10;
            }
            else {
                // Higher ground ahead slows the step to 3/4, lower ground speeds it to 115/100,
                // and posY snaps to the surface.
                if (this.posY < surfaceY) {
                    moveX = GameScreen.fromFixed(moveX * this.slopeSlowScale);
                }
                else if (this.posY > surfaceY) {
                    moveX = GameScreen.fromFixed(moveX * this.slopeBoostScale);
                }
                this.posY = surfaceY;
            }
        }
        else if ((baseTiles & 0x100) != 0x0) {
            int groundY;
            if (this.jumpTimer <= 0 && (groundY = GameScreen.findGroundY(this.posX, tileRow)) == -1) {
                groundY = GameScreen.findGroundY(this.hitbox.left(), tileRow);
            }
        }
        else {
            // Standing without a 0x100 tile under the feet ends grounding, so the next update
            // descends.
            this.stateFlags &= ~0x10;
        }
        // The hitbox follows only now; every collision check above used the old position.
        this.posX += GameScreen.fromFixed(moveX);
        this.posY += GameScreen.fromFixed(moveY);
        this.hitbox.setPosition(this.posX, this.posY);
        // column and row come from before the move. Bit 0x100000 records the position in
        // GameScreen.startX/startY and rewrites the tile; bit 0x200000 sets flag 0x1000000. startY
        // rounds up to the next tile boundary, e.g. posY 70 gives 32*(2+1) = 96.
        tileBelow = GameScreen.tileMap[column][row + 1];
        if ((tileBelow & 0x100000) != 0x0) {
            GameScreen.startX = this.posX;
            GameScreen.startY = 32 * (this.posY / 32 + 1);
            GameScreen.tileMap[column][row + 1] = 1048700;
        }
        else if ((tileBelow & 0x200000) != 0x0) {
            this.stateFlags |= 0x1000000;
        }
        // Facing follows the move, forced by a running-jump direction; it is frozen while airborne
        // with hurtTimer 1-2000, after the first 500 of the 2500 window.
        if (moveX != 0 && (this.hurtTimer <= 0 || this.hurtTimer > 2000 || (this.stateFlags & 0x10) != 0x0)) {
            this.stateFlags &= ~0xC;
            if ((this.stateFlags & 0x80) != 0x0) {
                this.stateFlags |= 0x8;
            }
            else if ((this.stateFlags & 0x40) != 0x0 || moveX <= 0) {
                this.stateFlags |= 0x4;
            }
            else {
                this.stateFlags |= 0x8;
            }
        }
        // Attack phases by timer, which render sets from the animation time: below 240 no box,
        // 240-499 the box sits in front, 500-800 sets 0x80000 (attack 0x10000 also spawns
        // WorldObject kind 10 at the box), past 800 the attack ends.
        if ((this.stateFlags & 0x70000) != 0x0) {
            if (this.timer > 800) {
                this.stateFlags &= ~0xF0000;
                this.effectBox.boxWidth = -1;
            }
            else if (this.timer >= 500) {
                if ((this.stateFlags & 0x10000) != 0x0) {
                    WorldObject.spawn(10, this.effectBox.posX + this.effectBox.boxWidth / 2, this.effectBox.posY);
                }
                this.stateFlags |= 0x80000;
            }
            else if (this.timer >= 240) {
                switch (this.stateFlags & 0x70000) {
                    case 0x10000: {
                        // setBounds stores the forward offset (23 or 24) in posX, turned into an
                        // absolute x just below.
                        this.effectBox.setBounds(24, this.posY, 16, 21);
                        break;
                    }
                    case 0x20000: {
                        this.effectBox.setBounds(23, this.posY + 10, 16, 16);
                        break;
                    }
                    case 0x40000: {
                        this.effectBox.setBounds(24, this.posY, 16, 16);
                        break;
                    }
                    default: {
                        this.effectBox.setBounds(24, this.posY, 16, 21);
                        break;
                    }
                }
                // Facing left mirrors the offset: posX 100 gives 100-24-16 = 60; facing right
                // gives 124.
                if ((this.stateFlags & 0x4) != 0x0) {
                    this.effectBox.posX = this.posX - this.effectBox.posX - this.effectBox.boxWidth;
                }
                else {
                    this.effectBox.posX = this.posX + this.effectBox.posX;
                }
            }
            else {
                this.effectBox.boxWidth = -1;
            }
        }
        // On difficulty above 0, being hurt cancels any attack every frame.
        if (this.hurtTimer > 0 && GameScreen.difficulty > 0) {
            this.stateFlags &= ~0x70000;
        }
        // The three attacks are 0x1500702, 0x1500603 and 0x1500704: sheets 2, 3 and 4 at 80 per
        // frame.
        if ((this.stateFlags & 0x70000) != 0x0) {
            if ((this.stateFlags & 0x10000) != 0x0) {
                this.animId = 22021890;
            }
            else if ((this.stateFlags & 0x20000) != 0x0) {
                this.animId = 22021635;
            }
            else if ((this.stateFlags & 0x40000) != 0x0) {
                this.animId = 22021892;
            }
        }
        else if ((this.stateFlags & 0x10) != 0x0) {
            // Running uses the walk sheet at 42 per frame (0x2A0001), walking at 84. Stopping
            // after a run shows the tired sheet (0xF00006) until timer passes 3500, then the wait
            // sheet (0xA00000).
            if (moveX != 0) {
                if ((this.stateFlags & 0x2) != 0x0) {
                    this.animId = 2752513;
                }
                else {
                    this.animId = 5505025;
                }
            }
            else if (this.wasRunning) {
                this.animId = 15728646;
                this.wasRunning = false;
            }
            else if (this.animId != 15728646) {
                this.animId = 10485760;
            }
            else if (this.timer > 3500) {
                this.animId = 10485760;
            }
        }
        else if (moveY > 0) {
            // Rising uses the jump sheet: 80 per frame after a second jump, 240 in a running jump,
            // 160 otherwise.
            if ((this.stateFlags & 0x100) != 0x0) {
                this.animId = 810572293;
            }
            else if ((this.stateFlags & 0xC0) != 0x0) {
                this.animId = 15728645;
            }
            else {
                this.animId = 27306501;
            }
        }
        else if ((this.stateFlags & 0x800) != 0x0) {
            // The falling sheet runs at 80 per frame with jump held, 64 in a plain descent.
            this.animId = 558896391;
        }
        else if (moveY <= 0) {
            this.animId = 289433095;
        }
    }

    /**
     * Draws sprites[animId & 0xff] with its bottom centre at posX, posY, mirrored when facing left,
     * at one frame per (bits 16-23 of animId) ms of the time in the animation. shownAnimId keeps
     * the animId last drawn and animTime the time since it began.
     */
    public final void render(final Graphics graphics, final long elapsed) {
        if (this.animId != this.shownAnimId) {
            this.shownAnimId = this.animId;
            this.animTime = 0;
        }
        final int index = this.animId & 0xff;
        final Sprite sprite = this.sprites[index];
        // Frame = animation time over time per frame, wrapped by the frame count; e.g. walk at 84
        // with 8 frames shows frame 3 at animTime 300.
        sprite.setFrame(this.animTime / ((this.animId >> 16) & 0xff) % this.frameCounts[index]);
        sprite.setTransform((this.stateFlags & 0x4) != 0x0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        sprite.defineReferencePixel(this.frameWidths[index] / 2, this.frameHeights[index]);
        // The camera maps to screen centre and y is flipped, so larger posY draws higher.
        sprite.setRefPixelPosition(GameScreen.screenWidth / 2 + this.posX - GameScreen.cameraX, GameScreen.screenHeight / 2 - (this.posY - GameScreen.cameraY));
        // Blinks every 100 ms while hurt.
        if (this.hurtTimer <= 0 || (this.hurtTimer / 100 & 0x1) == 0x0) {
            sprite.paint(graphics);
        }
        this.animTime += elapsed;
        // update reads timer for an attack's phases and for the stop animation's return to
        // waiting after 3500. On a new attack's first frame it still holds what this frame left,
        // so it stays 0 otherwise, and the stop animation's time shows only once past 3500.
        if ((this.stateFlags & 0x70000) != 0x0 || (this.animId == 15728646 && this.animTime > 3500)) {
            this.timer = this.animTime;
        }
        else {
            this.timer = 0;
        }
    }
}
