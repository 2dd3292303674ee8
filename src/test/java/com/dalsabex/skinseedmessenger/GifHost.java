/*
 * Robolectric shadow for android-gif-drawable's GifInfoHandle, replacing its native methods.
 * openFileDescriptor decodes the whole GIF at once: it draws each frame onto one persistent canvas
 * and stores a full-size pixel snapshot and a delay per frame under a new handle. renderFrame then
 * cycles through those snapshots. The size and frame-count getters read the same record, and free
 * drops it.
 */
package com.dalsabex.skinseedmessenger;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * The host's part for android-gif-drawable: its decoder (libpl_droidsonroids_gif) is native code built for phones
 * only, so on the host the JDK's GIF reader decodes the frames that GifInfoHandle's native methods hand out.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class GifHost {
    /**
     * Decoded GIFs by handle. Handles come from incrementing a counter that starts at zero, so the
     * first is 1.
     */
    private static final Map<Long, Gif> gifs = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    private static final class Gif {
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
        /**
         * shown starts at -1 so the first renderFrame yields frame 0.
         */
        int width, height, shown = -1;
    }

    /**
     * Replaces the class's static initializer with an empty one, so none of its static setup runs
     * on the host.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        // Starts reading at the given offset into the file, where the GIF data begins.
        in.getChannel().position(offset);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(in));
        Gif gif = new Gif();
        IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        gif.width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
        gif.height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
        // One canvas for all frames: each frame is drawn over what the earlier frames left, so
        // each snapshot is the full picture at that point.
        BufferedImage canvas = new BufferedImage(gif.width, gif.height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < reader.getNumImages(true); i++) {
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode at = node(meta, "ImageDescriptor"), control = node(meta, "GraphicControlExtension");
            BufferedImage frame = reader.read(i);
            int x = Integer.parseInt(at.getAttribute("imageLeftPosition")), y = Integer.parseInt(at.getAttribute("imageTopPosition"));
            Graphics2D g = canvas.createGraphics();
            g.drawImage(frame, x, y, null);
            gif.frames.add(canvas.getRGB(0, 0, gif.width, gif.height, null, 0, gif.width));
            // GIF delays are in hundredths of a second: delayTime 5 gives 50 ms, and 0 or 1 is
            // raised to 20 ms. A frame with no control extension gets 100 ms.
            gif.delays.add(control == null ? 100 : Math.max(20, 10 * Integer.parseInt(control.getAttribute("delayTime"))));
            // Clearing happens after the snapshot, so this frame still shows but the next frame
            // starts transparent over its rectangle.
            if (control != null && control.getAttribute("disposalMethod").equals("restoreToBackgroundColor")) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(x, y, frame.getWidth(), frame.getHeight());
            }
            g.dispose();
        }
        long handle = handles.incrementAndGet();
        gifs.put(handle, gif);
        return handle;
    }

    private static IIOMetadataNode node(org.w3c.dom.Node tree, String name) {
        return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
    }

    @Implementation
    protected static long renderFrame(long handle, Bitmap buffer) {
        Gif gif = gifs.get(handle);
        // Wraps around to the first frame: with 3 frames and shown 2, next is 0.
        int next = (gif.shown + 1) % gif.frames.size();
        buffer.setPixels(gif.frames.get(next), 0, gif.width, 0, 0, gif.width, gif.height);
        gif.shown = next;
        // A single frame returns -1 instead of a delay, meaning there is no next frame to
        // schedule.
        return gif.frames.size() > 1 ? gif.delays.get(next) : -1;
    }

    @Implementation
    protected static int getWidth(long handle) {
        return gifs.get(handle).width;
    }

    @Implementation
    protected static int getHeight(long handle) {
        return gifs.get(handle).height;
    }

    @Implementation
    protected static int getNumberOfFrames(long handle) {
        return gifs.get(handle).frames.size();
    }

    @Implementation
    protected static void free(long handle) {
        gifs.remove(handle);
    }
}
