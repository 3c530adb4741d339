import javax.microedition.lcdui.Image;

/**
 * Plays one animation from the levelData tables. animStarts gives each animation's first frame,
 * each frame is 5 bytes in frames, each placement is 4 bytes in placements, and each sprite is 6
 * bytes in sprites.
 */
public final class SpriteAnimation 
{
    public byte variant = 0;
    public LevelData levelData = null;
    public Image currentImage;
    public boolean finished = false;
    
    public short animId;
    public short frameIndex;
    public short partIndex;
    public short endFrame;
    public short duration;
    public short stepIndex;
    public short startIndex;
    public short endIndex;
    public short cursor;
    public short spriteId;
    public short flags;
    public short ticks;
    public short transform;
    
    public int spriteWidth, spriteHeight;

    public boolean unmirrored = true; 
    public int elapsed = 0;

    public final void draw(int screenX, int screenY)
    {
       if (finished) return;

       cursor = startIndex;
       // Draws placements startIndex to endIndex - 1. Placement bytes 0 and 1 are little-endian:
       // the low 13 bits are the sprite id and the top 3 bits of byte 1 are its transform. For
       // example, 0x05, 0x21 gives sprite 261 with transform 1. Bytes 2 and 3 are signed x and y
       // offsets.
       while (cursor < endIndex) {
            
            // Palauttaa cursorin osoittamasta placementista spriten id
            spriteId = (short) ((levelData.placements [ (cursor << 2) ] & 0xff | (levelData.placements [ (cursor << 2) + 1 ] & 0xff) << 8) & 8191);

            // Tallennetaan spritelle käytetyt flagit.
            flags = (short)  ((levelData.frames [frameIndex * 5 + 1] & 0xff) >> 5);

            // Tehdään kopio spriten transform muuttujaa varten
            transform = (short) ((levelData.placements [ (cursor << 2) + 1 ] & 0xff) >> 5);
            
            // Säädetään frame x,y koodinaatti.
            // Samalla säädetään (x,y) palikan offsetteilla
            int frameX = screenX + levelData.frames [frameIndex * 5 + 3] + levelData.placements [ (cursor << 2) + 2];
            int frameY = screenY + levelData.frames [frameIndex * 5 + 4] + levelData.placements [ (cursor << 2) + 3];

            // When unmirrored is false, the x flip bit is inverted for every placement, which
            // mirrors the whole frame horizontally.
            if (unmirrored == false)
            {
                if ((flags & 1) == 0) flags |= 1;
                else flags &= ~1;
            }

            // Jos käytetään component X flippiä, niin säädetään x koodinaatti palvelemaan flippausta. Sama myös Y.
            if ((flags & 1) != 0) {
                // A flipped x mirrors the offset around the frame origin and subtracts the sprite
                // width, so the right edge lands where the left edge was. For example, frame x 0,
                // offset 10 and width 16 give -26.
                frameX = screenX + levelData.frames [frameIndex * 5 + 3] - levelData.placements [ (cursor << 2) + 2] - (levelData.sprites [ spriteId * 6 + 3] & 0xff);
                // XOR lets a placement that is already flipped in the data turn unflipped when the
                // frame flips.
                transform ^= 1;
            }
            if ((flags & 2) != 0) {
                frameY = screenY + levelData.frames [frameIndex * 5 + 4] - levelData.placements [ (cursor << 2) + 3] - (levelData.sprites [ spriteId * 6 + 4] & 0xff);
                transform ^= 2;
            }

            // Tarkistaa onko spriten ensimmäisen byten ylin bitti (128) päällä
            if ( (levelData.sprites [spriteId * 6] & 0xff & 128) != 0)
            {
                // Säädetään spritelle käytetty kuvachunkki
                int chunkId = levelData.sprites [spriteId * 6] & 0xff & ~128;
                
                // Only sprites with bit 128 set are drawn. Chunk 0 maps to spriteImages[40].
                chunkId += 40;
                
                // Ladataan havaittu Image
                currentImage = GameCanvas.spriteImages[chunkId][variant];
                
                // Piirretään sprite
                GameCanvas.drawRegionClipped(  currentImage, levelData.sprites [spriteId * 6 + 1] & 0xff, levelData.sprites [spriteId * 6 + 2] & 0xff, 
                    levelData.sprites [spriteId * 6 + 3] & 0xff, levelData.sprites [spriteId * 6 + 4] & 0xff, GameCanvas.transforms [transform],
                    frameX, frameY, 20);
            }
            cursor++;
        }      
        
        // Lisätään kulunut tick määrä elapsediin
        elapsed += GameCanvas.frameTime;

        // Tarkistetaan että elapsed on enemmän kun yksi frame aika
        while (elapsed > 40) 
        {
            // Inkrementoidaan ticks
            ticks++;

            // Vähennetään elapsed aika yhdellä frame ajalla
            elapsed -= 40;
        }

        // If duration is -1 (Entity yhden tick animaatio) -> don't bother incrementing frame index
        if (duration == -1) return;

        // If the tick counter exceeds duration...
        if (ticks > duration)
        {
            // Increase step index.
            stepIndex++;
            
            // Increase frame index.
            frameIndex++;
            
            // Jos frame index on vielä animaation sisällä
            if (frameIndex < endFrame) loadFrame(true);
           
            else {
                // Steps back to the last valid frame so the later read calls stay in range.
                // Setting finished stops drawing until play is called again.
                stepIndex--;
                frameIndex--;
                finished = true;
            }
        }        
    }

