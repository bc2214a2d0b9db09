package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of sprites. kind is 0 for a free slot, 2 for a running sprite, and 1 for one that has
 * finished but still holds its slot.
 */
public final class SpriteManager
{
    public int capacity = 16;
    public Sprite[] slots = new Sprite[ capacity ];

    public SpriteManager( int capacity )
    {
        // Every slot is filled up front so kind checks never meet null.
        for ( int i = 0; i < this.capacity; i++ )
        {
            this.slots[ i ] = new Sprite();
            this.slots[ i ].kind = 0;
        }
    }

    public final void dispose()
    {
        if ( slots != null )
        {
            for ( int i = 0; i < capacity; i++ )
            {
                slots[ i ] = null;
            }

            slots = null;
        }
    }

    public final short createSprite( Animation animation, int slot, int partId,
                                      int x, int y, int spare1, int extra,
                                      int spare2 )
    {
        SpriteSheet sheet = animation.sheet;
        int slotIndex = slot;

        // inlined search: find a free slot if none specified
        if ( slotIndex == -1 )
        {
            // With slot -1 the first free slot is taken. If all are busy, -1 is returned.
            for ( slotIndex = 0;
                  slotIndex < capacity && slots[ slotIndex ].kind != 0;
                  slotIndex++ )
            {
            }

            if ( slotIndex >= capacity )
            {
                slotIndex = -1;
            }
        }

        if ( slotIndex != -1 )
        {
            Sprite sprite;

            (sprite = slots[ slotIndex ]).kind = 2;
            sprite.frame = (short) sheet.findFrame( 0 );
            sprite.sheet = sheet;
            sprite.part = null;
            // Positions carry 8 fraction bits: x = 10 is stored as 2560, and paint shifts it back.
            sprite.x = x << 8;
            sprite.y = y << 8;
            sprite.velocityX = 0;
            sprite.velocityY = 0;
            sprite.flags = 0;
            sprite.extra = (short) extra;
        }

        slot = slotIndex;

        if ( slot != -1 )
        {
            slots[ slot ].kind = 2;
            slots[ slot ].sheet = animation.sheet;

            // inlined binary search for part
            Sprite sprite = slots[ slot ];
            FramePart[] parts = animation.parts;
            int lo = 0;
            int hi = parts.length - 1;
            int partIndex;

            // parts must be sorted by ascending partId, and partId must be present.
            while ( true )
            {
                if ( lo > hi )
                {
                    partIndex = -1;
                    break;
                }
                int mid = lo + hi >> 1;
                if ( parts[mid].id == partId )
                {
                    partIndex = mid;
                    break;
                }
                else if ( partId > parts[mid].id )
                {
                    lo = mid + 1;
                }
                else
                {
                    hi = mid - 1;
                }
            }

            sprite.part = parts[ partIndex ];
            slots[ slot ].mode = 0;
            slots[ slot ].extra = (short) extra;
            slots[ slot ].tickScale = 1;
            slots[ slot ].step = 0;
            setupFrame( slots[ slot ] );
        }

        return (short) slot;
    }

    public final void releaseSlot( int slot )
    {
        slots[ slot ].kind = 0;
    }

    /**
     * Loads the part's step, four shorts per step: frame index, x offset, y offset, and a packed
     * word. The packed word's high byte holds mirror flags and its low byte the tick count. The low
     * two bits of mode mirror the whole sprite, flipping those flags and negating the matching
     * offset.
     */
    private static void setupFrame( Sprite sprite )
    {
        int base = sprite.step << 2;
        sprite.frame = sprite.part.steps[ base ];
        sprite.flags = (byte)
            ( ( ( sprite.part.steps[ base + 3 ] >> 8 ) & 0xff ) ^
              ( sprite.mode & 3 ) );
        sprite.offsetX =
            (byte) sprite.part.steps[ base + 1 ];
        sprite.offsetY =
            (byte) sprite.part.steps[ base + 2 ];

        if ( ( sprite.mode & 1 ) != 0 )
        {
            sprite.offsetX = (byte) -sprite.offsetX;
        }

        if ( ( sprite.mode & 2 ) != 0 )
        {
            sprite.offsetY = (byte) -sprite.offsetY;
        }

        sprite.ticks =
            (byte) ( ( sprite.part.steps[ base + 3 ] & 0xff ) *
                     sprite.tickScale );
    }

    public final void update()
    {
        for ( int i = capacity - 1; i >= 0; i-- )
        {
            if ( slots[ i ].kind != 2 )
            {
                continue;
            }

            Sprite sprite = slots[ i ];
            // The velocities are per-tick motion, in the same 1/256 units as x and y.
            sprite.x += sprite.velocityX;
            sprite.y += sprite.velocityY;

            if ( sprite.part != null )
            {
                if ( sprite.ticks > 0 )
                {
                    sprite.ticks--;
                }

                if ( sprite.ticks == 0 )
                {
                    sprite.step++;

                    // Past the last step, a loop step of -1 means no loop, and the upper nibble of
                    // mode decides. 16 finishes the sprite. 32 holds the last step with ticks at
                    // -1, so the count never reaches zero again. Anything else frees the slot.
                    // Otherwise the loop step is the step to loop back to.
                    if ( sprite.step >= ( sprite.part.steps.length >> 2 ) )
                    {
                        if ( sprite.part.loopStep == -1 )
                        {
                            switch ( sprite.mode & 0xf0 )
                            {
                            case 16:
                                sprite.kind = 1;
                                continue;

                            case 32:
                                sprite.step--;
                                sprite.ticks = -1;
                                continue;

                            default:
                                sprite.kind = 0;
                                continue;
                            }
                        }

                        sprite.step = sprite.part.loopStep;
                    }

                    setupFrame( sprite );
                }
            }
        }
    }

    public final void paint( Graphics graphics )
    {
        for ( int i = 0; i < capacity; i++ )
        {
            Sprite sprite;

            if ( ( sprite = slots[ i ] ).kind != 2 )
            {
                continue;
            }

            sprite.sheet.paintFrame(
                graphics, sprite.frame,
                ( sprite.x >> 8 ) + sprite.offsetX,
                ( sprite.y >> 8 ) + sprite.offsetY,
                sprite.flags );
        }
    }
}
