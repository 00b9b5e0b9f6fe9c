/*
 * Plays a sprite animation for each instance and, through static methods, draws scrolling tile-map
 * layers. An instance steps through its SpriteFrame's frames in advance, counting repeats until
 * finished, and draw renders the current frame to Engine.graphics. For layers, initTables must run
 * first. loadSheet then stores a map and its tile sprite for a layer, setViewport sets layer 0's
 * scroll, and drawSheet renders the layer. With a buffer image, drawSheet keeps the image as a
 * wrapping ring of tiles. drawTiles redraws only the newly exposed columns and rows, and
 * drawClipped copies the ring to the screen in up to four pieces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimationPlayer
    implements Runnable
{

    AnimationPlayer()
    {
        reset();
    }

    AnimationPlayer(SpriteFrame spriteFrame, int posX, int posY)
    {
        reset();
        x = posX;
        y = posY;
        setSprite(spriteFrame);
    }

    /**
     * Leaves the player with no sequence and with finished set, so isFinished reports true and the
     * next setSequence always restarts.
     */
    private void reset()
    {
        x = 0;
        y = 0;
        sequence = -1;
        frameIndex = 0;
        sprite = null;
        drawFlags = 0;
        tick = 0;
        repeatsLeft = 1;
        finished = true;
    }

    final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    final SpriteFrame getSprite()
    {
        return sprite;
    }

    /**
     * Clearing to sequence -1 makes draw and advance do nothing, and makes isFinished report true,
     * until setSequence picks a sequence of the new sprite.
     */
    final void setSprite(SpriteFrame newSprite)
    {
        sprite = newSprite;
        setSequence(-1, -1);
    }

    /**
     * Restarts only when the old run has finished or the sequence differs, so calling this every
     * frame with the same arguments keeps the animation going. repeats counts plays: 3 gives
     * repeatsLeft 2, which advance counts down at each wrap (2, 1, 0), finishing after the third
     * play. A repeats of 0 or less leaves repeatsLeft negative, which loops forever.
     */
    final void setSequence(int newSequence, int repeats)
    {
        if(finished || newSequence != sequence)
        {
            sequence = newSequence;
            setFrame(0);
            repeatsLeft = repeats - 1;
            finished = false;
        }
    }

    final int getSequence()
    {
        return sequence;
    }

    /**
     * Subtracts the frame count while the index exceeds it, so with 4 frames an index of 9 becomes
     * 5 and then 1. tick restarts so the new frame gets its full hold. With no sequence the frame
     * is left as it was and -1 is returned.
     */
    final int setFrame(int index)
    {
        if(sequence < 0)
            return -1;
        for(int count = getFrameCount(); index > count; index -= count);
        frameIndex = index;
        tick = 0;
        return frameIndex;
    }

    final int getFrame()
    {
        return frameIndex;
    }

    final int getFrameCount()
    {
        if(sequence >= 0)
            return sprite.getFrameCount(sequence);
        else
            return -1;
    }

    /**
     * A negative repeatsLeft means endless looping, so such a run never reports finished.
     */
    final boolean isFinished()
    {
        if(sequence < 0)
            return true;
        if(repeatsLeft < 0)
            return false;
        else
            return finished;
    }

    final void draw()
    {
        if(sequence < 0)
        {
            return;
        } else
        {
            sprite.drawFrame(Engine.graphics, sequence, frameIndex, x, y, drawFlags, 0, 0);
            return;
        }
    }

    /**
     * Steps at most one frame per call. The hold is the sprite's hold count for the frame times
     * speed, and elapsed is added only after the check, so it counts toward the next call. With a
     * hold count of 2 (132) and elapsed 50, calls see tick 0, 50, 100 and 150; only the fourth
     * steps, leaving tick 18 and then 68.
     */
    final void advance(int elapsed)
    {
        if(finished || sequence < 0)
            return;
        int hold = 0;
        if(sequence >= 0)
            hold = sprite.getFrameHold(sequence, frameIndex) * speed;
        if(tick >= hold)
        {
            tick -= hold;
            // At the last frame the run either ends, when no repeats are left, or wraps to frame
            // 0, counting down a repeat only while repeatsLeft is positive.
            if(frameIndex < sprite.getFrameCount(sequence) - 1)
            {
                frameIndex++;
            } else
            if(repeatsLeft == 0)
                finished = true;
            else
            {
                if(repeatsLeft > 0)
                    repeatsLeft--;
                frameIndex = 0;
            }
        }
        tick += elapsed;
    }

    private static void markReady()
    {
        if(ready)
        {
            return;
        } else
        {
            ready = true;
            return;
        }
    }

    public final void run()
    {
    }

    static void initState()
    {
        try
        {
            for(int i = 0; i < MAX_LAYERS; i++)
            {
                int firstLayer = i;
                int firstFlags = 4;
                int firstSlot = i;
                int firstLeft = -1;
                int firstTop = -1;
                int firstRight = -1;
                int firstBottom = -1;
                int secondFlags = 4;
                int secondSlot = i;
                int secondLeft = -1;
                int secondTop = -1;
                int secondRight = -1;
                int secondBottom = -1;
                int lastFlags = secondFlags;
                int lastLayer = i;
            }

            if(Engine.running)
                markReady();
            if(Engine.running)
                markReady();
        }
        catch(Exception ex) { }
    }

    /**
     * Allocates state for layerCount layers. geometry holds the view size in slots 0 and 1 (176
     * by 156) and the tile size in slots 2 and 5 (12 by 12). Every other layer method returns
     * early until this has run.
     */
    static void initTables(int i, int j, int k, int l)
    {
        geometry = new int[8];
        layerState = new int[layerCount][15];
        bgData = new byte[layerCount][2][];
        layerImages = new Image[layerCount][1];
        layerGfx = new Graphics[layerCount][1];
        layerSprites = new SpriteFrame[layerCount];
        geometry[0] = Config.screenWidth;
        geometry[1] = 156;
        geometry[2] = 12;
        geometry[4] = 0;
        geometry[5] = 12;
        geometry[7] = 0;
        initialized = true;
    }

    /**
     * True if any bit of mask is set, so a mask of 17 tests bits 1 and 16 together.
     */
    private static final boolean hasFlag(int layer, int mask)
    {
        if((layerState[layer][14] & mask) != 0)
            return true;
        else
            return false;
    }

    private static final void setFlag(int layer, int mask, boolean flag)
    {
        if(flag)
            layerState[layer][14] |= mask;
        else
            layerState[layer][14] &= ~mask;
    }

    /**
     * Header bytes 0 and 2 give the map width and height in tiles, and tiles holds one byte per
     * cell in row order, at index col + row * width. The layer's slot is reset first, so an
     * earlier map in it is dropped.
     */
    static void loadSheet(int layer, byte header[], byte tiles[], byte tileFlags[], SpriteFrame tileSprite, int j, int k, int l, 
            int m)
    {
        if(!initialized)
            return;
        allocSlot(layer, false);
        bgData[layer][0] = tiles;
        bgData[layer][1] = tileFlags;
        layerState[layer][2] = Engine.readShort(header, 0);
        layerState[layer][3] = Engine.readShort(header, 2);
        layerState[layer][4] = layerState[layer][2] * geometry[2];
        layerState[layer][5] = layerState[layer][3] * geometry[5];
        layerSprites[layer] = tileSprite;
        try
        {
            // The buffer is the view rounded down to whole tiles plus one tile, plus one more when
            // the view is not a tile multiple. A 176-pixel width with 12-pixel tiles gives 176 %
            // 12 = 8, so 168 + 2 * 12 = 192, while a 156 height gives 156 + 12 = 168.
            int remainder = geometry[0] % geometry[2];
            layerState[layer][6] = geometry[0] - remainder + (1 + (remainder != 0 ? 1 : 0)) * geometry[2];
            remainder = geometry[1] % geometry[5];
            layerState[layer][7] = geometry[1] - remainder + (1 + (remainder != 0 ? 1 : 0)) * geometry[5];
            // Only layer 0 creates an image, and only when none exists or its size differs; other
            // layers draw through the same image and Graphics.
            if(layer == 0)
            {
                if(layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerState[layer][6] || layerImages[layer][0].getHeight() != layerState[layer][7])
                {
                    layerImages[layer][0] = Image.createImage(layerState[layer][6], layerState[layer][7]);
                    layerGfx[layer][0] = layerImages[layer][0].getGraphics();
                }
            } else
            {
                layerImages[layer][0] = layerImages[0][0];
                layerGfx[layer][0] = layerGfx[0][0];
            }
            // Set only after the image step; if image creation throws, this bit stays clear and
            // drawSheet draws tiles straight to the target instead.
            setFlag(layer, 4, true);
        }
        catch(Exception ex) { }
        // A cached column and row range that no real index takes forces the first buffered draw
        // to fill the whole buffer.
        layerState[layer][8] = Integer.MIN_VALUE;
        layerState[layer][9] = Integer.MIN_VALUE;
        layerState[layer][10] = Integer.MIN_VALUE;
        layerState[layer][11] = Integer.MIN_VALUE;
        // Both must be 1 for drawSheet to draw the layer.
        layerState[layer][0] = 1;
        layerState[layer][1] = 1;
        layerState[layer][12] = 0;
        layerState[layer][13] = 0;
        // Defaults: wrapping of columns (1) and rows (2) on; bits 16 and 32, which setViewport
        // uses to clamp the scroll, and the mirror bit 8 off.
        setFlag(layer, 1, true);
        setFlag(layer, 16, false);
        setFlag(layer, 2, true);
        setFlag(layer, 32, false);
        setFlag(layer, 8, false);
    }

    /**
     * Always resets slot 0, together with its image and Graphics holders, whatever layer is
     * passed.
     */
    static void clearSlot(int layer)
    {
        allocSlot(0, true);
    }

    /**
     * Replacing the row clears scroll, cache and all flags; without withImage the image holders
     * stay, so loadSheet can keep a buffer of the right size.
     */
    private static void allocSlot(int layer, boolean withImage)
    {
        if(!initialized)
            return;
        layerState[layer] = new int[15];
        if(withImage)
        {
            layerImages[layer] = new Image[1];
            layerGfx[layer] = new Graphics[1];
        }
        bgData[layer] = new byte[2][];
        layerSprites[layer] = null;
    }

    /**
     * x and y are where the view's top-left corner lands on g, and layer -1 draws every layer in
     * order. In buffered mode a null g only refreshes the buffer image. The caller's clip is saved
     * and restored because each copy sets its own clip.
     */
    static void drawSheet(Graphics g, int x, int y, int layer)
    {
        if(!initialized)
            return;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        if(g != null)
        {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }
        int viewW = geometry[0];
        int viewH = geometry[1];
        if(layer == -1)
        {
            for(int n = 0; n < layerCount; n++)
                drawSheet(g, x, y, n);

            return;
        }
        if(layerState[layer][0] != 1 || layerState[layer][1] != 1)
        {
            return;
        }
        int scrollX = layerState[layer][12];
        int scrollY = layerState[layer][13];
        if(!hasFlag(layer, 4))
        {
            int adjX = scrollX;
            int adjY = scrollY;
            // Subtracting a tile before dividing makes Java's truncation round down for negative
            // scrolls: -5 with 12-pixel tiles gives -17 / 12 = -1, the column left of 0.
            if(adjX < 0)
                adjX -= geometry[2];
            if(adjY < 0)
                adjY -= geometry[5];
            int tileX = adjX / geometry[2];
            int tileY = adjY / geometry[5];
            // Tiles needed to cover the view, rounded up: 176 / 12 = 14 covers only 168 pixels, so
            // 15. With a scroll of 30 the start tile is 2, drawn at 24 - 30 = -6 from x.
            int tilesWide = (viewW / geometry[2] * (0 + geometry[2]) >= viewW ? viewW / geometry[2] : viewW / geometry[2] + 1);
            int tilesHigh = (viewH / geometry[5] * (0 + geometry[5]) >= viewH ? viewH / geometry[5] : viewH / geometry[5] + 1);
            drawTiles(g, layer, tileX, tileY, tilesWide, tilesHigh, tileX * geometry[2] - scrollX + x, tileY * geometry[5] - scrollY + y);
            if(g != null)
                g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        int adjX = scrollX;
        int adjY = scrollY;
        if(adjX < 0)
            adjX -= geometry[2];
        if(adjY < 0)
            adjY -= geometry[5];
        int firstCol = adjX / geometry[2];
        int firstRow = adjY / geometry[5];
        // The buffer holds its width over the tile width in columns, so a 192-pixel buffer with
        // 12-pixel tiles keeps columns firstCol to firstCol + 15.
        int lastCol = (firstCol + layerState[layer][6] / geometry[2]) - 1;
        int lastRow = (firstRow + layerState[layer][7] / geometry[5]) - 1;
        // Redraw only the columns that were not cached in the wrapping buffer image
        if(layerState[layer][8] != firstCol || layerState[layer][10] != lastCol)
        {
            int fromCol;
            int toCol;
            // Scrolled right: if the old range ends before the new one starts nothing is reused,
            // else only columns after the old last are drawn (cached 3..18, new 5..20 draws 19 and
            // 20). Otherwise it scrolled left: all columns are drawn if the old range starts after
            // the new one ends, else only those before the old first. The initial
            // Integer.MIN_VALUE range takes the draw-all branch.
            if(layerState[layer][8] < firstCol || layerState[layer][10] < lastCol)
            {
                if(layerState[layer][10] < firstCol)
                {
                    fromCol = firstCol;
                    toCol = lastCol;
                } else
                {
                    fromCol = layerState[layer][10] + 1;
                    toCol = lastCol;
                }
            } else
            if(layerState[layer][8] > lastCol)
            {
                fromCol = firstCol;
                toCol = lastCol;
            } else
            {
                fromCol = firstCol;
                toCol = layerState[layer][8] - 1;
            }
            // Counts given to drawTiles are last minus first, and the 0, 0 offsets are added to
            // the ring positions drawTiles derives from col and row.
            drawTiles(layerGfx[layer][0], layer, fromCol, firstRow, toCol - fromCol, lastRow - firstRow, 0, 0);
            layerState[layer][8] = firstCol;
            layerState[layer][10] = lastCol;
        }
        // Rows are filled the same way but across the full new column range, which also covers
        // corners the column pass skipped.
        if(layerState[layer][9] != firstRow || layerState[layer][11] != lastRow)
        {
            int fromRow;
            int toRow;
            if(layerState[layer][9] < firstRow || layerState[layer][11] < lastRow)
            {
                if(layerState[layer][11] < firstRow)
                {
                    fromRow = firstRow;
                    toRow = lastRow;
                } else
                {
                    fromRow = layerState[layer][11] + 1;
                    toRow = lastRow;
                }
            } else
            if(layerState[layer][9] > lastRow)
            {
                fromRow = firstRow;
                toRow = lastRow;
            } else
            {
                fromRow = firstRow;
                toRow = layerState[layer][9] - 1;
            }
            drawTiles(layerGfx[layer][0], layer, firstCol, fromRow, lastCol - firstCol, toRow - fromRow, 0, 0);
            layerState[layer][9] = firstRow;
            layerState[layer][11] = lastRow;
        }
        // A null g stops here, once the buffer is up to date.
        if(g == null)
            return;
        boolean clip = false;
        // Unless bit 1 or 16 is set, a scroll past the map edge is pinned to that edge and the
        // difference is moved into the draw position: scrollX -20 draws from scroll 0 at x + 20.
        // clip then limits the copies to the screen.
        if(!hasFlag(layer, 17))
        {
            if(scrollX < 0)
            {
                x -= scrollX;
                scrollX = 0;
                clip = true;
            } else
            if(scrollX > layerState[layer][4] - viewW)
            {
                x -= scrollX - (layerState[layer][4] - viewW);
                scrollX = layerState[layer][4] - viewW;
                clip = true;
            }
        } else
        {
            // When wrapping, a negative scroll is raised by whole buffer widths so the modulo
            // below is not negative.
            for(; scrollX < 0; scrollX += layerState[layer][6]);
        }
        if(!hasFlag(layer, 34))
        {
            if(scrollY < 0)
            {
                y -= scrollY;
                scrollY = 0;
                clip = true;
            } else
            if(scrollY > layerState[layer][5] - viewH)
            {
                y -= scrollY - (layerState[layer][5] - viewH);
                scrollY = layerState[layer][5] - viewH;
                clip = true;
            }
        } else
        {
            for(; scrollY < 0; scrollY += layerState[layer][7]);
        }
        // srcX is where the view starts in the ring buffer, and wrapX below is where it ends.
        int srcX = scrollX % layerState[layer][6];
        int srcY = scrollY % layerState[layer][7];
        // wrapX > srcX means the view fits before the buffer's right edge. With buffer 192, view
        // 176 and scrollX 10 the values are 10 and 186, giving one piece. With scrollX 30 they are
        // 30 and 14, giving a 162-wide piece from 30 and a 14-wide piece from 0 placed at x + 162.
        int wrapX = (scrollX + viewW) % layerState[layer][6];
        int wrapY = (scrollY + viewH) % layerState[layer][7];
        // Copy the buffer in up to four pieces where the view wraps around its edges
        if(wrapX > srcX)
        {
            if(wrapY > srcY)
            {
                drawClipped(g, layer, srcX, srcY, viewW, viewH, x, y, clip);
            } else
            {
                drawClipped(g, layer, srcX, srcY, viewW, viewH - wrapY, x, y, clip);
                drawClipped(g, layer, srcX, 0, viewW, wrapY, x, viewH - wrapY + y, clip);
            }
        } else
        if(wrapY > srcY)
        {
            drawClipped(g, layer, srcX, srcY, viewW - wrapX, viewH, x, y, clip);
            drawClipped(g, layer, 0, srcY, wrapX, viewH, viewW - wrapX + x, y, clip);
        } else
        {
            drawClipped(g, layer, srcX, srcY, viewW - wrapX, viewH - wrapY, x, y, clip);
            drawClipped(g, layer, srcX, 0, viewW - wrapX, wrapY, x, viewH - wrapY + y, clip);
            drawClipped(g, layer, 0, srcY, wrapX, viewH - wrapY, viewW - wrapX + x, y, clip);
            drawClipped(g, layer, 0, 0, wrapX, wrapY, viewW - wrapX + x, viewH - wrapY + y, clip);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Sets the clip to the destination rectangle and draws the whole buffer shifted by the source
     * point, so only the wanted piece shows. With clip on, a piece lying wholly off the screen is
     * skipped and the clip is cut to the screen.
     */
    private static void drawClipped(Graphics g, int layer, int srcX, int srcY, int width, int height, int destX, 
            int destY, boolean clip)
    {
        if(clip)
        {
            if(destX > Engine.getScreenWidth() || destY > Engine.getScreenHeight() || destX + width < 0 || destY + height < 0)
            {
                return;
            } else
            {
                g.setClip(destX, destY, width, height);
                g.clipRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
                g.drawImage(layerImages[layer][0], destX - srcX, destY - srcY, 0);
                return;
            }
        } else
        {
            g.setClip(destX, destY, width, height);
            g.drawImage(layerImages[layer][0], destX - srcX, destY - srcY, 0);
            return;
        }
    }

    /**
     * Draws cells starting at (col, row). cols and rows are one less than the count drawn, since
     * each loop runs until its counter drops below zero, so cols 0 draws one column. In buffered
     * mode drawX and drawY are offsets added to ring-buffer positions, and positions wrap back to
     * 0 at the buffer edge.
     */
    private static void drawTiles(Graphics g, int layer, int col, int row, int cols, int rows, int drawX, 
            int drawY)
    {
        boolean buffered = hasFlag(layer, 4);
        boolean wrapCols = hasFlag(layer, 1);
        boolean wrapRows = hasFlag(layer, 2);
        int mapWidth = layerState[layer][2];
        int mapHeight = layerState[layer][3];
        byte tiles[] = bgData[layer][0];
        byte tileFlags[] = bgData[layer][1];
        int tileW = geometry[2];
        int tileH = geometry[5];
        if(buffered)
        {
            // Cell position inside the ring buffer: column -2 with 12-pixel tiles and a 192 width
            // gives -24, which moves to 168.
            drawX = col * geometry[2] % layerState[layer][6] + drawX;
            drawY = row * geometry[5] % layerState[layer][7] + drawY;
            if(drawX < 0)
                drawX += layerState[layer][6];
            if(drawY < 0)
                drawY += layerState[layer][7];
        }
        // Wrapping folds the start into 0 to mapWidth - 1. Otherwise, unless bit 16 is set, the
        // range is cut to the map: a negative start moves the draw point right and drops those
        // columns, and the end stops at the last column.
        if(wrapCols)
        {
            for(; col < 0; col += mapWidth);
            for(; col >= mapWidth; col -= mapWidth);
        } else
        if(!hasFlag(layer, 16))
        {
            if(col < 0)
            {
                drawX -= col * tileW;
                cols += col;
                col = 0;
                if(buffered && drawX >= layerState[layer][6])
                    drawX = 0;
            }
            if(col + cols >= mapWidth)
                cols = mapWidth - col - 1;
            if(cols < 0)
                return;
        }
        if(wrapRows)
        {
            for(; row < 0; row += mapHeight);
            for(; row >= mapHeight; row -= mapHeight);
        } else
        if(!hasFlag(layer, 32))
        {
            if(row < 0)
            {
                drawY -= row * tileH;
                rows += row;
                row = 0;
                if(buffered && drawY >= layerState[layer][7])
                    drawY = 0;
            }
            if(row + rows >= mapHeight)
                rows = mapHeight - row - 1;
            if(rows < 0)
                return;
        }
        do
        {
            if(rows-- < 0)
                break;
            int curX = drawX;
            int remaining = cols;
            int curCol = col;
            do
            {
                if(remaining-- < 0)
                    break;
                int index;
                // Indexes beyond the tile array are skipped rather than drawn.
                if((index = curCol + row * mapWidth) < tiles.length)
                {
                    int tile = tiles[index] & 0xff;
                    // Tile value 255 leaves the cell undrawn.
                    if(tile != 255)
                    {
                        int tileFlag = tileFlags == null ? 0 : tileFlags[index] & 0xff;
                        // In draw mode 0 the flag byte goes straight to drawModule. In the other
                        // mode, bit 1 of it moves the draw point one tile right and bit 2 one tile
                        // down before drawModuleFlipped.
                        if(layerSprites[layer].getDrawMode() == 0)
                        {
                            layerSprites[layer].drawModule(g, tile, curX, drawY, tileFlag);
                        } else
                        {
                            int tileX = curX;
                            int tileY = drawY;
                            if((tileFlag & 1) != 0)
                                tileX += tileW;
                            if((tileFlag & 2) != 0)
                                tileY += tileH;
                            layerSprites[layer].drawModuleFlipped(g, tile, tileX, tileY, tileFlag);
                        }
                    }
                }
                // Past the map's right edge the row wraps to column 0 or ends, and in buffered
                // mode the x position wraps to 0 at the buffer width.
                if(++curCol >= mapWidth)
                    if(wrapCols)
                        curCol = 0;
                    else
                        break;
                curX += tileW;
                if(buffered && curX >= layerState[layer][6])
                    curX = 0;
            } while(true);
            if(++row >= mapHeight)
                if(wrapRows)
                    row = 0;
                else
                    break;
            drawY += tileH;
            if(buffered && drawY >= layerState[layer][7])
                drawY = 0;
        } while(true);
    }

    /**
     * With bit 8 set the offset is measured from the map's bottom: map height 480, view 156 and
     * offset 0 give 324.
     */
    private static final int mirrorOffset(int layer, int offsetY)
    {
        if(hasFlag(layer, 8))
            return layerState[layer][5] - geometry[1] - offsetY;
        else
            return offsetY;
    }

    /**
     * Always sets layer 0's scroll, whatever layer is passed. Bit 16 keeps the x scroll within the
     * map, so a 480-wide map with a 176 view turns scroll 400 into 304. Bit 32 does the same for
     * y, after mirroring.
     */
    static final void setViewport(int layer, int scrollX, int scrollY)
    {
        layerState[0][12] = scrollX;
        layerState[0][13] = mirrorOffset(0, scrollY);
        if(hasFlag(0, 16))
            if(layerState[0][12] < 0)
                layerState[0][12] = 0;
            else
            if(layerState[0][12] + geometry[0] > layerState[0][4])
                layerState[0][12] = layerState[0][4] - geometry[0];
        if(hasFlag(0, 32))
            if(layerState[0][13] < 0)
                layerState[0][13] = 0;
            else
            if(layerState[0][13] + geometry[1] > layerState[0][5])
                layerState[0][13] = layerState[0][5] - geometry[1];
    }

    /**
     * Returns the tile value of cell (col, row) of layer 0, with the mirror applied to the
     * row. There is no bounds check.
     */
    static final int cellAt(int layer, int col, int row)
    {
        row = mirrorOffset(0, row);
        return bgData[0][0][row * layerState[0][2] + col] & 0xff;
    }

    /**
     * Per layer: [0] and [1] draw enables, [2] and [3] map size in tiles, [4] and [5] map size in
     * pixels, [6] and [7] buffer size, [8] to [11] cached first column, first row, last column and
     * last row, [12] and [13] scroll, [14] flag bits.
     */
    private static int layerState[][];
    /**
     * [layer][0] holds the tile bytes, and [layer][1] the optional flag byte for each tile.
     */
    private static byte bgData[][][];
    private static Image layerImages[][];
    private static Graphics layerGfx[][];
    private static SpriteFrame layerSprites[];
    private static int geometry[];
    private SpriteFrame sprite;
    int x;
    int y;
    private int sequence;
    private int frameIndex;
    int drawFlags;
    private int tick;
    private int repeatsLeft;
    private boolean finished;
    /**
     * Multiplier from a frame's hold count to the units of advance's elapsed.
     */
    private static int speed = 66;
    private static final int MAX_LAYERS = 2;
    private static boolean loaded = false;
    private static boolean ready = false;
    private static boolean initialized = false;
    private static int layerCount = 1;
    private static int activeLayer = -1;
    private static int pendingLayer = -1;
    private static int frameCounter = 0;

}
