/*
 * Loads a packed animation resource, then draws and steps its frames on a MIDP Graphics.
 * loadAnimation fills shared tables: image paths, text groups, two parallel index arrays
 * (rangeStart and rangeEnd) that form a node to page to frame to layer hierarchy, per-frame delays
 * and a pool of layer records. Drawing calls resolve indices through that hierarchy down to layer
 * records, and drawLayer sends each record by type to image, tiled-image, text, rectangle,
 * gradient or line primitives, loading images lazily through loadImage. A 15-slot short descriptor
 * from newDrawDesc holds playback state that drawAndAdvance and advanceFrame update on each call
 * and that isFinished inspects.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{

    /**
     * Default clip rectangle that drawFrameTiled and drawLayer reset the Graphics to before
     * drawing; the constructor sets it to 240 by 260 at the origin.
     */
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    /**
     * Supplies levelData.mainClip and levelData.overlayClip, which drawFrame reads as x, y, width,
     * height in slots 1 to 4.
     */
    GameScreen game;

    public Animation(GameScreen gamescreen)
    {
        clipX = 0;
        clipY = 0;
        clipWidth = 240;
        clipHeight = 260;
        useCustomClip = false;
        hasOffsets = false;
        offsets = new int[4];
        // Six rows of a flag in slot 0 followed by a clip rectangle in slots 1 to 4; all start at
        // zero, so drawFrame takes its plain path until a caller sets flags.
        clipRegions = new int[6][5];
        game = gamescreen;
    }

    /**
     * Reads a section count, then that many sections, each led by a type byte that picks one
     * parsing block below. Any read failure, including a resource that cannot be found, lands in
     * the catch and returns false; tables filled by sections read before the failure stay set.
     */
    public final boolean loadAnimation(String fileName)
    {
        boolean loaded = false;
        InputStream inputstream = getClass().getResourceAsStream(fileName);
        try
        {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            for(short sectionCount = datainputstream.readShort(); sectionCount > 0; sectionCount--)
            {
                byte sectionType;
                if((sectionType = datainputstream.readByte()) == 1)
                {
                    short imageCount = datainputstream.readShort();
                    imageFileNames = new String[imageCount];
                    images = new Image[imageCount];
                    for(int i = 0; i < imageCount; i++)
                    {
                        // Each name is stored as a short length followed by one byte per
                        // character, so each byte becomes one char and only single-byte names come
                        // through unchanged.
                        imageFileNames[i] = "";
                        for(short nameLength = datainputstream.readShort(); nameLength > 0; nameLength--)
                            imageFileNames[i] = String.valueOf(String.valueOf(imageFileNames[i])).concat(String.valueOf(String.valueOf((char)datainputstream.readByte())));

                        // Paths are made absolute under /png/, the form Image.createImage expects
                        // for a resource; images[] stays empty and is filled later by loadImage.
                        imageFileNames[i] = "/png/".concat(String.valueOf(String.valueOf(imageFileNames[i])));
                    }

                }
                if(sectionType == 2)
                {
                    short groupCount = datainputstream.readShort();
                    // Each text group is an array of lines read with readUTF, which drawLayer type
                    // 4 later draws through drawStringLines.
                    texts = new String[groupCount][];
                    for(int i = 0; i < groupCount; i++)
                    {
                        short lineCount = datainputstream.readShort();
                        texts[i] = new String[lineCount];
                        for(int j = 0; j < lineCount; j++)
                            texts[i][j] = datainputstream.readUTF();

                    }

                }
                if(sectionType == 3)
                {
                    short count = datainputstream.readShort();
                    // rangeStart and rangeEnd are parallel: for any index k, entries rangeStart[k]
                    // through rangeEnd[k] inclusive are the children of k, whether pages, frames
                    // or layer records.
                    rangeStart = new short[count];
                    for(int i = 0; i < count; i++)
                        rangeStart[i] = datainputstream.readShort();

                    count = datainputstream.readShort();
                    rangeEnd = new short[count];
                    for(int i = 0; i < count; i++)
                        rangeEnd[i] = datainputstream.readShort();

                    // advanceFrame subtracts baseIndex from the absolute frame index in desc[7] to
                    // index frameDelays, so frameDelays[0] is the delay of the frame whose index
                    // is this value.
                    baseIndex = rangeStart[rangeStart[0]];
                }
                if(sectionType == 4)
                {
                    // One delay byte per frame, counted in calls to advanceFrame; the frame moves
                    // on once the tick counter reaches it.
                    frameDelays = new byte[datainputstream.readShort()];
                    datainputstream.readFully(frameDelays);
                }
                if(sectionType == 5)
                {
                    // Raw bytes of section 5, read with readFully so the stream stays aligned for
                    // the following sections.
                    auxData = new byte[datainputstream.readShort()];
                    datainputstream.readFully(auxData);
                }
                if(sectionType == 6)
                {
                    short layerCount = datainputstream.readShort();
                    layers = new short[layerCount][];
                    for(int i = 0; i < layerCount; i++)
                    {
                        short layerLength;
                        // A zero or negative length leaves layers[i] null, and drawLayer skips
                        // null records.
                        if((layerLength = datainputstream.readShort()) <= 0)
                            continue;
                        layers[i] = new short[layerLength];
                        for(int j = 0; j < layerLength; j++)
                            layers[i][j] = datainputstream.readShort();

                    }

                }
            }

            loaded = true;
        }
        catch(Exception _ex)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.LoadImage -> LoadAni File FileName = ".concat(String.valueOf(String.valueOf(fileName))));
        }
        finally
        {
            // The stream is closed on every path; a close that throws, including on a null stream,
            // is ignored so the result is still returned.
            try
            {
                inputstream.close();
            }
            catch(Exception _ex) { }
        }
        return loaded;
    }

    /**
     * Returns true when image i is cached or was just loaded. A failed load leaves the slot null
     * and returns false, so the next call tries again; an index outside either array prints which
     * table or bound failed and returns false.
     */
    public final boolean loadImage(int i)
    {
        if(images != null && i >= 0 && i < images.length && imageFileNames != null && i < imageFileNames.length)
        {
            if(images[i] != null)
                return true;
            try
            {
                images[i] = Image.createImage(imageFileNames[i]);
            }
            catch(Exception _ex)
            {
                System.out.println(String.valueOf(String.valueOf((new StringBuffer()).append("ERROR: In JavaPhoneAnimation.LoadImage -> LoadImage ").append(imageFileNames[i]).append(" Fail"))));
            }
            if(images[i] != null)
                return true;
        } else
        {
            System.out.println("ERROR: In JavaPhoneAnimation.LoadImage >> ");
            if(images == null)
                System.out.println("m_Image == null");
            if(imageFileNames == null)
                System.out.println("m_ImageFileName == null");
            if(images != null && (i < 0 || i >= images.length))
                System.out.println(String.valueOf(String.valueOf((new StringBuffer()).append("iIndex out of m_Image Range(").append(images.length).append(") iIndex=").append(i))));
            if(imageFileNames != null && (i < 0 || i >= imageFileNames.length))
                System.out.println(String.valueOf(String.valueOf((new StringBuffer()).append("iIndex out of m_ImageFileName Range(").append(imageFileNames.length).append(") iIndex=").append(i))));
        }
        return false;
    }

    /**
     * Needs imageFileNames from a section-1 load; each entry goes through loadImage, so images
     * that are already cached are not reloaded and failures are only printed.
     */
    public final void loadAllImages()
    {
        for(int i = 0; i < imageFileNames.length; i++)
            loadImage(i);

    }

    /**
     * Only the decoded images are dropped; the paths stay, so a later draw reloads any image it
     * needs through loadImage.
     */
    public final void freeImages()
    {
        if(images == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.FreeImage -> m_Image == null");
            return;
        }
        for(int i = 0; i < images.length; i++)
            images[i] = null;

    }

    /*
     * Draw descriptor slots: 0-1 position, 2 node, 3 page, 4 start frame offset,
     * 5 page node, 6 last drawn frame, 7 current frame, 8-9 frame bounds,
     * 10 tick counter, 11 play mode, 12 age, 13 loop counter (-1 when stopped),
     * 14 loop limit.
     */
    public final short[] newDrawDesc(int x, int y, int node, int page, int mode, int minFrame, int maxFrame, int loopLimit)
    {
        // Slot 6 starts at -1 so that no frame counts as drawn until drawAndAdvance records one.
        short[] desc;
        (desc = new short[15])[0] = (short)x;
        desc[1] = (short)y;
        desc[2] = (short)node;
        desc[6] = -1;
        // The node bound is taken from rangeEnd.length; the remaining slots come from
        // configureDesc, and any range failure there also yields null.
        if(node < 0 || node >= rangeEnd.length)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc -> iNode Out of Range iNode=".concat(String.valueOf(String.valueOf(node))));
            return null;
        }
        if(!configureDesc(desc, page, mode, minFrame, maxFrame, loopLimit))
            return null;
        return desc;
    }

    /**
     * Rebinds an existing descriptor to a page of its node and rebuilds its frame window. The page
     * must lie in 0..rangeEnd[node]-rangeStart[node] inclusive. Frame bounds are offsets inside
     * the page node, and a negative value stands for the last offset. Example: rangeStart[p]=10
     * and rangeEnd[p]=14 give offsets 0..4; minFrame 1 and maxFrame -1 give bounds 11 and 14, and
     * a start at 11 for a forward mode or 14 for a backward one.
     */
    public final boolean configureDesc(short[] desc, int page, int mode, int minFrame, int maxFrame, int loopLimit)
    {
        short node = desc[2];
        if(page < 0 || page > rangeEnd[node] - rangeStart[node])
        {
            System.out.println(String.valueOf(String.valueOf((new StringBuffer()).append("ERROR: In JavaPhoneAnimation.ChangeDrawDescPage -> iPage Out of Range(").append(rangeEnd[node] - rangeStart[node]).append(") iNode=").append(node).append("iPage=").append(page))));
            return false;
        }
        desc[3] = (short)page;
        // Slot 5 is the absolute index of the page node; its rangeStart..rangeEnd span lists the
        // absolute frame indices.
        desc[5] = (short)(rangeStart[node] + page);
        // 65535 keeps the current play mode
        if(mode != 65535)
            desc[11] = (short)mode;
        // The tick counter, age and loop counter are cleared so the new window plays from its
        // first delay, and a descriptor stopped by advanceFrame (loop counter -1) runs again.
        desc[10] = 0;
        desc[12] = 0;
        desc[14] = (short)loopLimit;
        // A negative minFrame becomes the last offset, not 0, so passing -1 for both bounds leaves
        // a window of only the final frame.
        if(minFrame < 0)
            minFrame = rangeEnd[desc[5]] - rangeStart[desc[5]];
        if(minFrame > rangeEnd[desc[5]] - rangeStart[desc[5]])
        {
            System.out.println(String.valueOf(String.valueOf((new StringBuffer()).append("ERROR: In JavaPhoneAnimation.NewDrawDesc iMinFrame=").append(minFrame).append(" Out of range"))));
            return false;
        }
        if(maxFrame < 0)
            maxFrame = rangeEnd[desc[5]] - rangeStart[desc[5]];
        if(maxFrame < minFrame || maxFrame > rangeEnd[desc[5]] - rangeStart[desc[5]])
        {
            System.out.println(String.valueOf(String.valueOf((new StringBuffer()).append("ERROR: In JavaPhoneAnimation.NewDrawDesc iMaxFrame=").append(maxFrame).append(" Out of range"))));
            return false;
        }
        // A forward or stopped mode (zero or more) starts at the low bound, a negative one at the
        // high bound.
        if(desc[11] >= 0)
            desc[4] = (short)minFrame;
        else
            desc[4] = (short)maxFrame;
        desc[8] = (short)(minFrame + rangeStart[desc[5]]);
        desc[9] = (short)(maxFrame + rangeStart[desc[5]]);
        desc[7] = (short)(rangeStart[desc[5]] + desc[4]);
        desc[13] = 0;
        return true;
    }

    /**
     * Draws the region of image imageIndex that starts at (offsetX, offsetY) into a width by
     * height window at (x, y); anchor 20 is TOP|LEFT. The flags in clipRegions and useCustomClip
     * pick the clip, and some paths draw the same image a second time under a second clip.
     */
    public final void drawFrame(Graphics g, int x, int y, int imageIndex, int offsetX, int offsetY, int width, int height)
    {
        if(loadImage(imageIndex))
        {
            if(g == null)
                return;
            g.clipRect(x, y, width, height);
            // Row 5 off: the normal path. Row 0 off sets a clip that replaces the clipRect above:
            // the frame window itself, or with useCustomClip the levelData.mainClip rectangle, or
            // clipRegions[3] when the index is 1.
            if(clipRegions[5][0] == 0)
            {
                if(clipRegions[0][0] == 0)
                    if(!useCustomClip)
                        g.setClip(x, y, width, height);
                    else
                    if(imageIndex != 1)
                        g.setClip(game.levelData.mainClip[1], game.levelData.mainClip[2], game.levelData.mainClip[3], game.levelData.mainClip[4]);
                    else
                        g.setClip(clipRegions[3][1], clipRegions[3][2], clipRegions[3][3], clipRegions[3][4]);
                // For image index 1, a row 2 flag selects its rectangle; otherwise a row 0 flag
                // selects row 0's rectangle.
                if(clipRegions[2][0] == 0)
                {
                    if(clipRegions[0][0] == 1 && imageIndex == 1)
                        g.setClip(clipRegions[0][1], clipRegions[0][2], clipRegions[0][3], clipRegions[0][4]);
                } else
                if(imageIndex == 1)
                    g.setClip(clipRegions[2][1], clipRegions[2][2], clipRegions[2][3], clipRegions[2][4]);
                g.drawImage(images[imageIndex], x - offsetX, y - offsetY, 20);
                // With row 0 on and row 2 off, index 1 is drawn again under row 1's rectangle, so
                // it shows through both windows.
                if(clipRegions[2][0] == 0 && clipRegions[0][0] == 1 && imageIndex == 1)
                {
                    g.setClip(clipRegions[1][1], clipRegions[1][2], clipRegions[1][3], clipRegions[1][4]);
                    g.drawImage(images[imageIndex], x - offsetX, y - offsetY, 20);
                    return;
                }
            } else
            {
                // Row 5 on: the image goes through mainClip except index 59; indices 1 and 59 are
                // then drawn under overlayClip as well. Each setClip replaces the clipRect set at
                // the start.
                if(imageIndex != 59)
                {
                    g.setClip(game.levelData.mainClip[1], game.levelData.mainClip[2], game.levelData.mainClip[3], game.levelData.mainClip[4]);
                    g.drawImage(images[imageIndex], x - offsetX, y - offsetY, 20);
                }
                if(imageIndex == 1)
                {
                    g.setClip(game.levelData.overlayClip[1], game.levelData.overlayClip[2], game.levelData.overlayClip[3], game.levelData.overlayClip[4]);
                    g.drawImage(images[imageIndex], x - offsetX, y - offsetY, 20);
                    return;
                }
                if(imageIndex == 59)
                {
                    g.setClip(game.levelData.overlayClip[1], game.levelData.overlayClip[2], game.levelData.overlayClip[3], game.levelData.overlayClip[4]);
                    g.drawImage(images[imageIndex], x - offsetX, y - offsetY, 20);
                    return;
                }
            }
        }
    }

    /**
     * Repeats one width by height cell in a columns by rows grid from (x, y); example: 3 columns
     * of width 16 put tiles at x, x+16 and x+32 on each row. Each tile resets the clip to the
     * stored rectangle before narrowing it, so a tile never draws outside its own cell.
     */
    public final void drawFrameTiled(Graphics g, int x, int y, int imageIndex, int offsetX, int offsetY, int width, int height, int columns, int rows)
    {
        if(loadImage(imageIndex))
        {
            if(g == null)
                return;
            int startX = x;
            for(int row = 0; row < rows; row++)
            {
                int tileX = startX;
                for(int column = 0; column < columns; column++)
                {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(tileX, y, width, height);
                    g.drawImage(images[imageIndex], tileX - offsetX, y - offsetY, 20);
                    tileX += width;
                }

                y += height;
            }

        }
    }

    /**
     * Draws outline copies in outlineColor, then the text in color at (x, y). Style bits 0-2 pick
     * a direction from the table, bit 3 (8) doubles its step, and bits 4-7 pick the mode: 0 stacks
     * copies along the direction, 16 adds a copy one step over in x, 32 draws four copies around
     * the text; any other mode draws no outline. Example: style 0 with thickness 2 draws copies at
     * (x+2, y+2) and (x+1, y+1), then the text at (x, y).
     */
    public final void drawOutlinedString(Graphics g, String s, int x, int y, int style, int thickness, int color, int outlineColor, int anchor)
    {
        if(g == null)
            return;
        int directions[][] = {
            {
                1, 1
            }, {
                0, 1
            }, {
                -1, 1
            }, {
                -1, 0
            }, {
                -1, -1
            }, {
                0, -1
            }, {
                1, -1
            }, {
                1, 0
            }
        };
        int dx = directions[style & 7][0];
        int dy = directions[style & 7][1];
        // Keeps the undoubled x step for mode 16's extra copy, so that copy sits one direction
        // step to the side even when bit 3 is set.
        int stepX = dx;
        if((style & 8) != 0)
        {
            dx <<= 1;
            dy <<= 1;
        }
        int offsetX = thickness * dx;
        int offsetY = thickness * dy;
        int remaining = thickness;
        g.setColor(outlineColor);
        for(; remaining > 0; remaining--)
        {
            int mode;
            if((mode = style & 0xf0) == 0)
                g.drawString(s, x + offsetX, y + offsetY, anchor);
            else
            if(mode == 16)
            {
                g.drawString(s, x + offsetX, y + offsetY, anchor);
                g.drawString(s, x + offsetX + stepX, y + offsetY, anchor);
            } else
            if(mode == 32)
            {
                g.drawString(s, x - offsetX, y, anchor);
                g.drawString(s, x, y - offsetY, anchor);
                g.drawString(s, x + offsetX, y, anchor);
                g.drawString(s, x, y + offsetY, anchor);
            }
            // The offset shrinks by one step per pass, so copies run from thickness steps out down
            // to one step; a thickness of zero or less draws the text alone.
            offsetX -= dx;
            offsetY -= dy;
        }

        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public final void drawStringLines(Graphics g, String lines[], int x, int y, int start, int count, int style, int thickness, int color, int outlineColor, int anchor)
    {
        if(g == null)
            return;
        if(lines == null)
            return;
        // A count of zero or less means every line from start to the end; the loop also stops at
        // the array end, so too large a count is cut short.
        if(count <= 0)
            count = lines.length;
        int end = start + count;
        for(int line = start; line < end && line < lines.length; line++)
        {
            drawOutlinedString(g, lines[line], x, y, style, thickness, color, outlineColor, anchor);
            // Line spacing is the height of the Graphics' current font, so the font must be set
            // before this call for the spacing to match the text.
            y += g.getFont().getHeight();
        }

    }

    public final void fillRect(Graphics g, int x, int y, int width, int height, int color)
    {
        if(g == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        } else
        {
            g.setColor(color);
            g.fillRect(x, y, width, height);
            return;
        }
    }

    /**
     * Fills horizontal bands step pixels high, shifting each component by its step per band. The
     * clipRect trims the last band when height is not a multiple of step. A colour that leaves
     * 0..255 is not applied, so the band keeps the last valid colour. Step must be positive for y
     * to advance.
     */
    public final void fillGradientRect(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int redStep, int greenStep, int blueStep, int step)
    {
        if(g == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        g.clipRect(x, y, width, height);
        for(int bottom = y + height; y < bottom; y += step)
        {
            if(red >= 0 && green >= 0 && blue >= 0 && red <= 255 && green <= 255 && blue <= 255)
                g.setColor(red, green, blue);
            g.fillRect(x, y, width, step);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }

    }

    public final void drawDiagonalLines(Graphics g, int x, int y, int width, int height, int color)
    {
        if(g == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        g.setColor(color);
        g.clipRect(x, y, width, height);
        // Lines run down and to the right; starting height pixels to the left makes them cover the
        // lower-left corner. Example: width 10 and height 4 start at x-4 and stop before x+14, and
        // the clip trims the overhang.
        int right = x + width + height;
        x -= height;
        for(; x < right; x += 2)
            g.drawLine(x, y, x + height, y + height);

    }

    /**
     * Draws a line every spacing pixels from the top of the box; spacing must be positive for the
     * loop to end.
     */
    public final void drawHorizontalLines(Graphics g, int x, int y, int width, int height, int color, int spacing)
    {
        if(g == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        g.clipRect(x, y, width, height);
        int bottom = height + y;
        int right = width + x;
        g.setColor(color);
        for(; y < bottom; y += spacing)
            g.drawLine(x, y, right, y);

    }

    /**
     * There is no range check here, so the steps must keep each component within 0..255; MIDP's
     * setColor(int, int, int) throws IllegalArgumentException outside that range.
     */
    public final void drawGradientHorizontalLines(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int redStep, int greenStep, int blueStep, int spacing)
    {
        if(g == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        g.clipRect(x, y, width, height);
        int bottom = height + y;
        int right = width + x;
        for(; y < bottom; y += spacing)
        {
            g.setColor(red, green, blue);
            g.drawLine(x, y, right, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }

    }

    /**
     * The same as drawHorizontalLines turned on its side: a vertical line every spacing pixels
     * from the left edge.
     */
    public final void drawVerticalLines(Graphics g, int x, int y, int width, int height, int color, int spacing)
    {
        if(g == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        g.clipRect(x, y, width, height);
        int bottom = height + y;
        int right = width + x;
        g.setColor(color);
        for(; x < right; x += spacing)
            g.drawLine(x, y, x, bottom);

    }

    /**
     * Column colours change per line as in drawGradientHorizontalLines and must stay within 0..255
     * for the same reason.
     */
    public final void drawGradientVerticalLines(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int redStep, int greenStep, int blueStep, int spacing)
    {
        if(g == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        g.clipRect(x, y, width, height);
        int bottom = height + y;
        int right = width + x;
        for(; x < right; x += spacing)
        {
            g.setColor(red, green, blue);
            g.drawLine(x, y, x, bottom);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }

    }

    /**
     * Reads slot index of a layer record, following links. Slot 0 returns only the low 10 bits,
     * the type. Example: header 3078 is (3 << 10) + 6, so index 0 gives 6, indices 1 and 2 come
     * from this record, and index 3 or more is read at the same index from layers[layer[3]]. A
     * missing slot prints the record and returns 0.
     */
    public final short getLayerValue(short[] layer, int index)
    {
        if(layer == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData Layer is null");
            return 0;
        }
        // 1024 marks a reference to another layer
        if(layer[0] == 1024)
            return getLayerValue(layers[layer[1]], index);
        if(index == 0)
            return (short)(layer[0] & 0x3ff);
        // upper bits of the header hold the slot from which data continues in a linked layer
        int linkIndex;
        if((linkIndex = (layer[0] & 0xfc00) >> 10) != 0 && index >= linkIndex)
            return getLayerValue(layers[layer[linkIndex]], index);
        if(layer.length <= index)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData iIndex out of range, iIndex = ".concat(String.valueOf(String.valueOf(index))));
            for(int i = 0; i < layer.length; i++)
                System.out.println(String.valueOf(String.valueOf((new StringBuffer()).append("\tLayer[").append(i).append("] = ").append(layer[i]))));

            return 0;
        } else
        {
            return layer[index];
        }
    }

    public final void drawLayer(Graphics g, short[] desc, int x, int y, short layer[])
    {
        if(layer == null)
            return;
        // Header 1024 redirects the whole record to layers[layer[1]], drawn with the same
        // position.
        if(layer[0] == 1024)
        {
            drawLayer(g, desc, x, y, layers[layer[1]]);
            return;
        }
        // Unless useCustomClip is set, each record starts from the stored clip, so clips left by
        // an earlier record do not carry over.
        if(g != null && !useCustomClip)
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Type is matched against the whole header word, so a record with link bits in the header
        // matches none of these types; slots are offsets from (x, y), and image slots 4 to 7 are
        // the source offset and the window size.
        if(layer[0] == 1)
        {
            short imageIndex = layer[1];
            drawFrame(g, x + layer[2], y + layer[3], imageIndex, layer[4], layer[5], layer[6], layer[7]);
            return;
        }
        if(layer[0] == 2)
        {
            short imageIndex = layer[1];
            drawFrameTiled(g, x + layer[2], y + layer[3], imageIndex, layer[4], layer[5], layer[6], layer[7], layer[8], layer[9]);
            return;
        }
        if(layer[0] == 4)
        {
            short textIndex = layer[1];
            short offsetX = layer[2];
            short offsetY = layer[3];
            short start = layer[4];
            short count = layer[5];
            short style = layer[6];
            short thickness = layer[7];
            short colorHigh = layer[8];
            short outlineHigh = layer[9];
            short lowBytes = layer[10];
            // Slots 8 and 9 carry the upper 16 bits of the text and outline colours, and slot 10
            // packs their low bytes: the low byte for the text and the high byte for the outline.
            // Example: layer[8]=0x12AB with layer[10]=0x5634 gives text colour 0x12AB34 and an
            // outline low byte of 0x56.
            int color = (colorHigh << 8) + (lowBytes & 0xff);
            int outlineColor = (outlineHigh << 8) + ((lowBytes & 0xff00) >> 8);
            if(texts != null && textIndex < texts.length)
                drawStringLines(g, texts[textIndex], x + offsetX, y + offsetY, start, count, style, thickness, color, outlineColor, 20);
            return;
        }
        // layer types 5, 16, 17, 18 and 19 draw nothing
        if(layer[0] == 5)
        {
            return;
        }
        if(layer[0] == 16)
        {
            return;
        }
        if(layer[0] == 17)
        {
            return;
        }
        if(layer[0] == 18)
        {
            return;
        }
        if(layer[0] == 19)
        {
            return;
        }
        // Types 6 to 13 need a Graphics; with g null they are skipped, while the earlier types
        // pass null to helpers that return early on it.
        if(g != null)
        {
            if(layer[0] == 6)
            {
                int rectX;
                int rectY;
                int rectWidth;
                int rectHeight;
                // The header here is exactly 6, so it has no link bits and getLayerValue reads
                // this record directly, returning 0 for a missing slot. With hasOffsets, positive
                // offsets[0] and [1] shift the rectangle, and positive offsets[2] and [3] replace
                // its width and height.
                if(!hasOffsets)
                {
                    rectX = getLayerValue(layer, 1);
                    rectY = getLayerValue(layer, 2);
                    rectWidth = getLayerValue(layer, 3);
                    rectHeight = getLayerValue(layer, 4);
                } else
                {
                    if(offsets[0] > 0)
                        rectX = getLayerValue(layer, 1) + offsets[0];
                    else
                        rectX = getLayerValue(layer, 1);
                    if(offsets[1] > 0)
                        rectY = getLayerValue(layer, 2) + offsets[1];
                    else
                        rectY = getLayerValue(layer, 2);
                    if(offsets[2] > 0)
                        rectWidth = offsets[2];
                    else
                        rectWidth = getLayerValue(layer, 3);
                    if(offsets[3] > 0)
                        rectHeight = offsets[3];
                    else
                        rectHeight = getLayerValue(layer, 4);
                }
                // Slot 5 holds the upper 16 bits of the colour and slot 6 the blue byte; example:
                // 0x12AB and 0x0034 give 0x12AB34.
                fillRect(g, x + rectX, y + rectY, rectWidth, rectHeight, ((getLayerValue(layer, 5) & 0xffff) << 8) + (getLayerValue(layer, 6) & 0xffff));
                return;
            }
            if(layer[0] == 7)
            {
                short offsetX = layer[1];
                short offsetY = layer[2];
                short width = layer[3];
                short height = layer[4];
                // Slots 5 to 7 each pack a start component in the low byte and a signed step per
                // band in the high byte. Example: 0xFE80 starts red at 128 and lowers it by 2 per
                // band.
                int red = layer[5] & 0xff;
                int green = layer[6] & 0xff;
                int blue = layer[7] & 0xff;
                byte redStep = (byte)(layer[5] >> 8 & 0xff);
                byte greenStep = (byte)(layer[6] >> 8 & 0xff);
                byte blueStep = (byte)(layer[7] >> 8 & 0xff);
                short step = layer[8];
                fillGradientRect(g, x + offsetX, y + offsetY, width, height, red, green, blue, redStep, greenStep, blueStep, step);
                return;
            }
            if(layer[0] == 8)
            {
                return;
            }
            if(layer[0] == 9)
            {
                drawDiagonalLines(g, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6]);
                return;
            }
            if(layer[0] == 10)
            {
                drawHorizontalLines(g, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6], layer[7]);
                return;
            }
            if(layer[0] == 11)
            {
                short offsetX = layer[1];
                short offsetY = layer[2];
                short width = layer[3];
                short height = layer[4];
                int red = layer[5] & 0xff;
                int green = layer[6] & 0xff;
                int blue = layer[7] & 0xff;
                byte redStep = (byte)(layer[5] >> 8 & 0xff);
                byte greenStep = (byte)(layer[6] >> 8 & 0xff);
                byte blueStep = (byte)(layer[7] >> 8 & 0xff);
                short spacing = layer[8];
                drawGradientHorizontalLines(g, x + offsetX, y + offsetY, width, height, red, green, blue, redStep, greenStep, blueStep, spacing);
                return;
            }
            if(layer[0] == 12)
            {
                drawVerticalLines(g, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6], layer[7]);
                return;
            }
            if(layer[0] == 13)
            {
                short offsetX = layer[1];
                short offsetY = layer[2];
                short width = layer[3];
                short height = layer[4];
                int red = layer[5] & 0xff;
                int green = layer[6] & 0xff;
                int blue = layer[7] & 0xff;
                byte redStep = (byte)(layer[5] >> 8 & 0xff);
                byte greenStep = (byte)(layer[6] >> 8 & 0xff);
                byte blueStep = (byte)(layer[7] >> 8 & 0xff);
                short spacing = layer[8];
                drawGradientVerticalLines(g, x + offsetX, y + offsetY, width, height, red, green, blue, redStep, greenStep, blueStep, spacing);
                return;
            }
        }
    }

    /**
     * Draws the layer records listed by rangeStart[node]..rangeEnd[node] inclusive, in order, so
     * later records paint over earlier ones.
     */
    public final void drawNodeLayers(Graphics g, short[] desc, int x, int y, int node)
    {
        for(int index = rangeStart[node]; index <= rangeEnd[node]; index++)
            drawLayer(g, desc, x, y, layers[index]);

    }

    public final void drawNodeChild(Graphics g, short[] desc, int x, int y, int node, int page, int frame)
    {
        // Walks the hierarchy: rangeStart[node]+page is the page node, and its rangeStart plus
        // frame is the frame whose layers are drawn. Example: rangeStart[node]=5 with page 1 reads
        // rangeStart[6], and adding frame gives the frame index.
        drawNodeLayers(g, desc, x, y, rangeStart[rangeStart[node] + page] + frame);
    }

    public final void drawNodeFrame(Graphics g, short[] desc, int x, int y, int node, int page, int frame, int layerIndex)
    {
        // Goes one level deeper than drawNodeChild to reach a single layer record of that frame.
        int index = rangeStart[rangeStart[rangeStart[node] + page] + frame] + layerIndex;
        drawLayer(g, desc, x, y, layers[index]);
    }

    /**
     * Draws the current frame at the descriptor's position, records it in slot 6 as the last drawn
     * frame, then ticks playback once; call once per displayed frame.
     */
    public final void drawAndAdvance(Graphics g, short[] desc)
    {
        drawNodeLayers(g, desc, desc[0], desc[1], desc[7]);
        desc[6] = desc[7];
        advanceFrame(desc);
    }

    /**
     * Returns false when playback is frozen or the descriptor is stopped or stops now, and true
     * otherwise. The static frozen flag pauses every descriptor at once, and the age in slot 12
     * still counts while a stopped descriptor waits.
     */
    public final boolean advanceFrame(short[] desc)
    {
        if(frozen)
            return false;
        if(desc[12] < 32767)
            desc[12]++;
        if(desc[13] < 0)
            return false;
        desc[10]++;
        // A frame stays for frameDelays ticks; a delay of 0 or 1 advances on every call.
        if(frameDelays[desc[7] - baseIndex] <= desc[10])
        {
            desc[10] = 0;
            // Positive modes play forward. Past the high bound, bit 1 stops on the last frame, bit
            // 2 wraps to the first and adds 2 to the loop counter, and otherwise the mode flips
            // sign and steps back one frame with the counter up by 1. Example: mode 4 over frames
            // 10..12 plays 10, 11, 12, 11, 10, 11, with the counter at 2 after one full bounce.
            if(desc[11] > 0)
            {
                desc[7]++;
                if(desc[7] > desc[9])
                    if((desc[11] & 1) != 0)
                    {
                        desc[7] = desc[9];
                        desc[13] = -1;
                        return false;
                    } else
                    if((desc[11] & 2) != 0)
                    {
                        desc[7] = desc[8];
                        if(desc[13] < 32767)
                            desc[13] += 2;
                    } else
                    {
                        desc[11] = (short)-desc[11];
                        desc[7] = (short)(desc[9] - 1);
                        if(desc[7] < desc[8])
                            desc[7] = desc[8];
                        if(desc[13] < 32767)
                            desc[13]++;
                    }
            } else
            {
                // Mode 0 stops here. Negative modes run backward with the same bit tests on the
                // two's-complement value: -1 has bit 1 set and stops at the low bound, -2 has bit
                // 2 set and wraps, and -4 has neither and bounces back to positive 4.
                if(desc[11] >= 0)
                {
                    desc[13] = -1;
                    return false;
                }
                desc[7]--;
                if(desc[7] < desc[8])
                    if((desc[11] & 1) != 0)
                    {
                        desc[7] = desc[8];
                        desc[13] = -1;
                        return false;
                    } else
                    if((desc[11] & 2) != 0)
                    {
                        desc[7] = desc[9];
                        if(desc[13] < 32767)
                            desc[13] += 2;
                    } else
                    {
                        desc[11] = (short)-desc[11];
                        desc[7] = (short)(desc[8] + 1);
                        if(desc[7] > desc[9])
                            desc[7] = desc[9];
                        if(desc[13] < 32767)
                            desc[13]++;
                    }
            }
        }
        return true;
    }

    /**
     * Returns how many entries the chosen frame index spans in rangeStart..rangeEnd, found through
     * the same node, page and frame lookup as drawNodeChild.
     */
    public final int getPageFrameCount(int node, int page, int frame)
    {
        int index = rangeStart[rangeStart[node] + page] + frame;
        return rangeEnd[index] - rangeStart[index] + 1;
    }

    public final short[] getLayer(int node, int page, int frame, int layerIndex)
    {
        int index = rangeStart[rangeStart[rangeStart[node] + page] + frame] + layerIndex;
        short layer[];
        // Only one level of 1024 redirection is resolved, and the record returned is the one
        // drawLayer would draw for that slot.
        if((layer = layers[index])[0] == 1024)
            layer = layers[layer[1]];
        return layer;
    }

    /**
     * Mode 0 always counts as finished. Odd modes finish once advanceFrame has stopped them. Even
     * modes finish when completed cycles (loop counter shifted right once, since a wrap adds 2 and
     * each bounce turn adds 1) reach a positive limit in slot 14; a limit of zero or less never
     * finishes.
     */
    public static final boolean isFinished(short desc[])
    {
        if(desc[11] == 0)
            return true;
        if((desc[11] & 1) != 0)
        {
            if(desc[13] < 0)
                return true;
        } else
        if(desc[14] > 0)
        {
            if(desc[13] >> 1 >= desc[14])
                return true;
        } else
        {
            return false;
        }
        return false;
    }

    String imageFileNames[];
    String texts[][];
    short rangeStart[];
    short rangeEnd[];
    /**
     * Indexed by absolute frame index minus baseIndex.
     */
    byte frameDelays[];
    byte auxData[];
    /**
     * Layer record pool indexed by absolute index; slot 0 is the header read by getLayerValue and
     * drawLayer, and entries of zero length stay null.
     */
    short layers[][];
    int baseIndex;
    /**
     * Cache parallel to imageFileNames, filled on demand by loadImage and cleared by freeImages.
     */
    Image images[];
    /**
     * Static, so setting it pauses advanceFrame for every Animation instance.
     */
    public static boolean frozen = false;
    public boolean useCustomClip;
    public boolean hasOffsets;
    /**
     * Read only by drawLayer type 6 when hasOffsets is set; only positive entries take effect.
     */
    public int offsets[];
    public int clipRegions[][];
}
