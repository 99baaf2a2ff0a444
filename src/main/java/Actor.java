/*
 * Holds one on-screen character, built from a fixed-size record of 16-bit stats in the shared
 * sprite data and drawn from a sprite sheet cut into frameCols by frameRows cells. The constructor
 * reads the record through readShort, sizes a frame from the kind's first sheet, then calls reset
 * to zero the offsets and set state 5. Each draw call clips the sheet to one cell chosen by
 * animTick and state, and advances ticksAlive and animTick on odd frames. Once ticksAlive passes
 * maxTicks, draw calls applyAction(0), which reverses the motion set up by applyAction(1).
 */
import com.nokia.mid.ui.DirectGraphics;

public class Actor
{

  public Actor(int kind, int side)
  {
    hitTimer = 0;
    animIndex = 0;
    // A value of 20 or more means no damage number is showing; draw counts it up from 0 and
    // Projectile.hitTarget restarts it.
    flashTicks = 20;
    resetAt = 20;
    label = "";
    frameRange = new byte[2];
    bump = 0;
    animating = true;
    score = 0;
    maxSpeed = 100;
    this.side = side;
    this.kind = kind;
    flags = new boolean[3];
    fired = false;
    paused = false;
    visible = false;
    name = Game.spriteNames[kind];
    // Each kind's record is Game.spriteRecordSize bytes long, and the first two bytes of the data come
    // before the first record.
    dataPos = 2 + kind * Game.spriteRecordSize;
    // the first value of the record is skipped
    readShort();
    speedBase = readShort();
    // hp and maxHp start from the same stored value. So do mana and maxMana on the next
    // line.
    hp = maxHp = readShort();
    mana = maxMana = readShort();
    startFrame = 0;
    attack = readShort();
    frameLimit = 100;
    frameRows = readShort();
    // Kind 0 and kinds 5 to 11 always get two rows, but readShort has still consumed the stored
    // value, so the later fields stay aligned.
    if(kind == 0 || kind > 4 && kind < 12)
        frameRows = 2;
    frameCols = readShort();
    moveStep = readShort();
    ownerSide = readShort();
    defense = readShort();
    hitX = readShort();
    hitY = readShort();
    hitW = readShort();
    hitH = readShort();
    folder = "/" + Game.spriteFiles[kind];
    facePath = folder + "Face.png";
    killed = false;
    spawnState = 0;
    // Cells are equal divisions of the kind's first sheet; a zero frameCols or frameRows from the
    // record would throw ArithmeticException here.
    frameW = Game.actorImages[kind][0].getWidth() / frameCols;
    frameH = Game.actorImages[kind][0].getHeight() / frameRows;
    reset();
  }

  // Reads a big-endian 16-bit value from the sprite data and advances the position.
  private int readShort()
  {
    int high = Game.sprFileData[dataPos++];
    int low = Game.sprFileData[dataPos++];
    // Java bytes are signed, so each one is masked to 0..255 before they are joined; for example,
    // bytes 0x01 and 0xF4 give 256 + 244 = 500.
    return (high & 0xff) << 8 | low & 0xff;
  }

  /**
   * Returns the actor to its start position and state 5, through setState so that frameRange is
   * set too, and marks it active; kind, stats and frame size stay as they are.
   */
  public void reset()
  {
    accumY = 0;
    accumX = 0;
    offsetY = 0;
    offsetX = 0;
    setState(5);
    animIndex = 0;
    prevState = 0;
    active = true;
  }

  public void draw(int originX, int originY)
  {
    int drawX = originX + offsetX;
    int drawY = originY + offsetY;
    // Only kinds 0 to 11 show the red "-n" label. It rises 4 pixels per call while flashTicks is
    // below 20: a hit sets flashTicks to 0, and it then shows on five calls (0, 4, 8, 12, 16)
    // before reaching 20.
    if(kind >= 0 && kind < 12 && flashTicks < 20)
    {
      if(flashTicks == 0)
          labelX = drawX + (frameW - Game.titleFont.stringWidth("-" + lastDamage)) / 2;
      flashTicks += 4;
      Game.graphics.setColor(0xff0000);
      Game.graphics.drawString("-" + lastDamage, labelX, drawY - flashTicks - 20, 20);
    }
    // A killed actor still shows its damage number, but skips the body, the tick counters and the
    // timed action.
    if(killed)
        return;
    // ticksAlive and animTick advance only on odd Game.frameCount values, so animation runs at
    // half the frame rate.
    if(animating && Game.frameCount % 2 == 1)
        ticksAlive++;
    Game.graphics.setClip(drawX, drawY, frameW, frameH);
    // (state - 5) / 2 picks row 0 for states 5 and 6 and row 1 for states 7 and 8, and animTick %
    // frameCols picks the column. For example, state 7 with animTick 5, frameCols 2 and 16x20
    // cells draws the sheet at drawX - 16, drawY - 20, which exposes column 1 of row 1. States 1
    // to 4 draw no body.
    if(state == 5 || state == 7)
        Game.graphics.drawImage(Game.actorImages[kind][animIndex], drawX - animTick % frameCols * frameW, drawY - (state - 5) / 2 * frameH, 20);
    else
    if(state == 6 || state == 8)
        // drawn horizontally flipped
        Game.directGraphics.drawImage(Game.actorImages[kind][animIndex], drawX - animTick % frameCols * frameW, drawY - (state - 5) / 2 * frameH, 20, DirectGraphics.FLIP_HORIZONTAL);
    // Restores the full-screen clip so that later drawing is not cut to this cell.
    Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    // The hit image shows only on the call right after a hit, when flashTicks has just gone from 0
    // to 4; its left edge is at the frame's centre and its bottom edge at the frame's middle.
    if(kind < 12 && flashTicks == 4)
    {
      int effectX = drawX + frameW / 2;
      int effectY = (drawY + frameH / 2) - Game.hitImage.getHeight();
      Game.graphics.drawImage(Game.hitImage, effectX, effectY, 20);
    }
    // A maxTicks of 0 turns this off.
    if(maxTicks > 0 && ticksAlive > maxTicks)
        applyAction((byte)0);
    if(animating && Game.frameCount % 2 == 1)
        animTick++;
  }

