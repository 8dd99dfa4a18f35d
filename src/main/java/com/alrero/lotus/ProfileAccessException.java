package com.alrero.lotus;

/**
 * The profile could not be read; it carries the options last read.
 */
public class ProfileAccessException extends Exception
{
    private ProfileOptions options;

    public ProfileAccessException(String msg, ProfileOptions options, Throwable cause)
    {
        super(msg, cause);
        this.options = options;
    }

    public ProfileOptions getOptions()
    {
        return(options);
    }
}
