/**
 * Plain mutable record of a position, velocity, remaining life, age and a dead flag.
 */
public class Part
{
  public Part(int posX, int posY, int velX, int velY, int life)
  {
    this.posX = posX;
    this.posY = posY;
    this.velX = velX;
    this.velY = velY;
    this.life = life;
  }

  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public int life;
  public int age;
  public boolean dead;
}
