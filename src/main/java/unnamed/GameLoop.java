/*
 * Runs a single canvas-based game loop on its own thread: launch builds the one instance, shows it
 * and starts run, which updates the current Scene, repaints and sleeps so frames are at least
 * frameDelay milliseconds apart. setScene, paint, the key handlers and the show and hide callbacks
 * share the currentScene, hasScene, running and frozen flags. stop ends the loop, after which run
 * releases the scene and clears the static instance. Key presses become bits of keyState through a
 * table read from a resource, and static helpers cover sound players, big-endian ints, record
 * stores and full stream reads.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameLoop extends Canvas
    implements Runnable
{
    /**
     * Set by launch and cleared at the end of run, so it is non-null only while a loop exists.
     */
    public static GameLoop instance;

    public Thread thread;

    private boolean quitOnExit;
    private MIDlet midlet;
    private boolean stopped;
    /**
     * Public, so other code can pause scene updates; repainting carries on while it is true.
     */
    public boolean frozen;
    private boolean running;
    /**
     * Entries 0 to 14 map one key to one bit and entries 15 to 18 map one key to two bits, so the
     * table needs at least 19 bytes.
     */
    private byte[] keyMap;
    public short keyState;
    /**
     * Minimum frame period in milliseconds; the default 66 gives about 15 frames per second.
     */
    public long frameDelay;
    private Scene currentScene;
    /**
     * Whether the current scene was already active before setScene installed it, so replacing it
     * deactivates only scenes the loop activated itself.
     */
    private boolean wasActive;
    private boolean hasScene;

    private Image backBuffer;
    private Graphics backGraphics;


    private GameLoop( MIDlet midlet )
    {
        this.midlet = midlet;
        this.quitOnExit = true;
        this.stopped = false;
        this.frozen = false;
        this.running = true;
        this.keyState = 0;
        this.frameDelay = 66L;
        this.keyMap = readResource( "/keymap.bin" );
        this.hasScene = false;
    }

    public static GameLoop launch( MIDlet midlet )
    {
        instance = new GameLoop( midlet );

        Display.getDisplay( midlet );
        Display.setCurrent( instance );

        // run starts on this thread at once and keeps going until stop is called.
        instance.thread = new Thread( instance );
        instance.thread.start();
        return instance;
    }

    // paints the current scene
    public final void paint( Graphics screen )
    {
        // hasScene is false while setScene swaps scenes, so a paint arriving mid-swap draws
        // nothing.
        if ( !hasScene )
        {
            return;
        }

        // setScene may clear currentScene meanwhile, so the scene is read once.
        Scene scene = currentScene;
        if ( !running || scene == null )
        {
            return;
        }

        // draw straight onto the screen graphics when possible
        if ( Canvas.isDoubleBuffered() )
        {
            scene.render( screen );
            return;
        }

        // otherwise, render to backbuffer then blit to screen
        if ( backBuffer == null )
        {
            // The off-screen image is made once, sized by Displayable.getWidth() and getHeight(),
            // and then reused.
            backBuffer = Image.createImage(
                Displayable.getWidth(),
                Displayable.getHeight() );
            backGraphics = backBuffer.getGraphics();
        }

        // The whole frame is drawn off-screen first and copied with one drawImage at the origin,
        // so a partly drawn frame never shows.
        scene.render( backGraphics );
        screen.drawImage( backBuffer, 0, 0, 0 );
    }

    public final void run()
    {
        // Each pass is one frame: update, a synchronous repaint, then a sleep for what remains of
        // frameDelay. With the default 66 ms, a frame that took 20 ms sleeps 46 ms, and one that
        // took 80 ms does not sleep.
        while ( !stopped )
        {
            if ( running )
            {
                long frameStart = System.currentTimeMillis();

                // Update runs only when not frozen and a scene is fully installed; the repaint
                // below happens either way.
                if ( !frozen && currentScene != null && hasScene )
                {
                    currentScene.update();
                }

                Canvas.repaint();
                // serviceRepaints blocks until pending paints have run, so the measured time
                // includes drawing.
                Canvas.serviceRepaints();

                long elapsed = System.currentTimeMillis() - frameStart;

                if ( elapsed < frameDelay )
                {
                    try
                    {
                        Thread.sleep( frameDelay - elapsed );
                    }
                    catch ( InterruptedException ignored )
                    {
                    }
                }
            }
            else
            {
                // While hidden, the loop only polls every millisecond until running returns or
                // stopped is set.
                try
                {
                    Thread.sleep( 1L );
                }
                catch ( InterruptedException ignored )
                {
                }
            }
        }

        // After the loop ends the flags are reset and the scene is released through setScene,
        // which deactivates it unless it was already active when installed.
        frozen = false;
        stopped = false;
        setScene( null );
        instance = null;

        // With quit false the loop ends but the MIDlet stays alive.
        if ( quitOnExit )
        {
            MIDlet.notifyDestroyed();
        }
    }

    public final synchronized void stop( boolean quit )
    {
        // Only sets flags; run sees stopped at the top of its next pass, so the frame in progress
        // finishes first.
        quitOnExit = quit;
        stopped = true;
    }

    public final synchronized void setScene( Scene scene )
    {
        // Cleared first so run and paint ignore the scene during the swap; it is set again only
        // once a new scene is fully installed.
        hasScene = false;

        if ( currentScene != null )
        {
            if ( !wasActive )
            {
                currentScene.deactivate();
            }

            currentScene = null;
        }

        if ( scene != null )
        {
            // wasActive keeps the scene's prior state: an already active scene is not activated
            // again and, when later replaced, is not deactivated.
            if ( !( wasActive = scene.active ) )
            {
                scene.activate();
            }

            // reset runs on every install, whether or not the scene was already active.
            scene.reset();

            // A scene installed while the canvas is hidden is told at once that it lacks focus, as
            // hideNotify told the previous one.
            if ( !running )
            {
                scene.onFocusChanged( false );
            }

            currentScene = scene;
            hasScene = true;
        }
    }

    // key pressed: sets the mapped bits in keyState and forwards the code to the scene
    public final void keyPressed( int code )
    {
        boolean consumed = false;

        // Scans from index 14 down, so a code listed twice takes the higher index. Example: a code
        // equal to keyMap[3] sets bit 3, adding 8 to keyState. keyMap holds bytes, so codes
        // outside -128 to 127 never match.
        for ( int i = 14; i >= 0; i-- )
        {
            if ( code != keyMap[ i ] ) continue;

            keyState |= 1 << i;
            consumed = true;
            break;
        }

        if ( !consumed )
        {
            // Checked only when no single-bit entry matched; each sets two bits at once, e.g.
            // keyMap[15] sets bits 0 and 2.
            if ( code == keyMap[ 15 ] )
            {
                keyState |= 0x05;
            }
            else if ( code == keyMap[ 16 ] )
            {
                keyState |= 0x09;
            }
            else if ( code == keyMap[ 17 ] )
            {
                keyState |= 0x06;
            }
            else if ( code == keyMap[ 18 ] )
            {
                keyState |= 0x0a;
            }
        }

        // Every code is forwarded while running, including codes not found in keyMap.
        if ( running && currentScene != null )
        {
            currentScene.onKey( code );
        }
    }

    // key released: clears the mapped bits in keyState
    public final void keyReleased( int code )
    {
        boolean consumed = false;
        int i;

        // Same lookup as keyPressed, so the bit that was set is the one cleared; releases are not
        // forwarded to the scene.
        for ( i = 14; i >= 0; i-- )
        {
            if ( code != keyMap[ i ] ) continue;

            keyState &= ~( 1 << i );
            consumed = true;
            break;
        }

        if ( !consumed )
        {
            if ( code == keyMap[ 15 ] )
            {
                // Clears both bits of the pair even if another held key set one of them.
                keyState &= 0xfffa; // ~0x05
                return;
            }

            if ( code == keyMap[ 16 ] )
            {
                keyState &= 0xfff6; // ~0x09
                return;
            }

            if ( code == keyMap[ 17 ] )
            {
                keyState &= 0xfff9; // ~0x06
                return;
            }

            if ( code == keyMap[ 18 ] )
            {
                keyState &= 0xfff5; // ~0x0a
            }
        }
    }

    // stops updating and tells the scene it lost focus
    public final void hideNotify()
    {
        // Hiding halts all frame work in run and also freezes scene updates.
        running = false;
        frozen = true;
        if ( currentScene != null )
        {
            currentScene.onFocusChanged( false );
        }
    }

    // resumes updating and tells the scene it regained focus
    public final void showNotify()
    {
        running = true;
        // frozen is cleared here only when there is no scene; with a scene it stays true after a
        // hide until something sets the public field false.
        if ( currentScene != null )
        {
            currentScene.onFocusChanged( true );
        }
        else
        {
            frozen = false;
        }
    }

    // -----------------------------------------------------------------------
    // sound playback
    // -----------------------------------------------------------------------

    private Object openSound( String name, String type )
    {
        // Returns null when the resource is missing or the player cannot be created; exceptions
        // are swallowed, so callers see only the null.
        Player player = null;

        try
        {
            InputStream stream;
            if ( ( stream =
                getClass().getResourceAsStream( name ) ) != null )
            {
                player = Manager.createPlayer(
                    stream, type );
            }
        }
        catch ( Exception ignored )
        {
        }

        return player;
    }

    public final Object loadSound( String name, String type )
    {
        return openSound( name, type );
    }

    public static void closeSound( Object sound )
    {
        // closeSound, startSound and stopSound take the Object from loadSound and ignore null, so
        // a sound that failed to load does nothing.
        if ( sound != null )
        {
            ( (Player) sound ).close();
        }
    }

    public static void startSound( Object sound, int loops )
    {
        if ( sound != null )
        {
            Player player =
                (Player) sound;

            // The loop count is set before prefetch and start; a failure at any step is swallowed
            // and the sound simply does not play.
            if ( player.getState() != 400 )
            {
                try
                {
                    player.setLoopCount( loops );
                    player.prefetch();
                    player.start();
                }
                catch ( Exception ignored )
                {
                }
            }
        }
    }

    public static void stopSound( Object sound )
    {
        if ( sound != null )
        {
            // deallocate after stop releases the player's resources, so the next startSound
            // prefetches again.
            try
            {
                ( (Player) sound ).stop();
                ( (Player) sound ).deallocate();
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    // -----------------------------------------------------------------------
    // byte buffer read/write utilities
    // -----------------------------------------------------------------------

    public static void writeInt( int value, byte[] buf, int offset )
    {
        // Big-endian: 0x01020304 is stored as bytes 1, 2, 3, 4 from offset to offset + 3.
        buf[ offset ] = (byte) ( value >>> 24 );
        buf[ offset + 1 ] = (byte) ( value >>> 16 );
        buf[ offset + 2 ] = (byte) ( value >>> 8 );
        buf[ offset + 3 ] = (byte) value;
    }

    public static int readInt( byte[] buf, int offset )
    {
        // Each byte is masked with 0xff before shifting, so a stored -1 adds 255 instead of
        // sign-extending over the higher bytes; this undoes writeInt.
        return ( ( buf[ offset ] & 0xff ) << 24 ) |
               ( ( buf[ offset + 1 ] & 0xff ) << 16 ) |
               ( ( buf[ offset + 2 ] & 0xff ) << 8 ) |
               ( buf[ offset + 3 ] & 0xff );
    }

    // -----------------------------------------------------------------------
    // record store I/O
    // -----------------------------------------------------------------------

    public static byte[][] readRecords( String storeName )
    {
        // Stays null if the store does not exist, since opening with false throws and the
        // exception is swallowed.
        byte[][] records = null;

        try
        {
            RecordStore store;
            int count;
            records = new byte[
                count = ( store = RecordStore.openRecordStore(
                    storeName, false ) ).getNumRecords() ][];

            for ( int i = 0; i < count; i++ )
            {
                // Record ids start at 1, so slot i holds record i + 1; this relies on ids 1 to
                // count all existing.
                records[ i ] = store.getRecord( i + 1 );
            }
        }
        catch ( Exception ignored )
        {
        }

        return records;
    }

    public static void writeRecords( String storeName, byte[][] records )
    {
        try
        {
            RecordStore store =
                RecordStore.openRecordStore( storeName, true );

            // Only records[0] is stored: it is added as the first record of an empty store and
            // otherwise overwrites record 1.
            for ( int i = 0; i <= 0; i++ ) // single record mode
            {
                if ( store.getNumRecords() <= 0 )
                {
                    store.addRecord(
                        records[ 0 ], 0, records[ 0 ].length );
                }
                else
                {
                    store.setRecord( 1, records[ 0 ], 0, records[ 0 ].length );
                }
            }
        }
        catch ( Exception ignored )
        {
        }
    }

    // -----------------------------------------------------------------------
    // stream read utility
    // -----------------------------------------------------------------------

    public static final void readFully( InputStream stream, byte[] buffer,
                                         int offset, int length )
        throws IOException
    {
        // read may return fewer bytes than asked, so this repeats until length reaches zero. A
        // stream that ends first throws EOFException.
        while ( length > 0 )
        {
            int read = stream.read( buffer, offset, length );
            if ( read < 0 )
            {
                throw new EOFException();
            }
            length -= read;
            offset += read;
        }
    }

    // -----------------------------------------------------------------------
    // resource reader
    // -----------------------------------------------------------------------

    private byte[] readResource( String path )
    {
        byte[] result = null;
        InputStream stream;

        if ( ( stream =
            getClass().getResourceAsStream( path ) ) != null )
        {
            try
            {
                // Reads 1024-byte chunks, each time copying the data so far plus the new chunk
                // into a fresh array of the summed length. Example: reads of 1024 then 300 bytes
                // give a 1324-byte result.
                byte[] temp = new byte[ 1024 ];
                int bytesRead;

                while ( ( bytesRead =
                    stream.read( temp ) ) != -1 )
                {
                    byte[] combined =
                        new byte[
                            ( result != null ? result.length : 0 ) + bytesRead ];

                    if ( result != null )
                    {
                        System.arraycopy( result, 0, combined, 0, result.length );
                    }

                    System.arraycopy(
                        temp, 0, combined,
                        result != null ? result.length : 0, bytesRead );
                    result = combined;

                    // A read shorter than a full chunk is taken as the end of the data and stops
                    // the loop.
                    if ( bytesRead < 1024 )
                    {
                        break;
                    }
                }

                stream.close();
            }
            catch ( IOException ignored )
            {
            }
        }

        // null when the resource is missing or yields no bytes before ending.
        return result;
    }
}