  public void applyAction(byte action)
  {
    // Any call is ignored unless ticksAlive has passed maxTicks and Game.scriptMode is 5.
    if(ticksAlive <= maxTicks || Game.scriptMode != 5)
        return;
    animIndex = action;
    switch(animIndex)
    {
    default:
        break;

    // Action 0 clears the timer and negates the steps set by action 1, so the shift below moves
    // the offset and hit box back by the same amounts.
    case 0:
        maxTicks = 0;
        ticksAlive = 0;
        velX = -velX;
        velY = -velY;
        accelX = -accelX;
        accelY = -accelY;
        if(kind == 0)
            frameCols = 2;
        else
            frameCols = 2;
        break;

    // Action 1 restarts the animation and arms a two-tick timer, after which draw triggers action
    // 0. Only kind 0 gets new steps, and only when the previous action was 0.
    case 1:
        animTick = 0;
        ticksAlive = 0;
        if(kind == 0)
            frameCols = 2;
        else
            frameCols = 2;
        maxTicks = 2;
        if(prevState == 0)
        {
            switch(kind)
            {
            default:
                break;

            case 0:
                switch(state)
                {
                default:
                    break;

                // For example, state 5 moves the frame by (-10, -17) and the hit box by a further
                // (8, 15), so on screen the hit box moves by (-2, -2).
                case 5:
                    velX = -10;
                    velY = -17;
                    accelX = 8;
                    accelY = 15;
                    break;

                case 6:
                    velX = -4;
                    velY = -18;
                    accelX = 8;
                    accelY = 15;
                    break;

                case 8:
                    velX = -2;
                    velY = -14;
                    accelX = 6;
                    accelY = 2;
                    break;

                case 7:
                    velX = -14;
                    velY = -10;
                    accelX = 10;
                    accelY = 4;
                    break;
                }
                break;
            }
        }
        break;
    }
    // For kind 0, an action 1 followed by an action 0 leaves the offset and the hit box where they
    // started.
    if(animIndex == 1 || animIndex == 0)
    {
      offsetX += velX;
      offsetY += velY;
      hitX += accelX;
      hitY += accelY;
    }
    // action must be a valid index into Game.actorImages[kind], since the frame size is
    // recomputed from that sheet.
    frameW = Game.actorImages[kind][animIndex].getWidth() / frameCols;
    frameH = Game.actorImages[kind][animIndex].getHeight() / frameRows;
    prevState = animIndex;
    spawnState = animIndex;
  }

  /**
   * Directions 1 and 2 move vertically by moveStep and directions 3 and 4 move horizontally by
   * twice moveStep. A step is taken only while the running total is inside the limit, and the
   * check comes before the step, so the total can pass a limit: accumY 9 with highY 10 and
   * moveStep 3 ends at 12.
   */
  public void stepMove(int direction, int lowX, int lowY, int highX, int highY)
  {
    switch(direction)
    {
    case 1:
        if(accumY < highY)
        {
          accumY += moveStep;
          shift(direction);
        }
        break;

    case 2:
        if(accumY > lowY)
        {
          accumY -= moveStep;
          shift(direction);
        }
        break;

    case 3:
        if(accumX < highX)
        {
          accumX += 2 * moveStep;
          shift(direction);
        }
        break;

    case 4:
        if(accumX > lowX)
        {
          accumX -= 2 * moveStep;
          shift(direction);
        }
        break;
    }
  }

