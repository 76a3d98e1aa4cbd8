import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files into the folder given as the first argument: /res.png, the table
 * file GameCanvas reads (strings, scripts, sprites, animations, frame sets and stages),
 * /resimg.png, every image as a short size and its PNG bytes, and /1.mid, a short tune. The art
 * is plain single-colour placeholders; only the digit strips are drawn, from a 3 x 5 pixel font.
 */
public class MakeData {

    static List<byte[]> images = new ArrayList<>();
    static List<int[]> sprites = new ArrayList<>();
    static List<int[]> groups = new ArrayList<>();

    static int image(BufferedImage img) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        images.add(png.toByteArray());
        return images.size() - 1;
    }

    // Image index in bits 24-31, source x and y biased by 2048; then width and height.
    static int sprite(int img, int x, int y, int w, int h) {
        sprites.add(new int[]{img << 24 | (x + 2048) << 12 | (y + 2048), w << 12 | h});
        return sprites.size() - 1;
    }

    // A sprite of its own single-colour image.
    static int block(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        return sprite(image(img), 0, 0, w, h);
    }

    static int part(int sprite, int dx, int dy) {
        return sprite << 20 | (dx + 512) << 10 | (dy + 512);
    }

    static int group(int... parts) {
        groups.add(parts);
        return 0x80000000 | (groups.size() - 1);
    }

    static short[] range(int from, int to) {
        short[] refs = new short[to - from];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = (short) (from + i);
        }
        return refs;
    }

    static int[] repeat(int frame, int count) {
        int[] frames = new int[count];
        java.util.Arrays.fill(frames, frame);
        return frames;
    }

    static void shorts(DataOutputStream out, short[] values) throws Exception {
        out.writeShort(values.length);
        for (short v : values) {
            out.writeShort(v);
        }
    }

    static void ints(DataOutputStream out, int[] values) throws Exception {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    // A frame set: image references, then frames.
    static byte[] frameSet(short[] refs, int[] frames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        shorts(out, refs);
        ints(out, frames);
        return bytes.toByteArray();
    }

    // A frame set of one single-colour picture, shown in each of its frames.
    static byte[] pictureSet(int w, int h, int rgb, int frames) throws Exception {
        int first = images.size();
        return frameSet(range(first, first + 1), repeat(part(block(w, h, rgb), 0, 0), frames));
    }

    // Glyphs 0-9, '-', '/', '+' of a 3 x 5 font, one row of three bits a digit.
    static final String[] FONT = {"75557", "26227", "71747", "71717", "55711", "74717", "74757", "71111",
            "75757", "75717", "00700", "11244", "02720"};

    // One strip a style: glyphs side by side, width w apart, drawn at the given scale.
    static BufferedImage digits() {
        int[][] styles = {{0, 5, 1}, {8, 8, 2}, {20, 12, 3}};
        BufferedImage img = new BufferedImage(13 * 12, 36, BufferedImage.TYPE_INT_ARGB);
        for (int[] style : styles) {
            for (int g = 0; g < 13; g++) {
                for (int row = 0; row < 5; row++) {
                    int bits = FONT[g].charAt(row) - '0';
                    for (int col = 0; col < 3; col++) {
                        if ((bits >> (2 - col) & 1) == 0) {
                            continue;
                        }
                        for (int s = 0; s < style[2] * style[2]; s++) {
                            img.setRGB(g * style[1] + 1 + col * style[2] + s % style[2],
                                    style[0] + 1 + row * style[2] + s / style[2], 0xFFFFFFFF);
                        }
                    }
                }
            }
        }
        return img;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        int[] frameColours = {0xC0C0C0, 0x806040, 0x4080C0, 0x40A040, 0xC08040, 0xA040A0, 0xC0C040};

        // Frame set 2, the UI sprites.
        int uiFirst = images.size();
        int digitImage = image(digits());
        int[] ui = new int[14];
        int[] frameSlots = {0, 3, 4, 5, 6, 7, 8};
        for (int i = 0; i < frameSlots.length; i++) {
            int corner = block(4, 4, frameColours[i]);
            int[] parts = new int[8];
            for (int p = 0; p < 8; p++) {
                parts[p] = part(corner, 0, 0);
            }
            ui[frameSlots[i]] = group(parts);
        }
        int[] markColours = {0xFFFFFF, 0x40E0E0, 0xE0E040, 0xFFFFFF, 0x40E040};
        int[] marks = new int[5];
        for (int i = 0; i < 5; i++) {
            marks[i] = part(block(6, 6, markColours[i]), 0, -3);
        }
        ui[1] = group(marks);
        int arrow = block(4, 6, 0xE04040);
        ui[2] = group(part(arrow, 0, 0), part(arrow, 0, 0));
        ui[9] = part(sprite(digitImage, 0, 0, 5, 7), 0, 0);
        ui[10] = part(sprite(digitImage, 0, 8, 8, 11), 0, 0);
        ui[12] = part(sprite(digitImage, 0, 20, 12, 16), 0, 0);
        ui[11] = part(block(24, 12, 0xFF8000), 0, 0);
        ui[13] = part(block(80, 40, 0x808080), 0, 0);
        byte[] uiSet = frameSet(range(uiFirst, images.size()), ui);

        byte[] splashSet = pictureSet(120, 80, 0x3060C0, 1);
        byte[] titleSet = pictureSet(140, 100, 0xE08040, 1);
        byte[] helpSet = pictureSet(80, 40, 0x40A0E0, 1);

        // The loading set shows stage p's picture in frames 5p to 5p + 4, and 30 for the last.
        int[] stageColours = {0x7D1135, 0x00408B, 0x0F388C, 0x8E5023, 0x1E6E2A, 0x750A01};
        int first = images.size();
        int[] pictures = new int[6];
        for (int p = 0; p < 6; p++) {
            pictures[p] = part(block(100, 60, stageColours[p] | 0x404040), 0, 0);
        }
        int[] loading = new int[31];
        for (int i = 0; i < loading.length; i++) {
            loading[i] = pictures[Math.min(i / 5, 5)];
        }
        byte[] loadingSet = frameSet(range(first, images.size()), loading);
        byte[] overlaySet = pictureSet(100, 16, 0xFFE0A0, 12);

        // Stage sprites: 13 x 13 tiles, blocks of colours 0-4 and specials 5-7, half-size preview
        // blocks, the removal effect, the centre picture (empty) and the three end pictures.
        int stageFirst = images.size();
        int[] blockColours = {0xE02020, 0x20C020, 0x2040E0, 0xE0E020, 0xE020E0, 0xFFFFFF, 0x808080, 0xFF8000};
        int[][] blocks = new int[8][];
        int[][] previews = new int[8][];
        for (int c = 0; c < 8; c++) {
            blocks[c] = new int[]{part(block(11, 11, blockColours[c]), 0, 0)};
            previews[c] = new int[]{part(block(7, 7, blockColours[c]), 0, 0)};
        }
        int[] effect = new int[4];
        for (int i = 0; i < 4; i++) {
            effect[i] = part(block(11 - i * 3, 11 - i * 3, 0xFFFFFF), 0, 0);
        }
        int centre = part(sprite(stageFirst, 0, 0, 0, 0), 0, 0);
        int allClear = part(block(120, 40, 0xFFD700), 0, 0);
        int stageClear = part(block(120, 40, 0x40E040), 0, 0);
        int gameOver = part(block(120, 40, 0xE04040), 0, 0);
        int stageLast = images.size();
        int[] tiles = new int[6];
        for (int p = 0; p < 6; p++) {
            tiles[p] = block(13, 13, stageColours[p] | 0x202020);
        }

        // Animations: mode word (kind in bits 4-9, frame divider in bits 0-3), then entries.
        Object[][] animations = {
            {1 << 4, blocks},
            {0, previews},
            {2 << 4, new int[][]{effect}},
            {0, new int[][]{{centre}}},
            {0, new int[][]{repeat(allClear, 10)}},
            {0, new int[][]{repeat(stageClear, 10)}},
            {0, new int[][]{repeat(gameOver, 10)}},
        };
        // spriteIds[1]: cursor (kind 0: its animation's end hands play to the block sprites),
        // blocks for phases 0-1, 2-3, 4-5, preview, unused, removal effect, centre picture, all
        // clear, stage clear, game over. The cursor shares the empty centre picture.
        byte[] spriteIds = {3, 0, 0, 0, 1, 0, 2, 3, 4, 5, 6};

        byte[][] stages = new byte[6][];
        for (int p = 0; p < 6; p++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("第" + (p + 1) + "關");
            short[] refs = range(stageFirst, stageLast + 1);
            refs[refs.length - 1] = (short) (stageLast + p);
            shorts(out, refs);
            out.writeShort(0);
            out.writeShort(0);
            // Square layout: shifts of the five cell fields, then steps and the tile size.
            out.write(new byte[]{0, 0, 0, 0, 0, 0, 13, 0, 13, 0, 13, 13});
            for (int mask : new int[]{0xFF, 0, 0, 0, 0}) {
                out.writeInt(mask);
            }
            out.writeShort(1);
            out.writeShort(tiles[p]);
            out.writeShort(0);
            out.writeShort(1);
            out.writeByte(0);
            out.writeShort(spriteIds.length);
            out.write(spriteIds);
            out.writeShort(0);
            // 9 columns by 15 rows of empty cells showing tile value 1.
            out.writeByte(9);
            out.writeByte(15);
            for (int i = 0; i < 9 * 15; i++) {
                out.writeInt(1);
            }
            stages[p] = bytes.toByteArray();
        }

        String[] strings = {
            "繼續遊戲\n故事模式\n無盡模式\n關於\n設定\n排行榜\n說明\n離開",
            "關於\n設定\n結束本局\n關於\n設定\n排行榜\n說明\n回到標題",
            "左右鍵移動方塊\n上鍵翻轉,下鍵落下\n同色三格以上相連就消除\n上方的方塊隨後落下\n連續消除分數更高\n右邊顯示下一個方塊\n消除夠多格就升級\n每次升級底部上升一行\n方塊到頂遊戲結束\n左軟鍵暫停,右軟鍵選單\n設定可改按鍵與音效\n也可改翻轉方向",
            "顏色方塊\n版本 1.0\n把落下的方塊排成同色三格以上來消除。\n消除後上方的方塊落下,可能再連成一組。\n連續消除分數更高。\n故事模式共六關,\n每關升級三次過關。\n無盡模式隨機選關,\n直到方塊到頂。\n排行榜記下前十名。",
            "倒數 %0\n載入中...\n沒有儲存的遊戲\n無法開始遊戲\n\n儲存失敗",
            "是\n否\n返回\n確定",
            "要載入儲存的遊戲嗎?",
            "離開前要儲存遊戲嗎?",
        };
        // Trigger 0, any state, action 1: load the stage and place the cursor at x 4, y 0.
        int[] script = {1 << 20 | 4 << 7};

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("res");
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
        ints(out, script);
        out.writeShort(sprites.size());
        for (int[] s : sprites) {
            out.writeInt(s[0]);
            out.writeInt(s[1]);
        }
        out.writeShort(groups.size());
        for (int[] g : groups) {
            ints(out, g);
        }
        out.writeByte(animations.length);
        for (Object[] a : animations) {
            int[][] entries = (int[][]) a[1];
            out.writeInt((Integer) a[0]);
            out.writeByte(entries.length);
            for (int[] frames : entries) {
                ints(out, frames);
            }
        }
        // Display settings: font style, 176 x 208, no key map.
        out.writeByte(0);
        out.writeShort(176);
        out.writeShort(208);
        out.writeByte(0);

        // Tables 0-2 are empty; 3 the image offsets, 4 the frame sets, 5 the stages.
        byte[][] sets = {splashSet, titleSet, uiSet, helpSet, loadingSet, overlaySet};
        int top = 4 + 2 * 6 + 4 * (images.size() + sets.length + stages.length);
        int[] setOffsets = new int[sets.length];
        for (int i = 0; i < sets.length; i++) {
            setOffsets[i] = top + out.size();
            out.write(sets[i]);
        }
        int[] stageOffsets = new int[stages.length];
        for (int i = 0; i < stages.length; i++) {
            stageOffsets[i] = top + out.size();
            out.write(stages[i]);
        }
        int[] imageOffsets = new int[images.size()];
        int imageLength = 4;
        for (int i = 0; i < imageOffsets.length; i++) {
            imageOffsets[i] = imageLength;
            imageLength += 2 + images.get(i).length;
        }

        DataOutputStream res = new DataOutputStream(new FileOutputStream(new File(dir, "res.png")));
        res.writeInt(6 << 24 | 1 << 23 | (top + out.size()));
        for (int i = 0; i < 3; i++) {
            res.writeShort(0);
        }
        ints(res, imageOffsets);
        ints(res, setOffsets);
        ints(res, stageOffsets);
        res.write(bytes.toByteArray());
        res.close();

        DataOutputStream img = new DataOutputStream(new FileOutputStream(new File(dir, "resimg.png")));
        img.writeInt(imageLength);
        for (byte[] png : images) {
            img.writeShort(png.length);
            img.write(png);
        }
        img.close();

        // A C major scale, one beat a note.
        Sequence tune = new Sequence(Sequence.PPQ, 4);
        Track track = tune.createTrack();
        int[] notes = {60, 62, 64, 65, 67, 69, 71, 72};
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        MidiSystem.write(tune, 0, new File(dir, "1.mid"));
    }
}
