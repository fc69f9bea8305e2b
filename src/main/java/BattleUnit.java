/*
 * Builds and runs one battle unit whose stats, size, hit box and sprite names come from a packed
 * record in GameData.unitData. The constructor reads that record in a fixed field order through
 * readByte, readShort and readName, each advancing readCursor, then loads walk frames and lazily
 * loads effect images shared by all units. Each frame, update advances the action and HP-bar
 * timers, while render advances the text timer, tick and effect counters, draws shadow, HP bar,
 * body sprite and overlays, then stores the position so the next render can tell whether the unit
 * moved. startAction, setDirection and the move methods change the state that render later reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleUnit {
    int attributeType;
    int magicDefense;
    int stamina = 300;
    /**
     * Current health; render scales the HP bar by hp/maxHp, so maxHp must be nonzero whenever the
     * bar is showing.
     */
    int hp;
    int maxHp;
    int magicPoints = 100;
    int idleTimer = 100;
    int reserve = 100;
    int attackSpeed = 100;
    int attackPower;
    int defense;
    int hitChance = 70;
    int attackCount;
    int frameMode;
    int attackInterval;
    int walkDuration;
    int waitTime;
    int debuffType;
    /**
     * Only read for kind 17, where values 4 to 9 pick a draw offset; any other variant of kind 17
     * draws no body.
     */
    int variant;
    /**
     * Index of this unit's record in the packed table; render also draws extra icons for kinds 2
     * and 14.
     */
    int kind;
    int type;
    String name;
    /**
     * Skill used by action type 3: skill 0 restarts the spark overlay and skill 1 the barrier
     * overlay.
     */
    int skillIndex;
    boolean active;
    boolean collidable;
    /**
     * Value 1 changes recoil length, recoil distance, skill cost and the idle poses in render; any
     * other value is handled as the opposing group.
     */
    int side;
    private boolean showingText;
    int textDuration;
    int textTimer;
    String[] textLines;
    boolean enabled = true;
    /**
     * Set to 1 when startAction begins an action and back to 0 when update ends it; render only
     * applies recoil while it is 1.
     */
    public int actionState = 0;
    public byte actionType = 0;
    /**
     * Advanced by GameData.frameTime on each update; startAction may begin a new action only once
     * it reaches actionDuration.
     */
    int actionTimer;
    int actionDuration;
    int width;
    int height;
    int walkFrameCount;
    int walkSpeed;
    public boolean flying;
    /**
     * Selects the draw path in render: 0 uses one strip of frames per direction, 1 picks frames by
     * how many images were loaded.
     */
    int directionMode;
    /**
     * Pair set only by diagonal presets 5 to 8; cardinal presets leave the previous pair in place.
     */
    byte[] frameIndices = new byte[2];
    /**
     * Above 4, vertical steps in both move methods are halved.
     */
    int counterAttackState;
    String spritePath;
    String altSpritePath;
    /**
     * Offset counters that moveWithinBounds checks against its bounds; they are separate from x
     * and y.
     */
    int velX;
    int velY;
    int x;
    int y;
    /**
     * Column within the current direction's strip, advanced by moveOneStep and used by
     * directionMode 0.
     */
    int animFrame;
    /**
     * Cardinal values 1 to 4 drive movement and drawing: moveOneStep moves up for 1, right for 2,
     * down for 3 and left for 4.
     */
    byte direction;
    // The last preset (1 down, 2 left, 3 up, 4 right, 5-8 diagonals): the way Effect fires.
    byte facingDir;
    Image[] walkFrames;
    /**
     * Static images are loaded once by the first unit constructed and then shared by every unit.
     */
    static Image[] sparkFrames;
    static Image[] barrierFrames;
    static Image lvIcon;
    static Image weaponIcon;
    static Image shieldIcon;
    /**
     * Spark overlay shows while this is below 50; reset sets it to 200 so nothing shows until
     * skill 0 restarts it.
     */
    int animationCounter;
    /**
     * Barrier overlay shows while this is below 30 times the barrier skill level; reset sets 200
     * to keep it hidden.
     */
    int barrierTimer;
    boolean blinkPhase;
    /**
     * Hit box relative to x and y, used by isHitAt and for the shadow ellipse.
     */
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    int tick;
    /**
     * Position at the end of the previous render; a difference marks the unit as moving for walk
     * animation.
     */
    int prevX;
    int prevY;
    int spriteFrame;
    /**
     * The bar shows while this is from 0 to 999; starting at 2000 keeps it hidden until showHpBar
     * zeroes it.
     */
    int hpBarTimer = 2000;
    /**
     * Recoil offsets set by setDirection and added to the sprite position during the first renders
     * of an action.
     */
    byte drawOffsetDirX;
    byte drawOffsetDirY;
    int readCursor;
    /**
     * One row of frame numbers per direction group for 9-frame sheets; each row steps out and
     * back, as in 2, 5, 8, 5.
     */
    int[][] walkFrameIndices = {{2, 5, 8, 5}, {0, 3, 6, 3}, {1, 4, 7, 4}};
    ResourcePack resources;

    /**
     * Copies only placement, side, direction, hit box and walk speed. Stats, sprites and timers
     * keep their field defaults.
     */
    public BattleUnit(BattleUnit src) {
        this.side = src.side;
        this.x = src.x;
        this.y = src.y;
        this.hitOffsetX = src.hitOffsetX;
        this.hitOffsetY = src.hitOffsetY;
        this.hitWidth = src.hitWidth;
        this.hitHeight = src.hitHeight;
        this.walkSpeed = src.walkSpeed;
        this.direction = src.direction;
    }

    /**
     * Reads the record from GameData.unitData, so that table and GameData.unitRecordSize must be
     * ready first; the fields read span 44 bytes from the record start.
     */
    public BattleUnit(int kind, int variant, int type) {
        this.type = type;
        this.kind = kind;
        this.variant = variant;
        // each unit has a fixed-size record in the packed unit table
        this.readCursor = 2 + (this.kind * GameData.unitRecordSize);
        // Skips one byte; the read order must match the record layout exactly, since every later
        // field depends on the cursor position.
        readByte();
        this.directionMode = readByte();
        this.hp = readShort();
        this.maxHp = readShort();
        this.attackPower = readShort();
        this.defense = readShort();
        this.width = readByte();
        this.height = readByte();
        // Skips one more byte between height and walkFrameCount.
        readByte();
        this.walkFrameCount = readByte();
        this.walkSpeed = readByte();
        byte flyingFlag = readByte();
        if (flyingFlag == 1) {
            this.flying = true;
        }
        this.hitOffsetX = readByte();
        this.hitOffsetY = readByte();
        this.hitWidth = readByte();
        this.hitHeight = readByte();
        // Raises the hit box top by 4 and adds 2 to its height, so the bottom edge ends 2 px
        // higher: offset 10 and height 12 become 6 and 14, bottom 22 becomes 20.
        this.hitOffsetY -= 4;
        this.hitHeight += 2;
        this.spritePath = readName();
        this.altSpritePath = readName();
        this.name = readName();
        // Frames load from the stage pack when it reports the sprite path at index 0 or more, and
        // otherwise from the common pack.
        if (GameData.stagePack.indexOf(this.spritePath) >= 0) {
            this.resources = GameData.stagePack;
        } else {
            this.resources = GameData.commonPack;
        }
        // Splits the sprite image into frames of the record's width and height; render indexes
        // this array by direction and frame count.
        this.walkFrames = GameMain.instance.loadFrames(this.resources, this.spritePath, this.width, this.height, false);
        if (sparkFrames == null) {
            sparkFrames = GameData.splitFrames(GameData.commonPack.loadImage("/m0.png"), 50, 40);
        }
        if (barrierFrames == null) {
            barrierFrames = GameData.splitFrames(GameData.commonPack.loadImage("/m1.png"), 30, 43);
        }
        if (lvIcon == null) {
            lvIcon = GameData.commonPack.loadImage("/hth.png");
        }
        if (weaponIcon == null) {
            weaponIcon = GameData.commonPack.loadImage("/hwh.png");
        }
        if (shieldIcon == null) {
            shieldIcon = GameData.commonPack.loadImage("/huiw.png");
        }
        // Puts the unit at the origin facing 1 and pushes both effect timers past their display
        // limits so no overlay shows at first.
        reset();
    }

    /**
     * Returns the byte as signed, so record values from 128 to 255 come back negative.
     */
    private byte readByte() {
        byte b = GameData.unitData[this.readCursor];
        this.readCursor++;
        return b;
    }

    /**
     * Big-endian unsigned 16-bit value: bytes 0x01 and 0x2C give 256 + 44 = 300, and the result is
     * always 0 to 65535.
     */
    private int readShort() {
        int high = GameData.unitData[this.readCursor] & 255;
        this.readCursor++;
        int low = GameData.unitData[this.readCursor] & 255;
        this.readCursor++;
        return (high << 8) | low;
    }

    /**
     * Takes a fixed 8-byte field, decoded with the platform default encoding and trimmed; a blank
     * field gives null, and "abc" gives "/abc".
     */
    private String readName() {
        String str = new String(GameData.unitData, this.readCursor, 8);
        this.readCursor += 8;
        str = str.trim();
        if (str.length() <= 0) {
            return null;
        }
        return "/" + str;
    }

    public final void reset() {
        this.y = 0;
        this.x = 0;
        this.velY = 0;
        this.velX = 0;
        // Sets the direction without calling setDirection, so any recoil offsets from before stay
        // as they were.
        this.direction = 1;
        this.collidable = true;
        this.active = true;
        this.barrierTimer = 200;
        this.animationCounter = 200;
    }

    /**
     * Only restarts the timer; update advances it and render draws the bar while it stays below
     * 1000.
     */
    public final void showHpBar() {
        this.hpBarTimer = 0;
    }

    /**
     * Wraps to two thirds of the screen width; render counts textTimer up to duration and then
     * hides the text.
     */
    public final void showText(String str, int duration) {
        this.textLines = GameData.wrapText(str, (ScreenInfo.width * 2) / 3);
        this.textDuration = duration;
        this.showingText = true;
    }

    public final void hideText() {
        this.showingText = false;
        // Also changes the shared GameData.uiState, so hiding any unit's text affects global UI
        // state.
        GameData.uiState = 3;
    }

    /**
     * Begins an action only when none is running and the previous duration has passed; other calls
     * are ignored without effect.
     */
    public final void startAction(byte newAction, int duration) {
        if (this.actionType == 0) {
            if (this.actionTimer >= this.actionDuration) {
                this.actionType = newAction;
                this.actionDuration = duration;
                this.actionTimer = 0;
                this.actionState = 1;
                this.tick = 0;
                // Type 1 hands off to GameMain.performAttack and type 3 casts a skill; any other
                // type only starts the timers.
                switch (this.actionType) {
                    case 1:
                        GameMain.instance.performAttack(this);
                        return;
                    case 3:
                        // Cost comes from column 5 of this unit's skill entry, but the mode comes
                        // from column 1 of GameData.currentSkill.
                        int cost = GameData.skillValue(this.skillIndex, 5);
                        int mode = GameData.skillValue(GameData.currentSkill, 1);
                        // Units whose side is not 1 always cast skill 2 at no cost.
                        if (this.side != 1) {
                            cost = 0;
                            this.skillIndex = 2;
                        }
                        // Side-1 units need enough MP; with 20 MP and a cost of 30 no skill is
                        // cast and a text line shows for 500.
                        if (this.magicPoints >= cost) {
                            if (this.skillIndex == 0) {
                                // These effect timers restart before the mode check, so the spark
                                // or barrier shows even when no Effect is spawned and no MP
                                // is spent.
                                this.animationCounter = 0;
                            } else if (this.skillIndex == 1) {
                                this.barrierTimer = 0;
                            }
                            // Only modes 1 and 2 spawn an Effect and spend MP; any other mode ends
                            // here with the timers already restarted.
                            if (mode == 2 || mode == 1) {
                                // healing skill is not used when the hero is at full health
                                if (this.skillIndex != 0 || GameData.hero.hp < GameData.hero.maxHp) {
                                    Effect effect = new Effect((byte) 0, this, GameMain.instance, this.x, this.y);
                                    GameData.effects.addElement(effect);
                                    // MP is subtracted only after the Effect is queued in
                                    // GameData.effects.
                                    this.magicPoints -= cost;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        showText("魔法不足", 500);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Call once per frame; both timers advance by GameData.frameTime.
     */
    public final void update() {
        this.actionTimer += GameData.frameTime;
        this.hpBarTimer += GameData.frameTime;
        if (this.actionType != 0) {
            if (this.actionTimer == GameData.frameTime * 5) {
                startAction(this.actionType, 0);
            } else if (this.actionTimer == GameData.frameTime * 10) {
                startAction(this.actionType, 0);
            }
            // Ends the action once its timer reaches the duration: with duration 300 and frameTime
            // 100 it clears on the third update, and duration 0 clears on the first.
            if (this.actionTimer >= this.actionDuration) {
                this.actionType = 0;
                this.actionState = 0;
            }
        }
    }

    /**
     * Draws nothing unless showText is active; textLines must be set while showingText is true.
     */
    public final void renderText(Graphics graphics) {
        if (this.showingText) {
            int i;
            // Stacks the lines upward from the unit's top, reserving 15 px per line and drawing
            // them 14 px apart.
            int top = this.y + (GameMain.instance.cameraY - (this.textLines.length * 15));
            graphics.setColor(0);
            for (i = 0; i < this.textLines.length; i++) {
                // Centres each line on screen, then shifts it by half the unit centre's offset
                // from screen centre: on a 240 px screen with the centre at 160, the shift is (160
                // - 120) / 2 = 20.
                GameMain.instance.drawText(graphics, this.textLines[i],
                        (ScreenInfo.width - GameData.textWidth(this.textLines[i], ScreenInfo.font)) / 2
                                + (GameMain.instance.cameraX + this.x + this.width / 2 - ScreenInfo.width / 2) / 2,
                        top + (i * 14), 0, 16776960);
            }
        }
    }

    /**
     * Also advances state: text expiry, tick and both effect counters move on only when the unit
     * is rendered.
     */
    public final void render(Graphics graphics, int offsetX, int offsetY) {
        int walkPhase = 0;
        int walkStep = 0;
        boolean moving = false;
        if (this.showingText) {
            this.textTimer += GameData.frameTime;
            if (this.textTimer > this.textDuration) {
                hideText();
                this.textLines = null;
                this.textTimer = 0;
            }
        }
        // tick drives recoil length, walk phases and overlay frames, so animation speed follows
        // render calls.
        this.tick++;
        this.animationCounter++;
        this.barrierTimer++;
        this.blinkPhase = !this.blinkPhase;
        int drawX = this.x + offsetX;
        int drawY = this.y + offsetY;
        int shakeX;
        byte shakeY;
        // tick is zeroed when an action starts and incremented just above. Recoil therefore shows
        // for the first 2 renders of a unit whose side is not 1, and for the first 5 renders of
        // a side-1 unit.
        if (this.actionState == 1 && this.tick <= 2 && this.side != 1) {
            shakeX = this.drawOffsetDirX;
            shakeY = this.drawOffsetDirY;
        } else {
            shakeY = 0;
            shakeX = 0;
        }
        if (this.actionState == 1 && this.tick <= 5 && this.side == 1) {
            shakeX = this.drawOffsetDirX;
            shakeY = this.drawOffsetDirY;
        }
        graphics.setColor(0);
        // Shadow ellipse under the hit box, 6 px lower and 3 px shorter than the box.
        graphics.fillArc(this.x + offsetX + this.hitOffsetX, this.y + offsetY + this.hitOffsetY + 6, this.hitWidth, this.hitHeight - 3, 0, 360);
        if (this.hpBarTimer >= 0 && this.hpBarTimer < 1000) {
            graphics.setColor(16711680);
            // The bar is 20 px wide and centred over the sprite: hp 150 of 300 gives a 10 px fill,
            // and width 16 starts it 2 px left of drawX.
            graphics.fillRect(drawX - ((20 - this.width) / 2), drawY - 3, (this.hp * 20) / this.maxHp, 3);
            graphics.setColor(0);
            graphics.drawRect(drawX - ((20 - this.width) / 2) - 1, drawY - 4, 21, 4);
        }
        // Movement is judged against the position saved at the end of the previous render, so a
        // unit moved twice between renders counts once.
        if (this.prevX != this.x || this.prevY != this.y) {
            walkPhase = this.tick % 2;
            walkStep = this.tick % 4;
            moving = true;
        }
        switch (this.directionMode) {
            case 0:
                // Strip index: direction 3, 3 frames per direction and animFrame 1 give (3 - 1) *
                // 3 + 1 = 7, clamped to the last loaded frame.
                this.spriteFrame = ((this.direction - 1) * this.walkFrameCount) + this.animFrame;
                if (this.spriteFrame >= this.walkFrames.length) {
                    this.spriteFrame = this.walkFrames.length - 1;
                }
                // Kind 17 cycles the first three frames with a per-variant offset; other kinds
                // draw the strip frame.
                if (this.kind != 17) {
                    graphics.drawImage(this.walkFrames[this.spriteFrame], drawX + shakeX, drawY + shakeY, 20);
                    // Kind 2 shows one of three icons picked by GameMain.iconMode; kind 14 shows
                    // only the first icon, in mode 0.
                    if (this.kind == 2) {
                        if (GameMain.instance.iconMode == 0) {
                            graphics.drawImage(lvIcon, drawX + shakeX + 4, drawY + shakeY - 17, 20);
                        } else if (GameMain.instance.iconMode == 1) {
                            graphics.drawImage(weaponIcon, drawX + shakeX + 1, drawY + shakeY - 17, 20);
                        } else if (GameMain.instance.iconMode == 2) {
                            graphics.drawImage(shieldIcon, drawX + shakeX + 2, drawY + shakeY - 17, 20);
                        }
                    }
                    if (this.kind == 14 && GameMain.instance.iconMode == 0) {
                        graphics.drawImage(lvIcon, drawX + shakeX + 4, drawY + shakeY - 17, 20);
                    }
                } else if (this.variant == 4) {
                    graphics.drawImage(this.walkFrames[this.tick % 3], drawX + shakeX, drawY + shakeY + 5, 20);
                } else if (this.variant == 5) {
                    graphics.drawImage(this.walkFrames[this.tick % 3], drawX + shakeX + 4, drawY + shakeY + 5, 20);
                } else if (this.variant == 6) {
                    graphics.drawImage(this.walkFrames[this.tick % 3], drawX + shakeX + 2, drawY + shakeY + 3, 20);
                } else if (this.variant == 7) {
                    graphics.drawImage(this.walkFrames[this.tick % 3], drawX + shakeX, drawY + shakeY + 4, 20);
                } else if (this.variant == 8) {
                    graphics.drawImage(this.walkFrames[this.tick % 3], drawX + shakeX + 4, drawY + shakeY + 4, 20);
                } else if (this.variant == 9) {
                    graphics.drawImage(this.walkFrames[this.tick % 3], drawX + shakeX + 2, drawY + shakeY + 2, 20);
                }
                break;
            // The frame layout is chosen from the number of loaded images, 3, 4, 9 or 10; any
            // other count draws no body.
            case 1: {
                int frame = 0;
                int standFrame = 0;
                int transform = 0;
                switch (this.walkFrames.length) {
                    // Three images: direction 4 reuses frame 1 mirrored, as the drawRotated call
                    // maps 8192 to a mirror.
                    case 3:
                        switch (this.direction) {
                            case 1:
                                frame = 0;
                                break;
                            case 2:
                                frame = 1;
                                break;
                            case 3:
                                frame = 2;
                                break;
                            case 4:
                                frame = 1;
                                transform = 8192;
                                break;
                            default:
                                break;
                        }
                        drawRotated(graphics, this.walkFrames[frame], drawX + shakeX, drawY + shakeY, transform);
                        break;
                    // Four images: walkPhase is 0 when still, so 1 and 3 flip mirroring only while
                    // moving, and 2 and 4 alternate frames 1 and 2.
                    case 4:
                        switch (this.direction) {
                            case 1:
                                frame = 0;
                                if (walkPhase != 0) {
                                    transform = 8192;
                                    break;
                                }
                                transform = 0;
                                break;
                            case 2:
                                frame = walkPhase + 1;
                                break;
                            case 3:
                                frame = 3;
                                if (walkPhase != 0) {
                                    transform = 8192;
                                    break;
                                }
                                transform = 0;
                                break;
                            case 4:
                                frame = walkPhase + 1;
                                transform = 8192;
                                break;
                            default:
                                break;
                        }
                        drawRotated(graphics, this.walkFrames[frame], drawX + shakeX, drawY + shakeY, transform);
                        break;
                    // Nine images: walkStep is 0 when still, so a unit that stops shows column 0
                    // of its row, such as frame 0 for direction 1.
                    case 9:
                        switch (this.direction) {
                            case 1:
                                // Direction 1 walking with walkStep 2 reads row 1, column 2, which
                                // is frame 6.
                                frame = this.walkFrameIndices[1][walkStep];
                                standFrame = this.walkFrameIndices[1][0];
                                break;
                            case 2:
                                frame = this.walkFrameIndices[2][walkStep];
                                standFrame = this.walkFrameIndices[2][1];
                                break;
                            case 3:
                                frame = this.walkFrameIndices[0][walkStep];
                                standFrame = this.walkFrameIndices[0][2];
                                break;
                            case 4:
                                frame = this.walkFrameIndices[2][walkStep];
                                standFrame = this.walkFrameIndices[2][1];
                                transform = 8192;
                                break;
                            default:
                                break;
                        }
                        // standing pose once idle long enough with no key held
                        if (GameMain.instance.idleTicks >= 10 && !GameData.keyUp && !GameData.keyDown && !GameData.keyLeft
                                && !GameData.keyRight && !GameData.keyFire && !GameData.keySoftLeft && !GameData.keySoftRight) {
                            drawRotated(graphics, this.walkFrames[standFrame], drawX + shakeX, drawY + shakeY, transform);
                            break;
                        }
                        drawRotated(graphics, this.walkFrames[frame], drawX + shakeX, drawY + shakeY, transform);
                        break;
                    // Ten images: walk frames cycle on tick even when not moving, so the later
                    // branches decide what is shown.
                    case 10:
                        switch (this.direction) {
                            case 1:
                                if (this.tick % 2 == 0) {
                                    frame = 0;
                                    break;
                                }
                                frame = 1;
                                break;
                            case 2:
                                if (this.tick % 3 == 0) {
                                    frame = 2;
                                    break;
                                }
                                if (this.tick % 3 == 1) {
                                    frame = 3;
                                    break;
                                }
                                frame = 4;
                                break;
                            case 3:
                                if (this.tick % 2 == 0) {
                                    frame = 5;
                                    break;
                                }
                                frame = 6;
                                break;
                            case 4:
                                if (this.tick % 3 == 0) {
                                    frame = 2;
                                } else if (this.tick % 3 == 1) {
                                    frame = 3;
                                } else {
                                    frame = 4;
                                }
                                transform = 8192;
                                break;
                            default:
                                break;
                        }
                        // With 10 frames, an idle side-1 unit uses stand frames 7–9 (8 mirrored
                        // for left), nudged 2 px in side views. During an action it holds the last
                        // walk frame for that direction.
                        if (!moving && this.actionType == 0 && this.side == 1) {
                            if (this.direction == 1) {
                                frame = 7;
                            } else if (this.direction == 2) {
                                frame = 8;
                            } else if (this.direction == 3) {
                                frame = 9;
                            } else if (this.direction == 4) {
                                frame = 8;
                                transform = 8192;
                            }
                            if (this.direction == 2 || this.direction == 4) {
                                shakeX += 2;
                            }
                            drawRotated(graphics, this.walkFrames[frame], drawX + shakeX, drawY + shakeY, transform);
                            break;
                        }
                        if (!moving && this.actionType != 0 && this.side == 1) {
                            if (this.direction == 1) {
                                frame = 1;
                            } else if (this.direction == 3) {
                                frame = 6;
                            } else if (this.direction == 2) {
                                frame = 4;
                            } else if (this.direction == 4) {
                                frame = 4;
                                transform = 8192;
                            }
                            drawRotated(graphics, this.walkFrames[frame], drawX + shakeX, drawY + shakeY, transform);
                            break;
                        }
                        // A unit that is not on side 1 and not moving reaches here and draws no
                        // body frame.
                        if (moving) {
                            if (this.direction == 4) {
                                // Left-facing frames draw 10 px further left; frame 4 then moves 7
                                // px back, for a net shift of 3 px.
                                shakeX -= 10;
                            }
                            if (this.direction == 4 && frame == 4) {
                                drawRotated(graphics, this.walkFrames[frame], drawX + shakeX + 7, drawY + shakeY, transform);
                            } else {
                                drawRotated(graphics, this.walkFrames[frame], drawX + shakeX, drawY + shakeY, transform);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Counter runs 1 to 49 over the renders after a restart, so the spark shows 49 times,
        // cycling seven frames.
        if (this.animationCounter < 50) {
            graphics.drawImage(sparkFrames[this.tick % 7], drawX + shakeX - 15, drawY + shakeY, 20);
        }
        // Needs GameData.barrierOn as well; barrier level 2 allows counters 1 to 59, about 60
        // renders.
        if (this.barrierTimer < 30 * GameData.skillLevels[1] && GameData.barrierOn) {
            graphics.drawImage(barrierFrames[this.tick % 2], drawX + shakeX - 6, drawY + shakeY - 8, 20);
        }
        // Saved last, after every draw, so the next render compares against this frame's final
        // position.
        this.prevX = this.x;
        this.prevY = this.y;
    }

    /**
     * Moves only while the matching counter is strictly inside its bound; a counter may pass the
     * bound by one step, as velY 2 with minY 0 and step 4 ends at -2.
     */
    public final void moveWithinBounds(int dir, int minX, int minY, int maxX, int maxY) {
        int step = this.walkSpeed;
        if (this.counterAttackState > 4) {
            // The halved step applies only to vertical moves; horizontal counters and moves always
            // use the full walkSpeed, so walkSpeed 5 gives vertical steps of 2.
            step >>= 1;
        }
        switch (dir) {
            case 1:
                if (this.velY > minY) {
                    this.velY -= step;
                    moveOneStep(dir);
                    return;
                }
                return;
            case 2:
                if (this.velX < maxX) {
                    this.velX += this.walkSpeed;
                    moveOneStep(dir);
                    return;
                }
                return;
            case 3:
                if (this.velY < maxY) {
                    this.velY += step;
                    moveOneStep(dir);
                    return;
                }
                return;
            case 4:
                if (this.velX > minX) {
                    this.velX -= this.walkSpeed;
                    moveOneStep(dir);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Advances the walk column every other tick and wraps it at walkFrameCount, then moves by the
     * same steps as moveWithinBounds.
     */
    public final void moveOneStep(int dir) {
        if (this.tick % 2 == 0) {
            this.animFrame++;
        }
        if (this.animFrame >= this.walkFrameCount) {
            this.animFrame = 0;
        }
        int step = this.walkSpeed;
        if (this.counterAttackState > 4) {
            step >>= 1;
        }
        switch (dir) {
            case 1:
                this.y -= step;
                return;
            case 2:
                this.x += this.walkSpeed;
                return;
            case 3:
                this.y += step;
                return;
            case 4:
                this.x -= this.walkSpeed;
                return;
            default:
                return;
        }
    }

    /**
     * Uses the adjusted hit box with inclusive edges: at x 100, offset 4 and width 10, points from
     * x 104 to 114 hit.
     */
    public final boolean isHitAt(int px, int py) {
        if (!this.collidable || px < this.x + this.hitOffsetX || py < this.y + this.hitOffsetY || px > (this.x + this.hitOffsetX) + this.hitWidth || py > (this.y + this.hitOffsetY) + this.hitHeight) {
            return false;
        }
        return true;
    }

    /**
     * Tests the whole sprite rectangle rather than the hit box, edges included; both tests fail
     * when collidable is false.
     */
    public final boolean containsPoint(int px, int py) {
        return this.collidable && px >= this.x && py >= this.y && px <= this.x + this.width && py <= this.y + this.height;
    }

    /**
     * Offsets point opposite the chosen direction, so right gives -2 on x. They are 2 px for
     * side 1 and 4 px otherwise; diagonals are always 2. An unknown value clears the offsets but
     * keeps the current direction.
     */
    public final void setDirection(int dir) {
        // Clears the offsets first so a diagonal or unknown value never keeps an old cardinal
        // offset.
        this.drawOffsetDirX = 0;
        this.drawOffsetDirY = 0;
        switch (dir) {
            case 1:
                this.direction = 1;
                if (this.side == 1) {
                    this.drawOffsetDirY = 2;
                    return;
                } else {
                    this.drawOffsetDirY = 4;
                    return;
                }
            case 2:
                this.direction = 2;
                if (this.side == 1) {
                    this.drawOffsetDirX = -2;
                    return;
                } else {
                    this.drawOffsetDirX = -4;
                    return;
                }
            case 3:
                this.direction = 3;
                if (this.side == 1) {
                    this.drawOffsetDirY = -2;
                    return;
                } else {
                    this.drawOffsetDirY = -4;
                    return;
                }
            case 4:
                this.direction = 4;
                if (this.side == 1) {
                    this.drawOffsetDirX = 2;
                    return;
                } else {
                    this.drawOffsetDirX = 4;
                    return;
                }
            case 5:
                this.direction = 5;
                this.drawOffsetDirX = -2;
                this.drawOffsetDirY = -2;
                return;
            case 6:
                this.direction = 6;
                this.drawOffsetDirX = 2;
                this.drawOffsetDirY = -2;
                return;
            case 7:
                this.direction = 7;
                this.drawOffsetDirX = -2;
                this.drawOffsetDirY = 2;
                return;
            case 8:
                this.direction = 8;
                this.drawOffsetDirX = 2;
                this.drawOffsetDirY = 2;
                return;
            default:
                return;
        }
    }

    /**
     * Maps preset 1 to direction 3, 2 to 4, 3 to 1, 4 to 2, and diagonals 5 to 8 to 8, 7, 6 and 5;
     * an unknown preset is still stored but changes nothing else.
     */
    public final void setDirectionPreset(int preset) {
        this.facingDir = (byte) preset;
        switch (preset) {
            case 1:
                setDirection(3);
                return;
            case 2:
                setDirection(4);
                return;
            case 3:
                setDirection(1);
                return;
            case 4:
                setDirection(2);
                return;
            case 5:
                setDirection(8);
                this.frameIndices[0] = 1;
                this.frameIndices[1] = 4;
                return;
            case 6:
                setDirection(7);
                this.frameIndices[0] = 1;
                this.frameIndices[1] = 2;
                return;
            case 7:
                setDirection(6);
                this.frameIndices[0] = 3;
                this.frameIndices[1] = 4;
                return;
            case 8:
                setDirection(5);
                this.frameIndices[0] = 3;
                this.frameIndices[1] = 2;
                return;
            default:
                return;
        }
    }

    /**
     * Maps degrees to Sprite transforms, 90 to TRANS_ROT270 and 270 to TRANS_ROT90, plus 8192 for
     * a mirror; any other value draws untransformed.
     */
    public final void drawRotated(Graphics graphics, Image image, int x, int y, int rotation) {
        int transform = 0;
        switch (rotation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            default:
                break;
        }
        // Builds a new transformed image on every call before drawing it with anchor 20, the
        // top-left corner.
        graphics.drawImage(Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform), x, y, 20);
    }
}
