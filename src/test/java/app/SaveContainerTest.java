package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class SaveContainerTest {

    private static byte[] random(int size, int seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** The 4096 bytes of data block b, where blockOffset places it. */
    private static byte[] block(SaveContainer sc, int b) {
        int at = (int) sc.blockOffset(b);
        return Arrays.copyOfRange(sc.buffer, at, at + 4096);
    }

    private static byte[] part(byte[] file, int i) {
        return Arrays.copyOfRange(file, i * 4096, (i + 1) * 4096);
    }

    @Test
    public void isValidNeedsMagicWholeHeaderAndVolumeDescriptor() {
        StfsBuilder sb = new StfsBuilder(1, "").add("a", new byte[10], true);
        for (String magic : new String[] {"CON ", "LIVE", "PIRS"}) {
            sb.magic = magic;
            assertTrue(magic, SaveContainer.isValid(sb.build()));
        }
        byte[] ok = sb.build();
        byte[] bad = ok.clone();
        bad[0] = 'X';
        assertFalse(SaveContainer.isValid(bad));
        // shorter than the fixed header fields, then shorter than the header size at 0x340 (0x971)
        assertFalse(SaveContainer.isValid(Arrays.copyOf(ok, 0x300)));
        assertFalse(SaveContainer.isValid(Arrays.copyOf(ok, 0x970)));
        bad = ok.clone();
        bad[0x379] = 0x23;
        assertFalse(SaveContainer.isValid(bad));
    }

    @Test
    public void readsHeaderAndFileTableEntries() throws IOException {
        StfsBuilder sb = new StfsBuilder(0xFFFE07D1L, "Meu save");
        sb.headerSize = 0xAD0E; // hash tables from 0xB000, the file table at 0xC000
        byte[] pkg = sb.add("Saves/Slot1/STORMR.S", new byte[5000], true)
                .add("Saves/cfg.bin", new byte[10], false)
                .add("top.bin", new byte[0], true)
                .build();
        // A stray entry after the empty sixth one is never read.
        pkg[0xC000 + 6 * 0x40 + 0x28] = 3;
        SaveContainer sc = new SaveContainer(pkg);
        // title id is unsigned, the name stops at the NUL padding
        assertEquals(0xFFFE07D1L, sc.titleId);
        assertEquals("Meu save", sc.name);
        StringBuilder got = new StringBuilder();
        for (ViewState v : sc.entries) {
            got.append(v.name).append(' ').append(v.directory ? "dir" : "file").append(" parent=").append(v.parent)
                    .append(" first=").append(v.firstBlock).append(" size=").append(v.size)
                    .append(v.contiguous ? " contiguous" : "").append('\n');
        }
        assertEquals("Saves dir parent=-1 first=0 size=0\n"
                + "Slot1 dir parent=0 first=0 size=0\n"
                + "STORMR.S file parent=1 first=1 size=5000 contiguous\n"
                + "cfg.bin file parent=0 first=3 size=10\n"
                + "top.bin file parent=-1 first=0 size=0 contiguous\n", got.toString());
        // 65 entries take two file table blocks, 1 -> 0, found through the next-block chain.
        sb = new StfsBuilder(1, "");
        for (int i = 0; i < 65; i++) sb.add("f" + i, new byte[0], true);
        sc = new SaveContainer(sb.build());
        assertEquals(65, sc.entries.size());
        assertEquals("f64", sc.entries.get(64).name);
    }

    @Test
    public void readsContiguousAndChainedFilesAcrossHashTables() throws IOException {
        // Blocks: file table 0, pad 1..0xA7, chain 0xAB -> 0xAA -> 0xA9 -> 0xA8 (links in both
        // level-0 tables), tail 0xAC..0xAD, for both one and two copies of each hash table.
        byte[] pad = random(0xA7 * 4096, 1), chain = random(3 * 4096 + 7, 2), tail = random(4096 + 100, 3);
        long[] offsetOfAA = {0x1000 + (0xAA + 3) * 0x1000, 0x1000 + (0xAA + 6) * 0x1000};
        for (int sex = 0; sex < 2; sex++) {
            StfsBuilder sb = new StfsBuilder(1313671272L, "");
            sb.sex = sex;
            SaveContainer sc = new SaveContainer(sb.add("pad", pad, true).add("d/chain", chain, false)
                    .add("d/tail", tail, true).build());
            assertEquals(1313671272L, sc.titleId);
            assertEquals("", sc.name);
            assertEquals(offsetOfAA[sex], sc.blockOffset(0xAA));
            assertEquals(0xAB, sc.entries.get(2).firstBlock);
            assertEquals(0xAA, sc.nextBlock(0xAB));
            assertEquals(0xA9, sc.nextBlock(0xAA));
            assertArrayEquals(part(pad, 0xA6), block(sc, 0xA7));
            assertArrayEquals(part(chain, 0), block(sc, 0xAB));
            assertArrayEquals(part(chain, 1), block(sc, 0xAA));
            assertArrayEquals(part(chain, 2), block(sc, 0xA9));
            assertArrayEquals(part(tail, 0), block(sc, sc.entries.get(3).firstBlock));
        }
    }

    @Test
    public void truncatedPackageRaisesIOException() throws IOException {
        byte[] full = new StfsBuilder(1, "x").add("a", random(5000, 4), true).build();
        // The file table (data block 0, at 0x2000) is cut off.
        IOException e = assertThrows(IOException.class, () -> new SaveContainer(Arrays.copyOf(full, 0x2000)));
        assertEquals("o pacote está incompleto", e.getMessage());
        // The table is whole but the file's second block (904 bytes used) keeps only 96 bytes.
        SaveContainer sc = new SaveContainer(Arrays.copyOf(full, full.length - 4000));
        e = assertThrows(IOException.class, () -> sc.ensureLoaded(sc.blockOffset(sc.entries.get(0).firstBlock + 1), 904));
        assertEquals("o pacote está incompleto", e.getMessage());
    }
}
