package app;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an STFS save package in memory for tests (under 0x70E4 data blocks). The file table takes
 * the first data blocks, then each file follows in the order added; folders come from the '/' in the
 * paths. The file table and each non-contiguous file get their blocks in reverse order, so only the
 * next-block chain finds them. Hashes stay zero, the reader does not check them.
 */
public final class StfsBuilder {
    String magic = "CON ";
    int headerSize = 0x971;
    /** 0: one copy of each hash table; 1: two copies. */
    int sex;
    private final long titleId;
    private final String name;
    private final List<Object[]> files = new ArrayList<>();

    public StfsBuilder(long titleId, String name) {
        this.titleId = titleId;
        this.name = name;
    }

    public StfsBuilder add(String path, byte[] data, boolean contiguous) {
        files.add(new Object[] {path, data, contiguous});
        return this;
    }

    public byte[] build() {
        // File table entries (0x40 bytes each) and, per entry, the file it holds (null for a folder).
        List<byte[]> table = new ArrayList<>();
        List<Object[]> owner = new ArrayList<>();
        Map<String, Integer> folders = new HashMap<>();
        for (Object[] f : files) {
            String[] parts = ((String) f[0]).split("/");
            int parent = 0xFFFF;
            for (int i = 0; i < parts.length; i++) {
                boolean folder = i < parts.length - 1;
                String key = String.join("/", java.util.Arrays.copyOf(parts, i + 1));
                if (folder && folders.containsKey(key)) { parent = folders.get(key); continue; }
                byte[] e = new byte[0x40];
                byte[] n = parts[i].getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(n, 0, e, 0, n.length);
                e[0x28] = (byte) (n.length | (folder ? 0x80 : (Boolean) f[2] ? 0x40 : 0));
                ByteBuffer.wrap(e).putShort(0x32, (short) parent);
                if (folder) folders.put(key, parent = table.size());
                else ByteBuffer.wrap(e).putInt(0x34, ((byte[]) f[1]).length);
                table.add(e);
                owner.add(folder ? null : f);
            }
        }
        int tableBlocks = Math.max(1, (table.size() + 63) / 64);
        byte[] tableBytes = new byte[tableBlocks * 0x1000];
        for (int i = 0; i < table.size(); i++) System.arraycopy(table.get(i), 0, tableBytes, i * 0x40, 0x40);

        // Allocate data blocks: each chain lists its blocks in chain order.
        List<int[]> chains = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        int next = 0;
        for (int i = -1; i < table.size(); i++) {
            Object[] f = i < 0 ? null : owner.get(i);
            if (i >= 0 && f == null) continue;
            byte[] data = f == null ? tableBytes : (byte[]) f[1];
            int[] chain = new int[(data.length + 0xFFF) / 0x1000];
            boolean reverse = f == null || !(Boolean) f[2];
            for (int k = 0; k < chain.length; k++) chain[k] = next + (reverse ? chain.length - 1 - k : k);
            next += chain.length;
            if (f != null && chain.length > 0) {
                byte[] e = table.get(i);
                e[0x2F] = (byte) chain[0]; e[0x30] = (byte) (chain[0] >> 8); e[0x31] = (byte) (chain[0] >> 16);
                System.arraycopy(e, 0, tableBytes, i * 0x40, 0x40);
            }
            chains.add(chain);
            contents.add(data);
        }

        // Lay the blocks out: a level-0 table before every 0xAA data blocks, and the level-1 table
        // right after the first 0xAA data blocks.
        int per = 1 << sex;
        int[] at = new int[next];
        int[] level0 = new int[next / 0xAA + 1];
        int pos = 0;
        for (int b = 0; b < next; b++) {
            if (b % 0xAA == 0) {
                if (b == 0xAA) pos += per;
                level0[b / 0xAA] = pos;
                pos += per;
            }
            at[b] = pos++;
        }
        int first = (headerSize + 0xFFF) & ~0xFFF;
        byte[] out = new byte[first + pos * 0x1000];
        ByteBuffer bb = ByteBuffer.wrap(out);
        System.arraycopy(magic.getBytes(StandardCharsets.ISO_8859_1), 0, out, 0, 4);
        bb.putInt(0x340, headerSize).putInt(0x360, (int) titleId);
        byte[] n = name.getBytes(StandardCharsets.UTF_16BE);
        System.arraycopy(n, 0, out, 0x411, Math.min(n.length, 0x80));
        out[0x379] = 0x24;
        out[0x37B] = (byte) (~sex & 1);
        // little-endian file table block count and first block
        int t = chains.get(0)[0];
        out[0x37C] = (byte) tableBlocks; out[0x37D] = (byte) (tableBlocks >> 8);
        out[0x37E] = (byte) t; out[0x37F] = (byte) (t >> 8); out[0x380] = (byte) (t >> 16);
        for (int c = 0; c < chains.size(); c++) {
            int[] chain = chains.get(c);
            byte[] data = contents.get(c);
            for (int k = 0; k < chain.length; k++) {
                int b = chain[k];
                System.arraycopy(data, k * 0x1000, out, first + at[b] * 0x1000, Math.min(0x1000, data.length - k * 0x1000));
                int h = first + level0[b / 0xAA] * 0x1000 + b % 0xAA * 0x18;
                int link = k + 1 < chain.length ? chain[k + 1] : 0xFFFFFF;
                out[h + 0x14] = (byte) 0x80;
                out[h + 0x15] = (byte) (link >> 16); out[h + 0x16] = (byte) (link >> 8); out[h + 0x17] = (byte) link;
            }
        }
        return out;
    }
}
