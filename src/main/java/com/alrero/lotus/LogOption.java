package com.alrero.lotus;

/**
 * A log level or category and whether it is switched on.
 */
public class LogOption
{
    private String name;
    private boolean enabled;

    public LogOption(String name, boolean enabled)
    {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName()
    {
        return(name);
    }

    public boolean isEnabled()
    {
        return(enabled);
    }
}
