package app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Xbox 360 STFS save package held whole in memory. Each entry of the file table becomes a
 * ViewState, with parent -1 at the root.
 */
public final class SaveContainer {
    public long titleId;
    public String name;
    public List<ViewState> entries = new ArrayList<>();
    public byte[] buffer;
    private final long firstTable;
    private final int tableShift;

    /** Pacote "CON ", "LIVE" ou "PIRS" com o cabeçalho inteiro e o descritor de volume STFS. */
    public static boolean isValid(byte[] data) {
        // The fixed fields run up to the end of the display name at 0x491.
        if (data.length < 0x491) return false;
        String magic = new String(data, 0, 4, StandardCharsets.ISO_8859_1);
        if (!magic.equals("CON ") && !magic.equals("LIVE") && !magic.equals("PIRS")) return false;
        // The whole header must be present, and an STFS volume descriptor is 0x24 bytes long.
        return u32(data, 0x340) <= data.length && data[0x379] == 0x24;
    }

    public SaveContainer(byte[] data) throws IOException {
        buffer = data;
        ensureLoaded(0, 0x491);
        titleId = u32(data, 0x360);
        // The display name is UTF-16BE, padded with NULs up to 0x80 bytes.
        String n = new String(data, 0x411, 0x80, StandardCharsets.UTF_16BE);
        int end = n.indexOf('\0');
        name = end < 0 ? n : n.substring(0, end);
        firstTable = (u32(data, 0x340) + 0xFFF) & ~0xFFFL;
        tableShift = ~data[0x37B] & 1;
        // The file table's block count and first block are little-endian, unlike the rest.
        int tableBlocks = (data[0x37C] & 0xFF) | (data[0x37D] & 0xFF) << 8;
        int block = (data[0x37E] & 0xFF) | (data[0x37F] & 0xFF) << 8 | (data[0x380] & 0xFF) << 16;
        read:
        for (int i = 0; i < tableBlocks; i++) {
            long base = blockOffset(block);
            ensureLoaded(base, 0x1000);
            for (int p = (int) base; p < base + 0x1000; p += 0x40) {
                int flags = data[p + 0x28] & 0xFF;
                // An entry with an empty name ends the table.
                if ((flags & 0x3F) == 0) break read;
                ViewState v = new ViewState();
                v.name = new String(data, p, flags & 0x3F, StandardCharsets.ISO_8859_1);
                v.contiguous = (flags & 0x40) != 0;
                v.directory = (flags & 0x80) != 0;
                v.firstBlock = (data[p + 0x2F] & 0xFF) | (data[p + 0x30] & 0xFF) << 8 | (data[p + 0x31] & 0xFF) << 16;
                int parent = (data[p + 0x32] & 0xFF) << 8 | (data[p + 0x33] & 0xFF);
                v.parent = parent == 0xFFFF ? -1 : parent;
                v.size = (int) u32(data, p + 0x34);
                entries.add(v);
            }
            if (i + 1 < tableBlocks) block = nextBlock(block);
        }
    }

    /** Byte offset of data block `block`, skipping the hash tables laid between the data blocks. */
    public long blockOffset(int block) {
        // A level-0 table precedes every 0xAA blocks and a level-1 table every 0x70E4, each
        // (1 << tableShift) blocks long.
        long x = ((block + 0xAA) / 0xAA << tableShift) + block;
        if (block >= 0xAA) x += (block + 0x70E4) / 0x70E4 << tableShift;
        if (block >= 0x70E4) x += 1 << tableShift;
        return firstTable + (x << 12);
    }

    /** The block after `block` in its chain, from the level-0 hash table (0xFFFFFF ends a chain). */
    public int nextBlock(int block) {
        long t = 0;
        if (block >= 0xAA) {
            t = (long) (block / 0xAA) * (tableShift == 0 ? 0xAB : 0xAC) + ((block / 0x70E4 + 1) << tableShift);
            if (block >= 0x70E4) t += 1 << tableShift;
        }
        // The table lies before the block it covers, so once the block is loaded its entry is too.
        // Entries are 0x18 bytes: SHA-1, status byte, next block (int24 BE). The first copy is read.
        int p = (int) (firstTable + (t << 12)) + block % 0xAA * 0x18 + 0x15;
        return (buffer[p] & 0xFF) << 16 | (buffer[p + 1] & 0xFF) << 8 | (buffer[p + 2] & 0xFF);
    }

    /** O trecho [offset, offset + length) tem que estar dentro do pacote lido. */
    public void ensureLoaded(long offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > buffer.length)
            throw new IOException("o pacote está incompleto");
    }

    private static long u32(byte[] d, int p) {
        return ((d[p] & 0xFFL) << 24) | (d[p + 1] & 0xFF) << 16 | (d[p + 2] & 0xFF) << 8 | (d[p + 3] & 0xFF);
    }
}
