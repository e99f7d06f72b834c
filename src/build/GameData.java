/*
 * Reads line-based source files and turns them into little-endian binary data files and three PNG
 * pictures, writing each output in turn from main. Every source passes through lines() first. The
 * text, stage, art and music writers then build their bytes in a ByteArrayOutputStream through the
 * shared u16 and u32 helpers. Stage and art packs hold offset tables, so their blocks are built in
 * full before their offsets can be summed.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files from the readable sources in src/main/data: the text tables, the
 * stage tables (/out.bin), the placeholder art packs (/*.dd), the silent music pack (/08.dd) and
 * the blank promotion pictures (/ad.1 to /ad.3). Run by the build:
 * java src/build/GameData.java SOURCE_DIR OUTPUT_DIR
 */
public class GameData {

    static final String[] LANGUAGES = { "en", "de", "fr", "es", "it", "pt" };

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File out = new File(args[1]);
        // The result is ignored; an existing directory is fine, and a failure shows up only when
        // the first write throws.
        out.mkdirs();
        // Both tables are built once, and the same bytes go to every language code, so all six
        // language files of a kind are identical.
        byte[] texts = table(lines(new File(source, "texts.txt")));
        byte[] promo = table(lines(new File(source, "promo.txt")));
        for (String code : LANGUAGES) {
            Files.write(new File(out, "text_SSMG_" + code + ".dat").toPath(), texts);
            Files.write(new File(out, "text_IGA_" + code + ".dat").toPath(), promo);
        }
        Files.write(new File(out, "out.bin").toPath(), stages(lines(new File(source, "stages.txt"))));
        art(lines(new File(source, "art.txt")), out);
        Files.write(new File(out, "08.dd").toPath(), music());
        for (int i = 1; i <= 3; i++) {
            BufferedImage image = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 150; y++) {
                for (int x = 0; x < 120; x++) {
                    // The colour grows by 0x202020 per picture: 0x606060, 0x808080 and 0xa0a0a0
                    // for i = 1 to 3.
                    image.setRGB(x, y, 0x404040 + 0x202020 * i);
                }
            }
            // ImageIO picks the PNG encoder from the format name, not the file name, so the files
            // hold PNG data under names without that extension.
            ImageIO.write(image, "png", new File(out, "ad." + i));
        }
    }

    /** The lines of a source file without comments and blank lines. */
    static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            // Only a # in the first column drops a line. A # later in a line stays, and table()
            // keeps it as text; numbers() cuts it off.
            if (!line.startsWith("#") && !line.isBlank()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** A text table: u16 count, then per entry a u16 length and the bytes. */
    static byte[] table(List<String> lines) {
        List<String> texts = new ArrayList<>();
        for (String line : lines) {
            // The id is the text before the first space. A line without a space gives -1 here, and
            // substring then throws.
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            // Pads with empty texts so ids may skip; ids 0 and 3 alone give four entries, with 1
            // and 2 of length 0. For a repeated id the later line wins.
            while (texts.size() <= id) {
                texts.add("");
            }
            // A written backslash-n becomes byte 10, the line break the game's text drawing reads.
            texts.set(id, line.substring(space + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, texts.size());
        for (String text : texts) {
            // Latin-1 keeps one byte per character; characters outside it become '?'.
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            u16(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    static void u16(ByteArrayOutputStream out, int value) {
        // The low byte comes first; 0x1234 gives 0x34 then 0x12. Bits above 16 are dropped.
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }

    static void u32(ByteArrayOutputStream out, int value) {
        u16(out, value & 0xffff);
        // The unsigned shift keeps the upper half right for negative values, such as the
        // 0xff000000 colours that sprite() writes.
        u16(out, value >>> 16);
    }

    /** A number of a source line; "@" marks a position that is stored less 126. */
    static int number(String word) {
        // "@200" gives 74. Results below zero, like -26 from "@100", reach the file as their low
        // byte, 230.
        return word.startsWith("@") ? Integer.parseInt(word.substring(1)) - 126 : Integer.parseInt(word);
    }

    /** The numbers of a line after its name, comments dropped. */
    static int[] numbers(String line) {
        // The first word is the key name and is skipped, so a line with only a name gives an empty
        // array.
        String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
        int[] values = new int[words.length - 1];
        for (int i = 1; i < words.length; i++) {
            values[i - 1] = number(words[i]);
        }
        return values;
    }

    /**
     * /out.bin: machine and world counts, their offsets (u16, counted from the end of the offset
     * tables), then the machine blocks and the world blocks, as SlotScreen.loadStageData reads them.
     */
    static byte[] stages(List<String> lines) {
        List<ByteArrayOutputStream> machines = new ArrayList<>();
        List<ByteArrayOutputStream> worlds = new ArrayList<>();
        // Stays null until the first machine or world line; a key line before one throws a
        // NullPointerException.
        Map<String, List<int[]>> block = null;
        List<Map<String, List<int[]>>> blocks = new ArrayList<>();
        List<Boolean> isMachine = new ArrayList<>();
        for (String line : lines) {
            String name = line.trim().split("\\s+")[0];
            if (name.equals("machine") || name.equals("world")) {
                block = new HashMap<>();
                blocks.add(block);
                isMachine.add(name.equals("machine"));
            } else {
                // A repeated key adds a row. The list fields (strip, rule, next, weight) depend on
                // this, while single fields read only the first row.
                block.computeIfAbsent(name, k -> new ArrayList<>()).add(numbers(line));
            }
        }
        // Blocks keep their source order within each kind, but every machine is written before any
        // world.
        for (int i = 0; i < blocks.size(); i++) {
            Map<String, List<int[]>> b = blocks.get(i);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (isMachine.get(i)) {
                for (String key : new String[] { "reelEnabled", "maxSpin", "lines", "wild", "reelX", "reelY",
                        "rowSpacing", "columnSpacing", "lever", "pot" }) {
                    // Each value goes out as one byte in this fixed key order. A missing key
                    // throws.
                    for (int v : b.get(key).get(0)) {
                        out.write(v);
                    }
                }
                u16(out, b.get("startPot").get(0)[0]);
                out.write(b.get("spriteBase").get(0)[0]);
                out.write(b.get("spriteStep").get(0)[0]);
                // A zero byte after spriteStep, before the hud bytes.
                out.write(0);
                for (int v : b.get("hud").get(0)) {
                    out.write(v);
                }
                for (String key : new String[] { "strip", "rule", "next" }) {
                    // Each list begins with its row count as one byte, and then every value of
                    // every row as a byte.
                    out.write(b.get(key).size());
                    for (int[] row : b.get(key)) {
                        for (int v : row) {
                            out.write(v);
                        }
                    }
                }
                out.write(b.get("weight").size());
                for (int[] row : b.get("weight")) {
                    for (int v : row) {
                        // Weights are the only list stored as u16 values.
                        u16(out, v);
                    }
                }
                out.write(b.get("special").get(0)[0]);
                machines.add(out);
            } else {
                int[] prices = b.get("price").get(0);
                int[] cursor = b.get("cursor").get(0);
                out.write(b.get("stages").get(0)[0]);
                out.write(0);
                out.write(b.get("stageY").get(0)[0]);
                out.write(cursor[0]);
                out.write(cursor[1]);
                out.write(0);
                // Each price takes nine bytes: six zeros, the u16 price and a zero. Three prices
                // give 27 bytes after the six-byte head.
                for (int price : prices) {
                    out.write(new byte[6], 0, 6);
                    u16(out, price);
                    out.write(0);
                }
                worlds.add(out);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(machines.size());
        out.write(worlds.size());
        // Offsets start at the first block, after the counts and offset table. Machines of 50 and
        // 60 bytes and one world give offsets 0, 50 and 110, with data from byte 8.
        int offset = 0;
        List<ByteArrayOutputStream> all = new ArrayList<>(machines);
        all.addAll(worlds);
        for (ByteArrayOutputStream part : all) {
            u16(out, offset);
            offset += part.size();
        }
        for (ByteArrayOutputStream part : all) {
            out.write(part.toByteArray(), 0, part.size());
        }
        return out.toByteArray();
    }

    /** The .dd packs of the art: u8 chunk count, per chunk u32 offset and u32 size, then the chunks. */
    static void art(List<String> lines, File dir) throws IOException {
        String pack = null;
        List<byte[]> chunks = new ArrayList<>();
        List<String> sprite = new ArrayList<>();
        // Runs one step past the end with a made-up "pack" line, so the last sprite and the last
        // pack are flushed.
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? lines.get(i) : "pack";
            // A "sprite" or "pack" line closes the sprite being gathered. Its lines, starting with
            // its own sprite line, become one chunk.
            if (line.startsWith("sprite") || line.startsWith("pack")) {
                if (!sprite.isEmpty()) {
                    chunks.add(sprite(sprite));
                    sprite.clear();
                }
            }
            if (line.startsWith("pack")) {
                // Chunks gathered before the first pack line are not written here. They stay in
                // the list and join the first named pack.
                if (pack != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(chunks.size());
                    int offset = 0;
                    for (byte[] chunk : chunks) {
                        // Offsets count from the end of the table, which is 1 + 8 × chunks bytes
                        // long.
                        u32(out, offset);
                        u32(out, chunk.length);
                        offset += chunk.length;
                    }
                    for (byte[] chunk : chunks) {
                        out.write(chunk, 0, chunk.length);
                    }
                    Files.write(new File(dir, pack).toPath(), out.toByteArray());
                    chunks.clear();
                }
                // "pack NAME" names the next file; a bare "pack", like the one added at the end,
                // leaves no name.
                pack = line.length() > 5 ? line.substring(5).trim() : null;
            } else {
                sprite.add(line);
            }
        }
    }

    /** One sprite chunk in the format that Sprite describes. */
    static byte[] sprite(List<String> lines) {
        String[] head = lines.get(0).trim().split("\\s+");
        List<int[]> modules = new ArrayList<>();
        List<List<int[]>> frames = new ArrayList<>();
        List<String> anims = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].equals("anim")) {
                anims.add(line);
                continue;
            }
            List<int[]> parts = new ArrayList<>();
            int first = 0;
            int last = 0;
            // The font line gives the glyph size, the space's width and its x offset, the gap the
            // drawing code adds after each glyph. The 94 parts that follow, for bytes 33 to 126,
            // all go into frame 0.
            if (words[0].equals("font")) {
                int[] size = size(words[1]);
                parts.add(new int[] { Integer.parseInt(words[2]), size[1], Integer.parseInt(words[3]), 0 });
                for (int c = 33; c < 127; c++) {
                    parts.add(new int[] { size[0], size[1], 0, 0 });
                }
            } else {
                // "3" and "3-5" are both accepted. Each frame in the range gets its own copies of
                // the modules.
                String[] range = words[1].split("-");
                first = Integer.parseInt(range[0]);
                last = Integer.parseInt(range[range.length - 1]);
                for (int k = 2; k < words.length; k++) {
                    String[] at = words[k].split("@");
                    int[] size = size(at[0]);
                    String[] offset = at[1].split(",");
                    parts.add(new int[] { size[0], size[1], Integer.parseInt(offset[0]), Integer.parseInt(offset[1]) });
                }
            }
            for (int f = first; f <= last; f++) {
                // Skipped frame numbers stay as frames with no parts.
                while (frames.size() <= f) {
                    frames.add(new ArrayList<>());
                }
                for (int[] part : parts) {
                    frames.get(f).add(new int[] { modules.size(), part[2], part[3] });
                    modules.add(part);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each colour word after the second becomes a palette of one colour, written as
        // head.length - 2 palettes of 1 colour. The second word is not read.
        out.write(head.length - 2);
        out.write(1);
        for (int p = 2; p < head.length; p++) {
            u32(out, 0xff000000 | Integer.parseInt(head[p], 16));
        }
        // The single image is as wide and high as the largest module, never below 1 by 1.
        int width = 1;
        int height = 1;
        for (int[] m : modules) {
            width = Math.max(width, m[0]);
            height = Math.max(height, m[1]);
        }
        // one image of colour 0 that every module cuts from its top left corner
        out.write(1);
        u16(out, height);
        for (int row = 0; row < height; row++) {
            // Runs hold at most 255 pixels, so a row of width 300 takes two runs, 255 and 45.
            out.write((width + 254) / 255);
            for (int left = width; left > 0; left -= 255) {
                out.write(Math.min(left, 255));
                out.write(0);
            }
        }
        u16(out, modules.size());
        for (int[] m : modules) {
            // Every module points at image 0 at x 0 and y 0. Its palette alone gives its colour.
            out.write(0);
            u16(out, 0);
            u16(out, 0);
            out.write(m[0]);
            out.write(m[1]);
        }
        u16(out, frames.size());
        for (List<int[]> parts : frames) {
            out.write(parts.size());
            for (int[] part : parts) {
                out.write(part[0]);
                out.write(part[1]);
                out.write(part[2]);
                // The flags byte is always 0.
                out.write(0);
            }
        }
        out.write(anims.size());
        for (String line : anims) {
            String[] words = line.trim().split("\\s+");
            // The second word of an anim line is skipped. Each later "frame/ticks" word is one
            // step.
            out.write(words.length - 2);
            for (int k = 2; k < words.length; k++) {
                String[] step = words[k].split("/");
                out.write(Integer.parseInt(step[0]));
                out.write(Integer.parseInt(step[1]));
            }
        }
        return out.toByteArray();
    }

    static int[] size(String word) {
        String[] wh = word.split("x");
        // "12x8" gives {12, 8}.
        return new int[] { Integer.parseInt(wh[0]), Integer.parseInt(wh[1]) };
    }

    /**
     * /08.dd, as MusicPlayer.loadPlayers reads it: one byte, fifteen 8-byte headers with the
     * track length in bytes 4 to 7, then the tracks. The music is missing: tracks 0, 3-8 and 10
     * are a silent MIDI file ten minutes long (the host closes a MIDI player at its end), the
     * others a silent WAV file.
     */
    static byte[] music() {
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        // 96 ticks a beat at 120 beats a minute; the end of the track comes 115200 ticks later
        midi.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 6, (byte) 0x87, (byte) 0x84, 0, (byte) 0xff, 0x2f, 0 }, 0, 28);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // 800 unsigned 8-bit mono samples at 8000 Hz last a tenth of a second.
        int samples = 800;
        wav.write(new byte[] { 'R', 'I', 'F', 'F' }, 0, 4);
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        u32(wav, 36 + samples);
        wav.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' }, 0, 8);
        u32(wav, 16);
        u16(wav, 1);
        u16(wav, 1);
        u32(wav, 8000);
        // The byte rate is 8000 samples × 1 channel × 1 byte.
        u32(wav, 8000);
        u16(wav, 1);
        u16(wav, 8);
        wav.write(new byte[] { 'd', 'a', 't', 'a' }, 0, 4);
        u32(wav, samples);
        for (int i = 0; i < samples; i++) {
            // 0x80 is the zero level of unsigned 8-bit PCM, so the track is silent.
            wav.write(0x80);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        List<byte[]> tracks = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            // Eight tracks are MIDI and seven are WAV. At 120 beats a minute, the 115200 ticks at
            // 96 a beat make 1200 beats, ten minutes.
            boolean isMidi = i == 0 || (i >= 3 && i <= 8) || i == 10;
            tracks.add(isMidi ? midi.toByteArray() : wav.toByteArray());
            // The first four bytes of each header are zero.
            u32(out, 0);
            u32(out, tracks.get(i).length);
        }
        for (byte[] track : tracks) {
            out.write(track, 0, track.length);
        }
        return out.toByteArray();
    }
}
