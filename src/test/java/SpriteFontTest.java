import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Each job of SpriteFont on a sprite built here, drawn on MicroEmulator's real headless device. */
public class SpriteFontTest {
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00, WHITE = 0xFFFFFFFF;
    static final int BACKGROUND = 0xFF808080;

    static {
        // The phone: MIDP's Font and Image need a device before SpriteFont's static font is made
        final J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
    }

    SpriteFont sprite;
    Image screen;
    Graphics g;

    @Before
    public void setUp() {
        sprite = new SpriteFont();
        sprite.load(build(false, 22018, PATTERN), 0);
        screen = Image.createImage(64, 64);
        g = screen.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 64, 64);
        SpriteFont.shadowed = false;
        SpriteFont.textCase = -1;
    }

    /** Frame 0's 4x2 palette indices, in each codec below. */
    static final byte[] PATTERN = {1, 0, 1, 1, 0, 0, 1, 0};

    /**
     * Frames: 0 is 4x2 (PATTERN), 1 is 3x1 (red, green, blue), 2 is 1x2 (green over blue).
     * Parts: group 0 = frame 0 at (0,0) and frame 1 at (5,0); group 1 = group 0 nested at (0,3)
     * and frame 2 at (-2,0). Cells: 0 = group 0 offset (1,2), 1 = group 1, 2 = group 0 mirrored.
     * Animations: 0 = cells 0 and 1, 1 = cell 2. Palette pages: 0 clear, red, green, blue;
     * 1 clear, yellow, cyan, white.
     */
    static byte[] build(boolean wide, int codec, byte[] frame0) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shorts(out, 0);
        shorts(out, wide ? 1024 : 0, 0);
        shorts(out, 3);
        out.write(new byte[] {4, 2, 3, 1, 1, 2}, 0, 6);
        shorts(out, 4);
        int[][] records = {{0, 0, 0, 0}, {1, 5, 0, 0}, {0, 0, 3, 16}, {2, -2, 0, 0}};
        for (int[] r : records) {
            out.write(r[0]);
            if (wide) {
                shorts(out, r[1], r[2]);
            } else {
                out.write(r[1]);
                out.write(r[2]);
            }
            out.write(r[3]);
        }
        shorts(out, 2);
        out.write(new byte[] {2, 0, 0, 0, 2, 0, 2, 0, 0, 0, 8, 2, -2, 0, 10, 5}, 0, 16);
        shorts(out, 3);
        out.write(new byte[] {0, 7, 1, 2, 0, 1, 9, 0, 0, 0, 0, 3, 0, 0, 1}, 0, 15);
        shorts(out, 2);
        out.write(new byte[] {2, 0, 0, 0, 1, 0, 2, 0}, 0, 8);
        shorts(out, 17476);
        out.write(2);
        out.write(4);
        shorts(out, 0, 0xFF00, 0xF0F0, 0xF00F, 0, 0xFFF0, 0xF0FF, 0xFFFF, codec);
        for (byte[] frame : new byte[][] {frame0, {1, 2, 3}, {2, 3}}) {
            shorts(out, frame.length);
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    static void shorts(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            out.write(v);
            out.write(v >> 8);
        }
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] | 0xFF000000;
    }

    int[] imagePixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void loadsEveryTable() {
        assertEquals(3, sprite.frameCount);
        assertArrayEquals(new byte[] {4, 3, 1}, sprite.frameWidths);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 5, 0, 0, 0, 0, 3, 16, 2, -2, 0, 0}, sprite.partRecords);
        assertArrayEquals(new byte[] {2, 2}, sprite.partCounts);
        assertArrayEquals(new short[] {0, 2}, sprite.partStart);
        assertEquals(15, sprite.cells.length);
        assertArrayEquals(new short[] {0, 2}, sprite.groupStart);
        assertEquals(2, sprite.pageCount);
        assertArrayEquals(new int[] {0, RED, GREEN, BLUE}, sprite.palettes[0]);
        assertArrayEquals(new int[] {0, YELLOW, 0xFF00FFFF, WHITE}, sprite.palettes[1]);
        assertEquals(22018, sprite.codec);
        assertArrayEquals(new short[] {0, 8, 11}, sprite.pixelOffsets);
        assertEquals(13, sprite.pixelData.length);
    }

    @Test
    public void loadsAtAnOffsetAsAtZero() {
        byte[] data = build(false, 22018, PATTERN);
        byte[] padded = new byte[data.length + 5];
        System.arraycopy(data, 0, padded, 5, data.length);
        SpriteFont shifted = new SpriteFont();
        shifted.load(padded, 5);
        assertArrayEquals(sprite.pixelData, shifted.pixelData);
        assertArrayEquals(sprite.pixelOffsets, shifted.pixelOffsets);
        shifted.drawFrame(g, 1, 10, 10);
        assertEquals(GREEN, pixel(8, 10));
        assertEquals(BLUE, pixel(8, 11));
    }

    @Test
    public void readsSignedWideRecords() {
        sprite.load(build(true, 22018, PATTERN), 0);
        assertEquals(24, sprite.partRecords.length);
        int[] bounds = new int[4];
        sprite.decodePartAt(bounds, 1, 1, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] {-2 << 8, 0, -1 << 8, 2 << 8}, bounds);
        sprite.drawFrame(g, 1, 10, 10);
        assertEquals(GREEN, pixel(8, 10));
        assertEquals(RED, pixel(15, 13));
    }

    @Test
    public void decodesFramesIntoSharedImageCache() {
        sprite.shareImages(0, 0, -1, -1);
        assertArrayEquals(new int[] {RED, 0, RED, RED, 0, 0, RED, 0}, imagePixels(sprite.imageCache[0][0]));
        sprite.shareImages(1, 0, -1, 0);
        assertSame(sprite.imageCache[0][2], sprite.imageCache[1][2]);
        sprite.clearImages();
        assertNull(sprite.imageCache);
        sprite.preloadGroup(1, 1);
        assertArrayEquals(new int[] {YELLOW, 0xFF00FFFF, WHITE}, imagePixels(sprite.imageCache[1][1]));
        assertNotNull(sprite.imageCache[1][0]);
        assertNull(sprite.imageCache[0]);
    }

    @Test
    public void decodesEveryCodec() {
        int[][] codecs = {
            {22018, 1, 0, 1, 1, 0, 0, 1, 0},
            {5632, 0x10, 0x11, 0x00, 0x10},
            {1024, 0x45, 0x04},
            {512, 0xB2},
            {10225, 1, 0, 0x82, 1, 0x82, 0, 1, 0},
            {22258, 0x82, 1, 0, 2, 1, 2, 0, 0x82, 1, 0},
            {25840, 0x01, 0x00, 0x05, 0x04, 0x01, 0x00},
        };
        for (int[] codec : codecs) {
            byte[] frame = new byte[codec.length - 1];
            for (int i = 0; i < frame.length; ++i) {
                frame[i] = (byte) codec[i + 1];
            }
            sprite.load(build(false, codec[0], frame), 0);
            sprite.clearImages();
            sprite.shareImages(0, 0, 0, -1);
            assertArrayEquals("codec " + codec[0], new int[] {RED, 0, RED, RED, 0, 0, RED, 0},
                imagePixels(sprite.imageCache[0][0]));
        }
    }

    @Test
    public void drawsGroupsNestedGroupsAndAnimationFrames() {
        sprite.drawFrame(g, 0, 10, 10);
        assertEquals(RED, pixel(10, 10));
        assertEquals(BLUE, pixel(17, 10));
        sprite.drawFrame(g, 1, 10, 30);
        assertEquals(RED, pixel(15, 33));
        assertEquals(BLUE, pixel(8, 31));
        sprite.drawGroupFrame(g, 0, 0, 40, 10);
        assertEquals(RED, pixel(46, 12));
        sprite.drawGroupFrame(g, 0, 5, 40, 30);
        assertEquals(GREEN, pixel(38, 30));
        assertEquals(BACKGROUND, pixel(46, 32));
    }

    @Test
    public void setPagePicksThePalette() {
        sprite.setPage(1);
        sprite.drawFrame(g, 0, 10, 10);
        assertEquals(YELLOW, pixel(15, 10));
        sprite.setPage(5);
        sprite.drawFrame(g, 0, 10, 20);
        assertEquals(RED, pixel(15, 20));
    }

    @Test
    public void mirrorsAndFlipsThroughTheImageCache() {
        sprite.cacheImages = true;
        sprite.drawCell(g, 1, 0, 20, 10, 0, 0, 0);
        assertEquals(BLUE, pixel(12, 10));
        assertEquals(RED, pixel(14, 10));
        assertEquals(RED, pixel(19, 10));
        assertEquals(BACKGROUND, pixel(18, 10));
        sprite.cacheImages = false;
        sprite.lazyLoad = true;
        sprite.drawCell(g, 0, 1, 40, 30, 2, 0, 0);
        assertEquals(BLUE, pixel(38, 28));
        assertEquals(GREEN, pixel(38, 29));
        sprite.lazyLoad = false;
        sprite.clearImages();
        sprite.drawCell(g, 1, 0, 20, 50, 0, 0, 0);
        assertEquals(BLUE, pixel(12, 50));
        assertEquals(BACKGROUND, pixel(18, 50));
    }

    @Test
    public void measuresBounds() {
        int[] bounds = new int[4];
        sprite.decodePart(bounds, 1, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] {-2 << 8, 0, 8 << 8, 5 << 8}, bounds);
        sprite.decodeCell(bounds, 0, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] {0, 0, 8 << 8, 2 << 8}, bounds);
        sprite.decodeCell(bounds, 0, 0, 0, 0, 32, 0, 0);
        assertArrayEquals(new int[] {1 << 8, 2 << 8, 9 << 8, 4 << 8}, bounds);
        sprite.decodeCell(bounds, 1, 0, 0, 0, 32, 0, 0);
        assertArrayEquals(new int[] {-8 << 8, 0, 0, 2 << 8}, bounds);
        sprite.decodePartAt(bounds, 1, 0, 1 << 8, 0, 0, 0, 0);
        assertArrayEquals(new int[] {1 << 8, 3 << 8, 9 << 8, 5 << 8}, bounds);
        sprite.decodePartAt(bounds, 0, 1, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] {5 << 8, 0, 8 << 8, 1 << 8}, bounds);
        assertEquals(9, sprite.getCellValue(0, 1));
        assertEquals(2, sprite.getGroupSize(0));
        assertEquals(1, sprite.getGroupSize(1));
        assertEquals(2, sprite.getPartCount(1));
    }

    static int advance(char c) {
        return SpriteFont.font.charWidth(c) + 3;
    }

    @Test
    public void measuresAndWrapsText() {
        sprite.setText("^1AB\nC".getBytes(), true);
        assertEquals(advance('A') + advance('B') - 1, SpriteFont.textWidth);
        assertEquals(2 * SpriteFont.getLineHeight(), SpriteFont.textHeight);
        assertEquals(advance('A') + advance('B'), SpriteFont.measureWidth("^1A\nB".getBytes()));
        assertEquals(3, SpriteFont.wrapText("^1AAA\nA".getBytes(), 2 * advance('A')));
        assertEquals("^1AA\nA\nA", SpriteFont.wrappedText);
    }

    /** The box {left, top, right, bottom} of the screen's pixels in exactly this colour. */
    int[] ink(int color) {
        int[] box = {64, 64, -1, -1};
        for (int y = 0; y < 64; ++y) {
            for (int x = 0; x < 64; ++x) {
                if (pixel(x, y) == (color | 0xFF000000)) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = y;
                }
            }
        }
        return box;
    }

    @Test
    public void drawsTextInEachPagesColourLineByLine() {
        sprite.drawText(g, "M^1M".getBytes(), 5, 5, 0);
        int[] first = ink(13209);
        int[] second = ink(2208033);
        assertEquals(advance('M'), second[0] - first[0]);
        assertEquals(first[1], second[1]);
        setUp();
        assertEquals(3, sprite.drawTextBlock(g, "M\nM\nM".getBytes(), 5, 5, 0));
        assertEquals(2 * SpriteFont.getLineHeight(), ink(13209)[3] - first[3]);
    }

    @Test
    public void anchorsText() {
        sprite.drawText(g, "M".getBytes(), 40, 40, 0);
        int[] plain = ink(13209);
        int width = advance('M') - 1;
        int height = SpriteFont.getLineHeight();
        int[][] anchors = {{8, width, 0}, {1, width >> 1, 0}, {32, 0, height}, {2, 0, height >> 1}};
        for (int[] anchor : anchors) {
            setUp();
            sprite.drawText(g, "M".getBytes(), 40, 40, anchor[0]);
            int[] box = ink(13209);
            assertEquals("anchor " + anchor[0], plain[0] - anchor[1], box[0]);
            assertEquals("anchor " + anchor[0], plain[1] - anchor[2], box[1]);
        }
    }

    @Test
    public void appliesPageAndEscapeCodesShadowAndUpperCase() {
        sprite.drawText(g, "\u0001\u0004M\u0002^M".getBytes(), 5, 5, 0);
        assertTrue(ink(0xFF0000)[2] >= 5 + advance('M') + advance('^'));
        SpriteFont.shadowed = true;
        sprite.drawTextString(g, "M", 30, 30, 0);
        assertTrue(ink(WHITE)[2] >= 30);
        assertTrue(ink(13209)[2] >= 30);
        assertFalse(SpriteFont.shadowed);
        SpriteFont.textCase = 27;
        sprite.setText("m".getBytes(), false);
        assertEquals(advance('M') - 1, SpriteFont.textWidth);
    }

    @Test
    public void drawsBitmapFontText() {
        sprite.charIndex = new byte[128];
        sprite.charIndex['A'] = 3;
        sprite.charIndex['B'] = 2;
        sprite.drawStyledBytes(g, "AB A\nA".getBytes(), 20, 20, 0);
        assertEquals(GREEN, pixel(18, 20));
        assertEquals(BLUE, pixel(18, 21));
        assertEquals(RED, pixel(23, 23));
        assertEquals(RED, pixel(28, 23));
        assertEquals(GREEN, pixel(29, 20));
        assertEquals(GREEN, pixel(18, 22));
        sprite.drawStyledBytes(g, "A\nA".getBytes(), 50, 50, 8 | 32);
        assertEquals(GREEN, pixel(45, 46));
        assertEquals(BLUE, pixel(45, 49));
    }
}
