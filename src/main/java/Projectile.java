/*
 * Runs a short-lived shot made of one or three moving parts drawn from a horizontal strip sheet.
 * The constructor stores its arguments and calls initParts: kinds 1 and 9 fan out three parts
 * according to the shooting actor's state, and kind 13 makes one slow part. Each turn, move
 * advances the live parts and sets done when none remain, draw shows them all with a shared frame
 * counter, and hitTarget consumes the first part that overlaps an Actor of another side and
 * deducts that Actor's hp.
 */
import javax.microedition.lcdui.Image;

public class Projectile
{
public Projectile(Image image, int baseX, int baseY, int damage, int kind, int ownerSide, byte flag, Actor actor)
{
  sheet = null;
  done = false;
  this.damage = damage;
  sheet = image;
  this.baseX = baseX;
  this.baseY = baseY;
  frameIndex = 0;
  this.kind = kind;
  this.ownerSide = ownerSide;
  this.actor = actor;
  // initParts reads actor.state for kinds 1 and 9, so actor must be set before this call.
  initParts(this.kind);
}

public void initParts(int type)
{
label0:
    {
      switch(type)
      {
      default:
          break label0;

      // Kinds 9 and 1 build the same spread: each part starts a few pixels from baseX, baseY and
      // keeps that same step as its velocity for 30 ticks. State 8 sends the parts down-right, 6
      // up-right, 5 up-left and 7 down-left, and any other state leaves the three slots null.
      case 9:
          parts = new Part[3];
          switch(actor.state)
          {
          case 8:
              parts[0] = new Part(baseX + 4, baseY + 4, 4, 4, 30);
              parts[1] = new Part(baseX + 4, baseY + 2, 4, 2, 30);
              parts[2] = new Part(baseX + 2, baseY + 4, 2, 4, 30);
              break;

          case 6:
              parts[0] = new Part(baseX + 4, baseY - 4, 4, -4, 30);
              parts[1] = new Part(baseX + 4, baseY - 2, 4, -2, 30);
              parts[2] = new Part(baseX + 2, baseY - 4, 2, -4, 30);
              break;

          case 5:
              parts[0] = new Part(baseX - 4, baseY - 4, -4, -4, 30);
              parts[1] = new Part(baseX - 4, baseY - 2, -4, -2, 30);
              parts[2] = new Part(baseX - 2, baseY - 4, -2, -4, 30);
              break;

          case 7:
              parts[0] = new Part(baseX - 4, baseY + 4, -4, 4, 30);
              parts[1] = new Part(baseX - 4, baseY + 2, -4, 2, 30);
              parts[2] = new Part(baseX - 2, baseY + 4, -2, 4, 30);
              break;
          }
          frameCount = 2;
          break label0;

      case 1:
          parts = new Part[3];
          switch(actor.state)
          {
          case 8:
              parts[0] = new Part(baseX + 4, baseY + 4, 4, 4, 30);
              parts[1] = new Part(baseX + 4, baseY + 2, 4, 2, 30);
              parts[2] = new Part(baseX + 2, baseY + 4, 2, 4, 30);
              break;

          case 6:
              parts[0] = new Part(baseX + 4, baseY - 4, 4, -4, 30);
              parts[1] = new Part(baseX + 4, baseY - 2, 4, -2, 30);
              parts[2] = new Part(baseX + 2, baseY - 4, 2, -4, 30);
              break;

          case 5:
              parts[0] = new Part(baseX - 4, baseY - 4, -4, -4, 30);
              parts[1] = new Part(baseX - 4, baseY - 2, -4, -2, 30);
              parts[2] = new Part(baseX - 2, baseY - 4, -2, -4, 30);
              break;

          case 7:
              parts[0] = new Part(baseX - 4, baseY + 4, -4, 4, 30);
              parts[1] = new Part(baseX - 4, baseY + 2, -4, 2, 30);
              parts[2] = new Part(baseX - 2, baseY + 4, -2, 4, 30);
              break;
          }
          frameCount = 2;
          break label0;

      case 13:
          parts = new Part[1];
          // One part moving 2 right and 1 down per move, with a life of 80.
          parts[0] = new Part(baseX, baseY, 2, 1, 80);
          frameCount = 2;
          break label0;
      }
    }
    // The sheet holds frameCount frames side by side, so a 32-pixel-wide sheet with frameCount 2
    // gives 16-pixel frames.
    frameWidth = sheet.getWidth() / frameCount;
    frameHeight = sheet.getHeight();
}

public void draw(int x, int y)
{
  for(int n = 0; n < parts.length; n++)
      if(!parts[n].dead)
      {
        // The clip and a leftward shift of the sheet expose frame frameIndex % frameCount; all
        // parts show the same frame, and frameIndex grows once per draw.
        Game.graphics.setClip(parts[n].posX + x, parts[n].posY + y, frameWidth, frameHeight);
        Game.graphics.drawImage(sheet, (parts[n].posX + x) - frameWidth * (frameIndex % frameCount), parts[n].posY + y, 20);
      }

  frameIndex++;
}

public void move()
{
  int aliveCount = 0;
  for(int n = 0; n < parts.length; n++)
      if(!parts[n].dead)
      {
        parts[n].posX += parts[n].velX;
        parts[n].posY += parts[n].velY;
        // A part is marked dead once its age passes life, but it still counts as alive on that
        // move, so done is set only on a later move where no part was live.
        if(++parts[n].age > parts[n].life)
            parts[n].dead = true;
        aliveCount++;
      }

  if(aliveCount == 0)
      done = true;
}

public void hitTarget(Actor target)
{
label0:
    {
      // Nothing happens once the shot is done or while armed is nonzero.
      if(done || armed != 0)
          break label0;
      int hitsCounted = 0;
      int partsChecked = 0;
      for(int n = 0; n < parts.length; n++)
      {
        int partX = parts[n].posX;
        int partY = parts[n].posY;
        // A part is skipped if it belongs to the target's side, is already dead, or none of five
        // points of its frame falls in the target's frame: top-middle, left-middle, right-middle,
        // bottom-middle and centre.
        if(ownerSide == target.side || parts[n].dead || !target.containsPoint(partX + frameWidth / 2, partY) && !target.containsPoint(partX, partY + frameHeight / 2) && !target.containsPoint(partX + frameWidth, partY + frameHeight / 2) && !target.containsPoint(partX + frameWidth / 2, partY + frameHeight) && !target.containsPoint(partX + frameWidth / 2, partY + frameHeight / 2))
          continue;
        // The first part that hits is consumed and every path after it returns, so one call
        // damages the target at most once.
        parts[n].dead = true;
        if(target.kind <= 13)
        {
          // For example, damage 30 against defense 12 removes 18 hp, and equal values remove
          // nothing.
          int dealt = damage - target.defense;
          // damage below the target's defence becomes a random 10..19
          if(dealt < 0)
              dealt = (Game.random.nextInt() >>> 1) % 10 + 10;
          target.hp -= dealt;
          // An hp of exactly 0 leaves the target alive and flashing; only a drop below zero clamps
          // hp to 0. Then kind 0 opens dialog 0 without being marked killed, while kind 11 both
          // drops loot and opens dialog -1.
          if(target.hp < 0)
          {
            target.hp = 0;
            if(target.kind != 0)
            {
              target.killed = true;
              iApp.canvas.dropLoot(target);
            }
            if(target.kind == 0)
                iApp.canvas.showGameDialog(0);
            if(target.kind == 11)
                iApp.canvas.showGameDialog(-1);
            return;
          }
          target.lastDamage = damage;
          // The damage number restarts only if the previous one has finished.
          if(target.flashTicks >= 20)
              target.flashTicks = 0;
          return;
        }
        return;
      }

    }
}

public Image sheet;
public int baseX;
public int baseY;
public int damage;
public Part parts[];
public int frameIndex;
public int frameWidth;
public int frameHeight;
public int frameCount;
public int kind;
public int ownerSide;
public boolean done;
public Actor actor;
public byte armed;
}
