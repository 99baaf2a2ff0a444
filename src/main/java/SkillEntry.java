/**
 * Mutable name and integer value pair.
 */
public class SkillEntry
{
  public String name;
  public int value;
}
