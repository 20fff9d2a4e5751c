import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Test image scaling canvas.
 *
 *
 *
 * Key used to scale the image:
 * 1 = larger
 * 3 = smaller
 *
 * Key used to toggle file format or size:
 * * = file size
 * # = file format
 */
public final class ImageScaleCanvas extends Canvas implements CommandListener {

    /** Reference to the MIDlet. */
    private TestMidlet midlet;

    private Command helpCommand;
    private Command exitCommand;

    /** The width of the screen. */
    private int width;
    /** The height of the screen. */
    private int height;

    /** The current image we're scaling. */
    private Image image;
    /** The current amount we're scaling the image by. */
    private int scale;

    /** The current image format setting, and the label for the screen. */
    private String formatLabel;
    /** The current image size setting, and the label for the screen. */
    private String sizeLabel;

    private boolean usePng;

    private boolean useLarge;


    // test performace
    private long startTime;
    private long loadEndTime;
    private long loadTime;
    private long scaleTime;



    /**
     * Screen size is read once here; paint lays out the header and options area from these values.
     */
    public ImageScaleCanvas(TestMidlet midlet) {
        this.midlet = midlet;

        // Get the screen dimensions
        width = getWidth();
        height = getHeight();

        // Setup the view
        this.initView();
    }

    /**
     * Setup the commands, and set an initial image and scale.
     */
    private void initView() {
        // The image loaded at the end of this method is not scaled, so until a key is pressed it
        // is shown at source size with t1 and t2 at 0.
        this.initCommands();

        // Start at 100% normal scale
        this.scale = 100;

        // Start with JPG format
        this.usePng = false;

        // Smaller image first
        this.useLarge = false;

        // Set the format label
        this.formatLabel = "JPG";

        // Set the size label
        
        this.sizeLabel = " - 1x";

        // Load the image
        this.loadImage();
    }

    /**
     * Setup the commands.
     */
    private void initCommands() {
        exitCommand = new Command("Iesire", Command.EXIT, 1);
        this.addCommand(exitCommand);

        helpCommand = new Command("Ajutor", Command.SCREEN, 1);
        this.addCommand(helpCommand);

        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
            return;
        }

