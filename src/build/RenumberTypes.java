/*
 * Copies an apk entry by entry: resources.arsc is swapped for the table that table rebuilds, and
 * each .xml entry's bytes are patched in place before being written. table must run before any XML
 * is visited, because it fills map, the old-to-new type id table that ref reads for both the
 * resource table and the compiled XML. All chunk fields are read little-endian through le, at
 * absolute offsets into one byte array.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step, run as {@code java src/build/RenumberTypes.java in.apk out.apk}. Debian's aapt (v1)
 * numbers resource types by first appearance with an empty {@code attr} type first, while the
 * committed R.java files number them alphabetically with no attr type (color 0x7f01, drawable
 * 0x7f02, ...). This copies the apk with the types of resources.arsc renumbered that way (type
 * string pool, type chunks, and every 0x7f reference in resources.arsc and the compiled XML).
 */
public class RenumberTypes {
  /**
   * Indexed by old type id (1-based), giving the new id. It is 0 for attr and for ids never
   * filled, and table drops the chunks of those types. Example: old [attr, color, drawable] gives
   * map[1]=0, map[2]=1, map[3]=2.
   */
  private static final int[] map = new int[256];

  public static void main(String[] args) throws IOException {
    try (ZipFile in = new ZipFile(args[0]);
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
      // Built before the loop so that map is complete when the first XML entry reaches ref.
      byte[] arsc = table(in.getInputStream(in.getEntry("resources.arsc")).readAllBytes());
      Enumeration<? extends ZipEntry> entries = in.entries();
      while (entries.hasMoreElements()) {
        ZipEntry e = entries.nextElement();
        byte[] data = in.getInputStream(e).readAllBytes();
        if (e.getName().equals("resources.arsc")) data = arsc;
        else if (e.getName().endsWith(".xml")) xml(le(data));
        ZipEntry z = new ZipEntry(e.getName());
        // A STORED entry must carry its size and CRC before putNextEntry. Other entries get
        // ZipOutputStream's default, deflated, and their sizes are computed while writing.
        if (e.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(data);
          z.setMethod(ZipEntry.STORED);
          z.setSize(data.length);
          z.setCrc(crc.getValue());
        }
        out.putNextEntry(z);
        out.write(data);
      }
    }
  }

  private static ByteBuffer le(byte[] data) {
    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Rebuilds the table's one package with the new type strings and type ids. */
  private static byte[] table(byte[] data) {
    ByteBuffer b = le(data);
    // The table header size (at 2) plus the size of the global value pool that follows it gives
    // the package chunk's offset. Only that one package is handled.
    int pkg = b.getShort(2) + b.getInt(b.getShort(2) + 4);
    // 268 is the 8-byte chunk header plus the 4-byte id plus the 256-byte name, where the type
    // strings offset sits. 276 holds the key strings offset. Both are relative to pkg.
    int typeStrings = pkg + b.getInt(pkg + 268);
    int keyStrings = pkg + b.getInt(pkg + 276);
    List<String> old = strings(b, typeStrings);
    List<String> sorted = new ArrayList<>(old);
    sorted.remove("attr");
    Collections.sort(sorted);
    // indexOf gives -1 for attr, so attr's id maps to 0.
    for (int i = 0; i < old.size(); i++) map[i + 1] = sorted.indexOf(old.get(i)) + 1;

    // The 4096 bytes of slack are there because the new UTF-16 pool can be larger than the UTF-8
    // pool it replaces.
    ByteBuffer out = le(new byte[data.length + 4096]);
    out.put(data, 0, typeStrings);
    out.put(pool(sorted));
    // The new key strings offset, relative to the package, since the type pool's length changed.
    int keys = out.position() - pkg;
    int end = pkg + b.getInt(pkg + 4);
    // Walks each chunk up to the package end by its size field. Edits go into b, which shares
    // data, so the copy below carries them.
    for (int c = keyStrings; c < end; c += b.getInt(c + 4)) {
      int type = b.getShort(c);
      if (type == 0x0201 || type == 0x0202) {
        int id = map[b.get(c + 8) & 0xff];
        // Chunks of the dropped attr type are not copied.
        if (id == 0) continue;
        b.put(c + 8, (byte) id);
      }
      if (type == 0x0201) entries(b, c);
      out.put(data, c, b.getInt(c + 4));
    }
    out.putInt(pkg + 4, out.position() - pkg);
    // Offset 272 is the package's last public type, set to the new type count.
    out.putInt(pkg + 272, sorted.size());
    out.putInt(pkg + 276, keys);
    // The table size at 4 now covers the whole output.
    out.putInt(4, out.position());
    byte[] result = new byte[out.position()];
    out.get(0, result);
    return result;
  }

  private static void entries(ByteBuffer b, int c) {
    // entryCount is at 12 and entriesStart at 16. The entry offsets array begins right after the
    // chunk header.
    int count = b.getInt(c + 12), start = c + b.getInt(c + 16);
    for (int i = 0; i < count; i++) {
      int off = b.getInt(c + b.getShort(c + 2) + 4 * i);
      // -1 marks an entry that is absent in this configuration.
      if (off == -1) continue;
      int e = start + off, size = b.getShort(e);
      // Flag bit 1 marks a complex (map) entry. A plain entry's Res_value follows its header.
      if ((b.getShort(e + 2) & 1) == 0) { value(b, e + size); continue; }
      // Complex entry: the parent reference is at 8 and the map count at 12, followed by 12-byte
      // maps, each an attribute name id and then a Res_value.
      ref(b, e + 8);
      for (int m = 0, n = b.getInt(e + 12); m < n; m++) {
        ref(b, e + size + 12 * m);
        value(b, e + size + 12 * m + 4);
      }
    }
  }

  /** Compiled XML: the typed value of every attribute of every start element. */
  private static void xml(ByteBuffer b) {
    // Only a compiled XML document (chunk type 0x0003) is touched. Any other .xml entry is written
    // unchanged.
    if (b.getShort(0) != 0x0003) return;
    for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
      if (b.getShort(c) != 0x0102) continue;
      int ext = c + b.getShort(c + 2);
      // In the attribute extension, attributeStart is at 8, attributeSize at 10 and attributeCount
      // at 12. Each attribute's typed Res_value sits 12 bytes in, after its namespace, name and
      // raw value.
      for (int i = 0; i < b.getShort(ext + 12); i++) value(b, ext + b.getShort(ext + 8) + i * b.getShort(ext + 10) + 12);
    }
  }

