import static org.junit.Assert.*;

import org.junit.Test;

public class JobsTest extends Play
{
  @Test
  public void newGameShowsSceneWithPlayerDoorAndMonsters()
  {
    Game g = newGame();
    assertNotNull(Game.player);
    System.out.println("actors " + Game.actorCount + " player " + Game.player.offsetX + "," + Game.player.offsetY);
    for(int i = 0; i < Game.actorCount; i++)
        System.out.println(Game.actors[i].kind + " " + Game.actors[i].offsetX + "," + Game.actors[i].offsetY);
  }
}
