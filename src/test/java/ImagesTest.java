/*
 * Checks GIF conversion by Launcher. Before each test a 40 x 30 gradient is written as PNG, JPEG
 * and BMP; it is then converted through the -gif or -gix stage or source and read back with
 * ImageIO. readGif checks the size and reports the transparency flag of the first image's graphic
 * control extension, which is what tells -gif output from -gix output. A hand-edited BMP with a
 * negative height checks that top-down rows are not flipped.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

/** The image stages -gif and -gix, and the sources -gif:FILE and -gix:FILE (BMP decoding needs a display). */
class ImagesTest {
    @TempDir
    File dir;

    @BeforeEach
    void images() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Red rises with x and green with y, with blue fixed at 0x40. The largest values,
                // 39 * 6 = 234 and 29 * 8 = 232, stay below 256, so no channel spills into the
                // next. Pixel (10, 5), for example, is red 60, green 40, blue 64.
                image.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | 0x40);
            }
        }
        for (String format : new String[] {"png", "jpg", "bmp"}) {
            ImageIO.write(image, format, new File(dir, "in." + format));
        }
    }

    /** reads OUT as a GIF of 40 x 30 and tells whether it marks a transparent colour */
    boolean readGif(String name) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(dir, name))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            assertTrue(reader.getFormatName().equalsIgnoreCase("gif"));
            BufferedImage image = reader.read(0);
            assertEquals(40, image.getWidth());
            assertEquals(30, image.getHeight());
            // The GIF-specific metadata tree is used because transparency is recorded only there.
            // An image without a GraphicControlExtension node has no transparent colour, so the
            // method returns false.
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            NodeList control = root.getElementsByTagName("GraphicControlExtension");
            return control.getLength() > 0
                    && "TRUE".equals(((IIOMetadataNode) control.item(0)).getAttribute("transparentColorFlag"));
        }
    }

    @Test
    void gifConvertsPngJpegAndBmpWithoutTransparency() throws Exception {
        for (String format : new String[] {"png", "jpg", "bmp"}) {
            ProgramRun.run(dir, "Launcher", "-put:" + format + ".gif", "-gif", "-get:in." + format);
            assertEquals(false, readGif(format + ".gif"), format);
        }
    }

    @Test
    void aTopDownBmpKeepsItsFirstRowOnTop() throws Exception {
        BufferedImage flipped = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        BufferedImage image = ImageIO.read(new File(dir, "in.png"));
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Storing row y at 29 - y means the bottom-up BMP the writer produces holds the
                // original top row first in the file.
                flipped.setRGB(x, 29 - y, image.getRGB(x, y));
            }
        }
        File file = new File(dir, "flipped.bmp");
        ImageIO.write(flipped, "bmp", file);
        byte[] bmp = Files.readAllBytes(file.toPath());
        // Offset 22 is the height field of the BMP info header. A negative height tells readers
        // that the first stored row is the top one, so the file decodes back to the unflipped
        // gradient only if the reader honours the sign.
        java.nio.ByteBuffer.wrap(bmp).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(22, -30); // rows now run top-down
        Files.write(new File(dir, "topdown.bmp").toPath(), bmp);
        ProgramRun.run(dir, "Launcher", "-put:out.gif", "-gif", "-get:topdown.bmp");
        BufferedImage gif = ImageIO.read(new File(dir, "out.gif"));
        // Green is 0 in the top row and 232 in the bottom row of the original; a reader that
        // ignored the sign would show them the other way round.
        assertTrue((gif.getRGB(0, 0) >> 8 & 0xff) < (gif.getRGB(0, 29) >> 8 & 0xff)); // green grows downwards
    }

    @Test
    void gixMarksTheTransparentColour() throws Exception {
        ProgramRun.run(dir, "Launcher", "-put:out.gif", "-gix", "-get:in.png");
        assertTrue(readGif("out.gif"));
    }

    @Test
    void gifAndGixWithAFileConvertThatFile() throws Exception {
        ProgramRun.run(dir, "Launcher", "-put:gif.gif", "-gif:in.bmp");
        ProgramRun.run(dir, "Launcher", "-put:gix.gif", "-gix:in.jpg");
        assertEquals(false, readGif("gif.gif"));
        assertTrue(readGif("gix.gif"));
        // Transparency needs the graphic control extension, which the GIF89a signature in the
        // first six bytes announces.
        assertEquals("GIF89a", new String(Files.readAllBytes(new File(dir, "gix.gif").toPath()), 0, 6));
    }
}
