/*
 * Static helpers shared by the canvas and sound code: a bounded random number, reading a resource
 * into bytes, loading an image with a fallback, and an in-place descending sort of ints.
 */
package cylalio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Utility methods.
 */
public final class Util {
    
    /**
     * Gives readResourceBytes a Class to resolve resource names against.
     */
    private static Util instance = new Util();
    
    private static Random random = new Random();
    
    private Util() {
        super();
    }
    
    public static final int nextRandom(int max) {
        if (max <= 0) {
            return 0;
        }
        
        int r;
        // nextInt() % max lies between -(max-1) and max-1, so negating negatives gives 0 to max-1;
        // for max 10, a draw of -23 gives -3, then 3.
        if ((r = random.nextInt() % max) < 0) {
            r = -r;
        }
        
        return r;
    }
    
    /**
     * Attempt to read the contents of a resource to a byte array. If the
     * resource cannot be found, or another error occurs, null will be
     * returned.
     */
    public static final byte[] readResourceBytes(String resourceName) {
        
        byte[] b = null;
        
        try {
            // A missing resource yields null here, so the read below throws and the catch turns
            // that into a null result.
            InputStream is = instance.getClass().getResourceAsStream(resourceName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            b = bos.toByteArray();
            is.close();
        }
        catch (Exception e) {
            // ignore
        }
        
        return b;
    }
        
    public static final Image loadImage(String resourceName) {
        Image image = null;
        
        try {
            image = Image.createImage(resourceName);
        }
        catch (Exception e) {
            // Falls back to a blank 1x1 image so callers never get null.
            image = Image.createImage(1, 1);
        }
        
        return image;
    }
    
    public static final void sortDescending(int[] values) {
        for (int pass = 0; pass < values.length; pass++) {
            // Insertion sort: each new element moves left past smaller ones, so [3,5,1] becomes
            // [5,3,1] in pass 1 and is unchanged by pass 2.
            for (int i = pass; i > 0 && values[i - 1] < values[i]; i--) {
                swap(values, i, i - 1);
            }
        }
    }
    
    private static void swap(int[] values, int a, int b) {
        int temp = values[a];
        values[a] = values[b];
        values[b] = temp;
    }
}
