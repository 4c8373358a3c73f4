import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// A MIDlet whose Canvas draws the sample sprite, example.sprite, and text with one SpriteFont
public final class SpriteFontExample extends MIDlet
{
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new ExampleCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static final class ExampleCanvas extends Canvas
    {
        private final SpriteFont sprite = new SpriteFont();

        ExampleCanvas() {
            try {
                InputStream in = getClass().getResourceAsStream("/example.sprite");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // An unreadable or missing resource is only printed: the canvas is still made, and
                // the setup below still runs.
                this.sprite.load(out.toByteArray(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The sample's glyphs are the part records of group 0: F, O, N and T
            this.sprite.charIndex = new byte[128];
            // 'F' needs no entry: the zeroed table already maps it, and every other code below
            // 128, to record 0.
            this.sprite.charIndex['O'] = 1;
            this.sprite.charIndex['N'] = 2;
            this.sprite.charIndex['T'] = 3;
            // Frames go through Images and drawRegion: MicroEmulator's drawRGB ignores the Canvas's place on the screen and alpha
            this.sprite.lazyLoad = true;
        }

        protected void paint(Graphics g) {
            int width = getWidth();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, getHeight());

            // Part group 2: the head (group 1, nested) over the body
            this.sprite.drawFrame(g, 2, 10, 5);
            // Animation 0, frame 1 (the head raised) with palette page 1
            this.sprite.setPage(1);
            this.sprite.drawGroupFrame(g, 0, 1, 60, 5);
            // The page stays set between draws, so it goes back to 0 for the later draws and the
            // next paint.
            this.sprite.setPage(0);
            // Cell 2 of animation 0 is mirrored: it is drawn through the image cache
            this.sprite.cacheImages = true;
            this.sprite.drawCell(g, 0, 2, 110, 5, 0, 0, 0);
            // Turned off again so only this cell goes through the cache.
            this.sprite.cacheImages = false;

            this.sprite.drawText(g, "Hello ^1world".getBytes(), width / 2, 40, Graphics.HCENTER | Graphics.TOP);
            // The result lands in the static wrappedText, read on the next line; 20 leaves a
            // 10-pixel margin on each side.
            SpriteFont.wrapText("SpriteFont wraps a long paragraph into lines that fit the screen.".getBytes(), width - 20);
            this.sprite.drawTextBlock(g, SpriteFont.wrappedText.getBytes(), 10, 62, 0);
            this.sprite.drawStyledBytes(g, "FONT".getBytes(), 10, getHeight() - 16, 0);
        }
    }
}