        if (c == helpCommand) {
            midlet.showHelp();
            return;
        }
    }

    /**
     * Load the image. It will choose a different image based on the type and
     * size currently set. Each image will be the same source image, just in a
     * different format.
     */
    private void loadImage() {
        try {
            if (!useLarge) {
                // Smaller images
                if (!usePng) {
                    // Load JPG format
                    image = Image.createImage("/test1.jpg");
                } else {
                    // Load PNG format
                    image = Image.createImage("/test1.png");
                }
            } else {
                // Larger Images
                if (!usePng) {
                    // Load JPG format
                    image = Image.createImage("/test2.jpg");
                } else {
                    // Load PNG format
                    image = Image.createImage("/test2.png");
                }
            }
        } catch (IOException ioe) {
            // On failure the image field keeps its previous value.
            System.out.println("Exception: ioe (no img)");
            System.out.println(ioe.getMessage());
            return;
        }
    }

    /**
     * Draw the image on the screen, using the current settings for size and
     * format.
     */
    public final void paint(Graphics g) {
        // Get the height of the drawing font
        int fontHeight = g.getFont().getHeight();

        // Clear the screen to White
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        // Draw the image at the left edge, below the title line
        g.drawImage(image, 0, fontHeight, Graphics.TOP | Graphics.LEFT);

        // Draw the status/header area of the screen

        // Clear the top area to White
        g.fillRect(0, 0, width, fontHeight);
        // Draw the title
        g.setColor(0xFF0000);
        g.drawString("SCALE TEST", width / 2, 0, Graphics.TOP | Graphics.HCENTER);

        // Draw the options area
        // Clear the options area
        g.setColor(0xFFFFFF);
        // The options area is cleared after the image is drawn, so a tall image cannot cover the
        // two status lines.
        g.fillRect(0, (height - (fontHeight * 2)), width, fontHeight * 2);

        // Draw the options
        g.setColor(0x000000);

        
        g.drawString(formatLabel + sizeLabel, width / 2,
                (height - fontHeight), Graphics.BOTTOM | Graphics.HCENTER);

        // t1 is load time and t2 scaling time, in milliseconds, from the last refresh; z is the
        // scale value.
        g.drawString("(t1=" + loadTime + ",t2=" + scaleTime + ",z=" + scale + ")", width / 2,
                height, Graphics.BOTTOM | Graphics.HCENTER);

        
    }

    /**
     * Handle key presses. See the class description for key use.
     */
    public final void keyPressed(int keyCode) {
        // Handle Larger
        if (keyCode == Canvas.KEY_NUM1) {
            // Increase the scale level
            scale += 10;
            // scale moves in steps of 10 and stays within 10 to 200.
            if (scale > 200) {
                scale = 200;
            }

            refresh();
            return;
        }

        if (keyCode == Canvas.KEY_NUM3) {
            // Decrease the scale level
            scale -= 10;
            if (scale < 10) {
                scale = 10;
            }
            refresh();
            return;
        }

        // * toggles size and # toggles format; each reloads and rescales at the current scale.
        if (keyCode == Canvas.KEY_STAR) {
            // Change the size setting
            useLarge = !useLarge;
            if (!useLarge) {
                sizeLabel = " - 1x";
            } else {
                sizeLabel = " - 2x";
            }
            refresh();
            return;
        }

        if (keyCode == Canvas.KEY_POUND) {
            // Change the format setting
            usePng = !usePng;
            if (!usePng) {
                // JPG format
                formatLabel = "JPG";
            } else {
                // PNG format
                formatLabel = "PNG";
            }
            refresh();
            return;
        }
    }

    private void refresh() {
            // The image is reloaded before every scale, so scaling starts from the loaded source
            // rather than from the previous scaled result.
            startTime = System.currentTimeMillis();
                        // Get a fresh copy of the image
            loadImage();
            loadEndTime = System.currentTimeMillis();
            loadTime = loadEndTime - startTime;

            // Scale the image, based on the current scale value
            image = scaleImage(image, scale, scale);
            scaleTime = System.currentTimeMillis() - loadEndTime;
            // Repaint the screen, so the new image will be displayed
            repaint();
    }
    
    /**
     * Using scaled pixel stretching, this scales an image to the requested size
     * and returns the new Image as a result.
     */
    private static Image scaleImage(Image image, int width, int height) {
        // Get the source width
        int srcWidth = image.getWidth();
        // Get the source height
        int srcHeight = image.getHeight();

        // Create a temp image
        Image temp = Image.createImage(width, srcHeight);
        // Pass one stretches columns into a width by srcHeight buffer; pass two stretches its rows
        // into the final width by height image.
        Graphics g = temp.getGraphics();

        // Scale the width...
        for (int x = 0; x < width; x++) {
            // divide the source image into columns, based on the source width
            // and the desired width
            int sx = x * srcWidth / width;
            // The one-pixel clip lets only column x through, and the shift puts source column sx
            // there. With srcWidth 200 and width 100, x=3 takes sx=6 and draws at -3.
            g.setClip(x, 0, 1, srcHeight);
            g.drawImage(image, x - sx, 0, Graphics.LEFT | Graphics.TOP);
        }

        // Create the new image
        Image newImage = Image.createImage(width, height);
        // A new mutable image starts all white, so source transparency does not carry over; the
        // return makes an immutable copy.
        g = newImage.getGraphics();

        // Scale the height
        for (int y = 0; y < height; y++) {
            // Assign the new y value
            int sy = y * srcHeight / height;
            // Draw the returned Image.
            g.setClip(0, y, width, 1);
            // With srcHeight 50 and height 100, y=7 takes sy=3 and is drawn at offset 4, so source
            // row 3 lands on row 7.
            g.drawImage(temp, 0, y - sy, Graphics.LEFT | Graphics.TOP);
        }

        // Return the image
        return Image.createImage(newImage, 0, 0, newImage.getWidth(),
                newImage.getHeight(), Sprite.TRANS_NONE);
    }

}
