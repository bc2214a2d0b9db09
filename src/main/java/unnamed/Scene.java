/*
 * Abstract base for what GameLoop shows: setScene drives activate, deactivate and reset, each
 * frame calls update, paint calls render, and key and focus events reach onKey and onFocusChanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
    public boolean active;

    public Scene()
    {
        this.active = false;
    }

    public void activate()
    {
        active = true;
    }

    public void deactivate()
    {
        active = false;
    }

    public abstract void update();

    public abstract boolean reset();

    public abstract void render( Graphics graphics );

    public void onKey( int keyCode )
    {
    }

    public void onFocusChanged( boolean focused )
    {
    }
}
