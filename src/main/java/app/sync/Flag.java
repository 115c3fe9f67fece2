/*
 * Holds one boolean, false when constructed, readable through getEnabled.
 */
package app.sync;

public class Flag
{
    private boolean enabled = false;

    public boolean getEnabled()
    {
        return enabled;
    }
}