  /** A Res_value holding a reference or attribute (plain or dynamic). */
  private static void value(ByteBuffer b, int v) {
    // Byte 3 is the data type. Types 1, 2, 7 and 8 are reference, attribute and their dynamic
    // forms, whose data word at 4 is a resource id.
    int type = b.get(v + 3);
    if (type == 1 || type == 2 || type == 7 || type == 8) ref(b, v + 4);
  }

  private static void ref(ByteBuffer b, int at) {
    int id = b.getInt(at);
    // Only the type byte changes. Example: 0x7f020003 with map[2]=1 becomes 0x7f010003. Ids of
    // other packages are left alone.
    if (id >>> 24 == 0x7f) b.putInt(at, id & 0xff00ffff | map[id >> 16 & 0xff] << 16);
  }

  /** aapt's type string pool: UTF-8, short strings with one-byte lengths. */
  private static List<String> strings(ByteBuffer b, int at) {
    List<String> list = new ArrayList<>();
    for (int i = 0; i < b.getInt(at + 8); i++) {
      // stringsStart (at 20) plus this string's entry in the offsets array after the header. The
      // second length byte is the UTF-8 byte count.
      int s = at + b.getInt(at + 20) + b.getInt(at + b.getShort(at + 2) + 4 * i);
      list.add(new String(b.array(), s + 2, b.get(s + 1), StandardCharsets.UTF_8));
    }
    return list;
  }

  /** A UTF-16 string pool of short strings. */
  private static byte[] pool(List<String> list) {
    // Each string takes a 2-byte length, 2 bytes per char and a 2-byte terminator. Example [color,
    // drawable]: head 36, size 36+14+20=70, padded to 72.
    int head = 28 + 4 * list.size(), size = head;
    for (String s : list) size += 2 * s.length() + 4;
    size = (size + 3) & ~3;
    ByteBuffer p = le(new byte[size]);
    // String pool type 1 with header size 28 and no styles. Flags 0 means UTF-16, and the strings
    // start right after the offsets.
    p.putShort((short) 1).putShort((short) 28).putInt(size).putInt(list.size()).putInt(0).putInt(0).putInt(head).putInt(0);
    int off = 0;
    for (String s : list) { p.putInt(off); off += 2 * s.length() + 4; }
    for (String s : list) p.putShort((short) s.length()).put(s.getBytes(StandardCharsets.UTF_16LE)).putShort((short) 0);
    return p.array();
  }
}