    /* --------------------------------------------------------------------------
     * Sets the current animation.
     * -------------------------------------------------------------------------- */
    public final void play(int animation)
    {
        finished = false;
    
        animId = (short) animation;
        stepIndex = 0;
        frameIndex = levelData.animStarts [animId];
        // Because frameIndex is absolute, this entry acts as the exclusive end frame of the
        // animation, which is the next animation's start.
        endFrame = levelData.animStarts [animId + 1];
        
        loadFrame(true);
    }

    /* --------------------------------------------------------------------------
     * Loads the current frame data.
     * -------------------------------------------------------------------------- */
    private void loadFrame(boolean resetTicks)
    {
        // Frame bytes 0 and 1 hold the part index in their low 13 bits, and the top 3 bits of byte
        // 1 are the frame flags that draw reads. The value 8191, with all 13 bits set, marks a
        // jump frame.
        partIndex = (short) ((levelData.frames [frameIndex * 5] & 0xff | (levelData.frames [frameIndex * 5 + 1] & 0xff) << 8) & 8191);
        
        // If this is an animation jump-frame...
        if (partIndex == 8191)
        {
            // In a jump frame, byte 2 is a target position counted from the animation's first
            // frame, not a duration. The target is loaded without a second jump check, so it must
            // be an ordinary frame.
            stepIndex = (short) (levelData.frames [frameIndex * 5 + 2] & 0xff);
            
            frameIndex = (short) ((levelData.animStarts [animId] & 0xffff) + (levelData.frames [frameIndex * 5 + 2] & 0xff));
            
            partIndex = (short) ((levelData.frames [frameIndex * 5] & 0xff | (levelData.frames [frameIndex * 5 + 1] & 0xff) << 8) & 8191);
        }
        
        // Resetoidaan tick indexi
        if (resetTicks == true) 
        {
            ticks = 0;
            elapsed = 0;
        }

        // Etsitään placement indexit mistä piirto alkaa ja loppuu
        startIndex = levelData.partStarts [partIndex];
        // The next part's start ends this range, so partStarts has one more entry than there are
        // parts.
        endIndex = levelData.partStarts [partIndex + 1];

        // Save duration.
        duration = (short) (levelData.frames [frameIndex * 5 + 2] & 0xff);
        
        // Jos kyseessä yhden tickin animaatio
        if (duration == 0)
        {
            // Aseteaan duration
            duration = -1;
        }
        
        // Muuten puolitetaan kesto
        else
        {
            // The frame duration is halved to count ticks of 40 elapsed units. For example, 9
            // becomes 4, and the frame advances once ticks reaches 5. A stored 0 becomes -1, and
            // that frame is then held forever.
            duration /= 2;
        }
    }

    public final void seek(int position) {
        frameIndex = (short) ((levelData.animStarts [animId] & 0xffff) + position);
        loadFrame(true);
    }
    
    public final void seekAndMeasure(int position)
    {
        frameIndex = (short) ((levelData.animStarts [animId] & 0xffff) + position);
        loadFrame(true);
        
        // The anchors are the width and height of the first placement's sprite.
        cursor = startIndex;
        
        spriteId = (short) ((levelData.placements [cursor << 2] & 0xff | (levelData.placements [(cursor << 2) + 1] & 0xff) << 8) & 8191);
        
        spriteWidth = levelData.sprites[spriteId * 6 + 3] & 0xff;
        spriteHeight = levelData.sprites[spriteId * 6 + 4] & 0xff;
    }
    
    /**
     * Resets playback to the animation's first frame and measures only its first placement. bounds
     * needs at least 4 entries.
     */
    public final void getBounds (int[] bounds)
    {
        frameIndex = levelData.animStarts [animId];
        loadFrame(true);
        
        cursor = startIndex;
        spriteId = (short) ((levelData.placements [cursor << 2] & 0xff | (levelData.placements [(cursor << 2) + 1] & 0xff) << 8) & 8191);

        flags = (short) ((levelData.frames[frameIndex * 5 + 1] & 255) >> 5);
        
        int frameX = levelData.frames [frameIndex * 5 + 3] + levelData.placements [(cursor << 2) + 2];
        int frameY = levelData.frames [frameIndex * 5 + 4] + levelData.placements [(cursor << 2) + 3];
        
        if ((flags & 1) != 0) frameX = levelData.frames [frameIndex * 5 + 3] - levelData.placements [(cursor << 2) + 2] - (levelData.sprites [spriteId * 6 + 3] & 0xff);
        if ((flags & 2) != 0) frameY = levelData.frames [frameIndex * 5 + 4] - levelData.placements [(cursor << 2) + 3] - (levelData.sprites [spriteId * 6 + 4] & 0xff);
        
        bounds[0] = frameX;
        bounds[1] = frameY;
        bounds[2] = levelData.sprites[spriteId * 6 + 3] & 0xff;
        bounds[3] = levelData.sprites[spriteId * 6 + 4] & 0xff;
    }
    
    /**
     * Uses startIndex from the most recent frame load.
     */
    public final int getHeight () {
        spriteId = (short)((levelData.placements[startIndex * 4] & 0xff | (levelData.placements[startIndex * 4 + 1] & 0xff) << 8) & 8191);
        return levelData.sprites[spriteId * 6 + 4] & 0xff;
    }
}
