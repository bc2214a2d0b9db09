/*
 * Loads a binary sprite-sheet resource into FrameData sorted by id and draws its frames. load
 * reads palettes and frame records; a frame with its own pixel data is wrapped into an in-memory
 * PNG by encodePng, which assembles chunks with writeChunk in the shared buffer at position pos.
 * Frames that point at another frame receive its image once every record is read. findFrame maps
 * an id to an array index, and paintFrame draws a frame's region around its pivot with optional
 * mirroring.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Indexed by flags & 3 in paintFrame to pick the drawRegion transform.
     */
    private static int[] flipMap = {
        0, 2, 1, 3, 6, 4, 7, 5,
        3, 1, 2, 0, 5, 7, 4, 6
    };

    private static int[] crcTable;

    /**
     * Sorted by ascending id, as findFrame requires; paintFrame takes an index into it.
     */
    public FrameData[] frames;

    /**
     * Write position in buffer while a PNG is assembled; load, encodePng and writeChunk all share
     * it.
     */
    private int pos;
    private byte[] buffer;

    static
    {
        // Built once when the class loads: entry i is the result of eight shift-and-xor steps on
        // byte i, so writeChunk handles a whole byte per lookup.
        crcTable = new int[ 256 ];

        for ( int i = 0; i < 256; i++ )
        {
            int crc = i;
            int bit = 8;

            while ( --bit >= 0 )
            {
                if ( ( crc & 1 ) != 0 )
                {
                    crc = 0xedb88320 ^ ( crc >>> 1 );
                }
                else
                {
                    crc >>>= 1;
                }
            }

            crcTable[ i ] = crc;
        }
    }

    private final void writeInt( int index, int value )
    {
        buffer[ index ] = (byte) (value >>> 24);
        buffer[ index + 1 ] = (byte) (value >>> 16);
        buffer[ index + 2 ] = (byte) (value >>> 8);
        buffer[ index + 3 ] = (byte) value;
    }

    /**
     * Expects the chunk data already at pos + 8. Writes the length and four-byte type in front and
     * a CRC over type plus data after, then moves pos past all length + 12 bytes. Example: IHDR
     * with 13 data bytes written at pos 8 leaves pos at 33.
     */
    private void writeChunk( String type, int length )
    {
        writeInt( pos, length );
        System.arraycopy( type.getBytes(), 0, buffer, pos + 4, 4 );

        int crcEnd = pos + length + 8;
        int crcStart = pos + 4;
        int remaining = length + 4;
        // The CRC starts from all ones and is stored inverted, as PNG chunks require.
        int crc = -1;

        while ( --remaining >= 0 )
        {
            crc = crcTable[ ( crc ^ buffer[ crcStart++ ] ) & 0xff ] ^ ( crc >>> 8 );
        }

        writeInt( crcEnd, ~crc );
        pos += length + 12;
    }

    private Image encodePng( int width, int height, byte[] palette,
                                  int transparentIndex, DataInputStream stream,
                                  int dataLength )
    {
        // A buffer already held by load is reused and kept; otherwise one is made here and dropped
        // once the image is built.
        int allocated = 0;

        if ( buffer == null )
        {
            buffer = new byte[ 10240 ];
            pos = 0;
            allocated = 1;
        }

        writeInt( 0, -1991225785 );
        writeInt( 4, 218765834 );
        // After two fixed words at offsets 0 and 4, the first chunk starts at 8; its data is
        // width, height, bit depth 8 and colour type 3 (indexed colour), then compression, filter
        // and interlace of 0.
        pos = 8;
        writeInt( pos + 8, width );
        writeInt( pos + 12, height );
        buffer[ pos + 16 ] = 8;
        buffer[ pos + 17 ] = 3;
        buffer[ pos + 18 ] = 0;
        buffer[ pos + 19 ] = 0;
        buffer[ pos + 20 ] = 0;

        writeChunk( "IHDR", 13 );

        // The palette, three bytes per entry, is copied unchanged as the PLTE data.
        System.arraycopy( palette, 0, buffer, pos + 8, palette.length );

        writeChunk( "PLTE", palette.length );

        // tRNS gives alpha per entry up to the transparent index: 255 for each earlier entry and 0
        // for that one. Example: index 2 writes 255, 255, 0 with length 3; later entries stay
        // opaque.
        if ( transparentIndex != -1 )
        {
            int idx;

            for ( idx = 0; idx < transparentIndex; idx++ )
            {
                buffer[ pos + 8 + idx ] = -1;
            }

            buffer[ pos + 8 + idx ] = 0;
            writeChunk( "tRNS", transparentIndex + 1 );
        }

        // The 24 spare bytes are the 12-byte overhead of the IDAT chunk plus the 12-byte empty
        // IEND chunk; the larger buffer keeps everything written so far.
        if ( pos + dataLength + 24 > buffer.length )
        {
            byte[] oldBuffer = buffer;

            buffer = new byte[ pos + dataLength + 24 ];
            System.arraycopy( oldBuffer, 0, buffer, 0, pos );
            System.gc();
        }

        try
        {
            // The stream's next dataLength bytes are already compressed pixel data and go straight
            // into IDAT; a read error is ignored and the image is built from what arrived.
            GameLoop.readFully( stream, buffer, pos + 8, dataLength );
        }
        catch ( IOException ignored )
        {
        }

        writeChunk( "IDAT", dataLength );
        writeChunk( "IEND", 0 );

        // pos now equals the full PNG length, ending after IEND.
        Image image =
            Image.createImage( buffer, 0, pos );

        if ( allocated != 0 )
        {
            buffer = null;
            System.gc();
        }
        return image;
    }

    public final SpriteSheet load( String path )
        throws IOException
    {
        int minFrame = -1;
        int maxFrame = -1;
        int fallbackPalette = -1;
        byte[] palette = null;

        pos = 0;
        // One buffer serves the whole load so every encodePng call reuses it; it is dropped at the
        // end.
        buffer = new byte[ 10240 ];

        InputStream resourceAsStream;

        if ( (resourceAsStream = getClass().getResourceAsStream(path)) != null )
        {
            DataInputStream stream;
            // Header: size byte, palette count byte, frame count short and layer count byte; a
            // size above 4 skips headerSize - 4 more bytes.
            byte headerSize = (stream = new DataInputStream( resourceAsStream )).readByte();
            byte paletteCount = stream.readByte();
            short frameCount = stream.readShort();
            byte layerCount = stream.readByte();

            if ( headerSize > 4 )
            {
                stream.skipBytes( headerSize - 4 );
            }

            frames = new FrameData[ frameCount ];

            short[] refs = new short[ frameCount ];
            byte[][] palettes;
            short[] transparency;

            if ( palette == null )
            {
                palettes = new byte[ paletteCount ][];
                transparency = new short[ paletteCount ];

                for ( int p = 0; p < paletteCount; p++ )
                {
                    // Each palette starts with its entry count less one: a byte of 15 gives 16 RGB
                    // entries, 48 bytes, followed by a short transparent index where -1 means
                    // none, as encodePng expects.
                    palettes[ p ] = new byte[
                        ( ( stream.readByte() & 0xff ) + 1 ) * 3 ];
                    GameLoop.readFully(
                        stream, palettes[ p ], 0, palettes[ p ].length );
                    transparency[ p ] = stream.readShort();
                }
            }
            else
            {
                for ( int p = 0; p < paletteCount; p++ )
                {
                    stream.skipBytes(
                        2 + ( ( stream.readByte() & 0xff ) + 1 ) * 3 );
                }

                palettes = new byte[ 1 ][];
                transparency = new short[ 1 ];
                palettes[ 0 ] = palette;
                transparency[ 0 ] = (short) fallbackPalette;
            }

            int kept = 0;

            for ( int f = 0; f < frameCount; f++ )
            {
                FrameData frame;

                (frame = new FrameData()).id =
                    stream.readShort();
                frame.pivotX =
                    stream.readShort();
                frame.pivotY =
                    stream.readShort();
                // Indexed by the kept count, not f, so it lines up with frames. -1 means the frame
                // carries its own image; any other value is the id of the frame whose image it
                // shares.
                refs[ kept ] = stream.readShort();

                byte paletteIndex = stream.readByte();

                if ( palette != null )
                {
                    paletteIndex = 0;
                }

                int keep = 1;

                if ( minFrame != -1 )
                {
                    if ( frame.id < minFrame || frame.id > maxFrame )
                    {
                        keep = 0;
                    }
                }

                // A sharing frame stores only a source rectangle inside the other frame's image.
                if ( refs[ kept ] != -1 )
                {
                    frame.sourceX =
                        stream.readShort();
                    frame.sourceY =
                        stream.readShort();
                    frame.width =
                        stream.readShort();
                    frame.height =
                        stream.readShort();
                }
                else
                {
                    // A frame with its own image draws from the origin, and its width and height
                    // are the image's.
                    frame.sourceY = 0;
                    frame.sourceX = 0;
                    frame.width =
                        stream.readShort();
                    frame.height =
                        stream.readShort();

                    // Byte length of the compressed pixel data that follows, passed to encodePng
                    // or skipped.
                    int dataLength = stream.readInt();

                    if ( keep != 0 )
                    {
                        frame.image = encodePng(
                            frame.width, frame.height,
                            palettes[ paletteIndex ],
                            transparency[ paletteIndex ],
                            stream, dataLength );
                    }
                    else
                    {
                        stream.skipBytes( dataLength );
                    }
                }

                if ( keep != 0 )
                {
                    // Each layer has a part count byte then four shorts per part; layers without
                    // parts stay null, and the layers array is made only when some layer has
                    // parts.
                    for ( int layer = 0; layer < layerCount; layer++ )
                    {
                        byte partCount;

                        if ( ( partCount = stream.readByte() ) > 0 )
                        {
                            if ( frame.layers == null )
                            {
                                frame.layers = new short[ layerCount ][];
                            }

                            short[] quads = new short[ partCount << 2 ];

                            int remaining = partCount;
                            int quadIndex = 0;

                            while ( remaining > 0 )
                            {
                                quads[ quadIndex ] = stream.readShort();
                                quads[ quadIndex + 1 ] = stream.readShort();
                                quads[ quadIndex + 2 ] = stream.readShort();
                                quads[ quadIndex + 3 ] = stream.readShort();
                                remaining--;
                                quadIndex += 4;
                            }

                            frame.layers[ layer ] = quads;
                        }
                    }
                }
                else
                {
                    for ( int layer = 0; layer < layerCount; layer++ )
                    {
                        // Skipping matches the kept path: count parts of four shorts are count <<
                        // 3 bytes.
                        stream.skipBytes(
                            stream.readByte() << 3 );
                    }
                }

                // Each frame record ends with one byte and a length-prefixed block, both read and
                // discarded.
                stream.readByte();
                stream.skipBytes( stream.readByte() );

                if ( keep != 0 )
                {
                    frames[ kept++ ] = frame;
                }
            }

            if ( minFrame != -1 )
            {
                FrameData[] trimmed = new FrameData[ kept ];

                System.arraycopy( frames, 0, trimmed, 0, kept );
                frames = trimmed;
            }

            // Shared images are resolved only after all records are read, since a frame may point
            // at one later in the file. Every referenced id must be present, since findFrame
            // returns -1 for an absent one.
            for ( int n = frames.length - 1; n >= 0; n-- )
            {
                if ( frames[ n ] != null && refs[ n ] != -1 )
                {
                    FrameData source = frames[
                       findFrame( refs[ n ] ) ];
                    frames[ n ].image = source.image;
                }
            }

            for ( int p = 0; p < palettes.length; p++ )
            {
                palettes[ p ] = null;
            }

            stream.close();
        }

        // buffer is dropped even when the resource is missing, in which case frames keeps whatever
        // it held before.
        buffer = null;
        System.gc();
        return this;
    }

    public final void releaseFrames()
    {
        if ( frames != null )
        {
            for ( int i = frames.length - 1; i >= 0; i-- )
            {
                // Drops each image and layer array so their memory can be reclaimed once nothing
                // else holds them.
                frames[ i ].image = null;

                if ( frames[ i ].layers != null )
                {
                    for ( int j = frames[ i ].layers.length - 1; j >= 0; j-- )
                    {
                        frames[ i ].layers[ j ] = null;
                    }

                    frames[ i ].layers = null;
                }
            }

            frames = null;
        }
    }

    /**
     * Binary search on id, so frames must be in ascending id order. Returns -1 when the id is
     * absent.
     */
    public final int findFrame( int id )
    {
        int low = 0;
        int high = frames.length - 1;

        while ( low <= high )
        {
            int mid = low + high >> 1;

            if ( frames[ mid ].id == id )
            {
                return mid;
            }
            else if ( id > frames[ mid ].id )
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }

        return -1;
    }

    public final void paintFrame( Graphics graphics, int index, int x, int y,
                                   int flags )
    {
        // Indexes out of range, including -1 from findFrame, draw nothing.
        if ( index < 0 || index >= frames.length )
        {
            return;
        }

        FrameData frame = frames[ index ];
        int dx;

        // Flag bit 0 mirrors horizontally, so the pivot is measured from the right edge. Example:
        // width 16 and pivotX 4 place the image at x - 4 unflipped and at x - 11 flipped.
        if ( ( flags & 1 ) == 0 )
        {
            dx = x - frame.pivotX;
        }
        else
        {
            dx = x - ( ( frame.width - frame.pivotX ) - 1 );
        }

        int dy;

        // Flag bit 1 does the same vertically, using the height.
        if ( ( flags & 2 ) == 0 )
        {
            dy = y - frame.pivotY;
        }
        else
        {
            dy = y - ( ( frame.height - frame.pivotY ) - 1 );
        }

        // flipMap turns the two flag bits into the transform, and anchor 0 places dx, dy at the
        // region's top-left.
        graphics.drawRegion(
            frame.image,
            frame.sourceX, frame.sourceY, frame.width, frame.height,
            flipMap[ flags & 3 ], dx, dy, 0 );
    }
}