  /**
   * Moves only the drawn position; accumX and accumY are kept by stepMove, which calls this after
   * updating them.
   */
  public void shift(int direction)
  {
    switch(direction)
    {
    case 1:
        offsetY += moveStep;
        break;

    case 2:
        offsetY -= moveStep;
        break;

    case 3:
        offsetX += 2 * moveStep;
        break;

    case 4:
        offsetX -= 2 * moveStep;
        break;
    }
  }

  public boolean isInHitBox(int x, int y)
  {
    // The hit box from the record is placed relative to the current offset, and its edges count as
    // inside; an inactive actor never matches.
    return active && x >= offsetX + hitX && y >= offsetY + hitY && x <= offsetX + hitX + hitW && y <= offsetY + hitY + hitH;
  }

  public boolean containsPoint(int x, int y)
  {
    // Tests against the whole frame cell, with edges included; Projectile.hitTarget uses it for
    // collisions.
    return active && x >= offsetX && y >= offsetY && x <= offsetX + frameW && y <= offsetY + frameH;
  }

  /**
   * States 1 to 4 change only state, while 5 to 8 also set frameRange; any other value changes
   * nothing.
   */
  public void setState(int newState)
  {
    switch(newState)
    {
    case 1:
        state = 1;
        break;

    case 2:
        state = 2;
        break;

    case 3:
        state = 3;
        break;

    case 4:
        state = 4;
        break;

    case 5:
        state = 5;
        frameRange[0] = 2;
        frameRange[1] = 4;
        break;

    case 6:
        state = 6;
        frameRange[0] = 2;
        frameRange[1] = 3;
        break;

    case 7:
        state = 7;
        frameRange[0] = 1;
        frameRange[1] = 4;
        break;

    case 8:
        state = 8;
        frameRange[0] = 1;
        frameRange[1] = 3;
        break;
    }
  }

  /**
   * Sets the opposite state: 1 and 2 swap, 3 and 4 swap, 5 becomes 8 and 6 becomes 7. For 5 to 8
   * it then overwrites frameRange with the pair the input would get from setState, so direction 5
   * gives state 8 with frameRange 2, 4.
   */
  public void setMirroredState(int direction)
  {
    switch(direction)
    {
    case 1:
        setState(2);
        break;

    case 2:
        setState(1);
        break;

    case 3:
        setState(4);
        break;

    case 4:
        setState(3);
        break;

    case 5:
        setState(8);
        frameRange[0] = 2;
        frameRange[1] = 4;
        break;

    case 6:
        setState(7);
        frameRange[0] = 2;
        frameRange[1] = 3;
        break;

    case 7:
        setState(6);
        frameRange[0] = 1;
        frameRange[1] = 4;
        break;

    case 8:
        setState(5);
        frameRange[0] = 1;
        frameRange[1] = 3;
        break;
    }
  }

  public int kind;
  public int side;
  public String name;
  public String facePath;
  public int speedBase;
  public int hp;
  public int maxHp;
  public int mana;
  public int maxMana;
  public int startFrame;
  public int attack;
  public int frameRows;
  public int frameCols;
  public int moveStep;
  public int ownerSide;
  public int defense;
  public int frameLimit;
  public int maxY;
  public int frameTicks;
  public byte hitTimer;
  public byte shape;
  public int lastFrame;
  public int waveIndex;
  public int xRef;
  public int velX;
  public int velY;
  public int accelX;
  public int accelY;
  public String folder;
  public int spawnState;
  public boolean active;
  public boolean fired;
  public boolean paused;
  public boolean visible;
  public boolean flags[];
  public byte prevState;
  /**
   * Selects which sheet of Game.actorImages[kind] is drawn; applyAction sets it to the action
   * number.
   */
  public byte animIndex;
  public int ticksAlive;
  public int maxTicks;
  public int flashTicks;
  public int lastDamage;
  public int labelX;
  public int resetAt;
  public String label;
  public static final int colors[] = {
    0xff0000, 0xfd1111, 0xfd1111, 0xfd1111, 0xfd2121, 0xfd3131, 0xfd4141, 0xfd5151, 
    0xfd6161, 0xfd7171
  };
  public byte frameRange[];
  public byte offsets[] = {
    -2, 4, -2
  };
  public byte bump;
  /**
   * Running movement totals that stepMove checks against its limits; reset clears them.
   */
  public int accumX;
  public int accumY;
  public int offsetX;
  public int offsetY;
  public byte state;
  public int frameW;
  public int frameH;
  public int hitX;
  public int hitY;
  public int hitW;
  public int hitH;
  public int animTick;
  public int dataPos;
  public boolean killed;
  public String talkScript;
  public String caption;
  public boolean animating;
  public int score;
  public int maxSpeed;
  public int energy;
  public int maxEnergy;
  public int level;
  public int exp;
  public int extraStat;
  public int weaponType;
  public int nextLevelExp;
  public int pairId;
  public int pairKey;




}
