/*
 * Reads a tar-format archive resource fully into memory, indexes its entries and hands back entry
 * contents as bytes, UTF-8 text or a decoded image. The constructor loads the bytes, then makes
 * two passes over the headers: the first counts entries, the second fills three parallel arrays of
 * names, data offsets and sizes. Every read looks the name up in that index and copies the entry's
 * bytes out. releaseData drops only the bytes, and a later readBytes calls load again with the
 * stored path. An archive that can't be opened has no entries, so every lookup misses.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pak is an uncompressed tar archive at the jar root. Each entry is a 512-byte header (name at
 * byte 0, octal size at byte 124) followed by the data padded to 512 bytes. Names are asked with
 * a leading '/'.
 */
public class PakArchive
{
  public PakArchive(String path)
  {
    this.path = path;
    load();
    int count = 0;
    // Each step skips the 512-byte header plus the data rounded up to a 512 multiple, e.g. size
    // 700 gives (700+511)/512*512 = 1024, so the next header is at pos+1536; counting stops at a
    // header starting with NUL or when a full header no longer fits.
    for(int pos = 0; pos + 512 <= data.length && data[pos] != 0; pos += 512 + (entrySize(pos) + 511) / 512 * 512)
        count++;
    names = new String[count];
    offsets = new int[count];
    sizes = new int[count];
    int pos = 0;
    for(int n = 0; n < count; n++)
    {
      int end = pos;
      // The name field is at most 100 bytes and ends early at the first NUL.
      while(end < pos + 100 && data[end] != 0)
          end++;
      // Bytes decode in the platform default charset; the '/' prefix lets callers ask with
      // resource-style names.
      names[n] = "/" + new String(data, pos, end - pos);
      sizes[n] = entrySize(pos);
      offsets[n] = pos + 512;
      pos += 512 + (sizes[n] + 511) / 512 * 512;
    }
  }

  private void load()
  {
    try
    {
      InputStream in = getClass().getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte buffer[] = new byte[4096];
      // Copies until read returns 0 or -1.
      for(int read; (read = in.read(buffer)) > 0;)
          out.write(buffer, 0, read);
      in.close();
      data = out.toByteArray();
    }
    catch(Exception ex)
    {
      System.out.println("can't open " + path);
      // With no bytes the constructor counts zero entries, so the index arrays are empty.
      data = new byte[0];
    }
  }

  // The size field is octal text, ended by a space or NUL.
  private int entrySize(int header)
  {
    int size = 0;
    // Reads at most 12 bytes from offset 124 and stops at the first non-octal character, e.g.
    // "0001750" gives 1*512+7*64+5*8 = 1000.
    for(int n = header + 124; n < header + 136 && data[n] >= '0' && data[n] <= '7'; n++)
        size = size * 8 + (data[n] - '0');
    return size;
  }

  public int hasEntry(String name)
  {
    // Linear scan that returns the index of the first matching name, or -1; lookups are
    // case-sensitive.
    for(int n = 0; n < names.length; n++)
        if(names[n].equals(name))
            return n;
    return -1;
  }

  public byte[] readBytes(String name)
  {
    int n = hasEntry(name);
    if(n < 0)
        return null;
    // Bytes dropped by releaseData are reloaded here; the index built by the constructor is reused
    // as is.
    if(data == null)
        load();
    // Each call returns a new array, so callers may change it.
    byte entry[] = new byte[sizes[n]];
    System.arraycopy(data, offsets[n], entry, 0, sizes[n]);
    return entry;
  }

  public String readText(String name)
  {
    byte entry[] = readBytes(name);
    if(entry == null)
        return null;
    try
    {
      // Falls back to the default charset when UTF-8 decoding throws.
      return new String(entry, "UTF-8");
    }
    catch(Exception ex)
    {
      return new String(entry);
    }
  }

  public Image readImage(String name)
  {
    byte entry[] = readBytes(name);
    if(entry == null)
        return null;
    return Image.createImage(entry, 0, entry.length);
  }

  // Releases the archive's bytes once the caller has read what it needs; the index stays, and a
  // later read loads the bytes again.
  public void releaseData()
  {
    data = null;
  }

  /**
   * path is kept so that load can be run again after releaseData.
   */
  private String path;
  private byte data[];
  private String names[];
  /**
   * offsets point past the 512-byte header to the first data byte; names, offsets and sizes share
   * one index per entry.
   */
  private int offsets[];
  private int sizes[];
}
