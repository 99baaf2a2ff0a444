// Stand-in for the premium-SMS billing that lets play go on after the trial. Nothing leaves the
// machine and it always answers unpaid; only a test's own call may set paid.
public class SmsSender
{
  static boolean paid = false;

  private boolean ok;

  public static SmsSender create()
  {
    return new SmsSender();
  }

  public void send(String number, String text)
  {
    ok = paid;
  }

  public boolean isOk()
  {
    return ok;
  }
}
