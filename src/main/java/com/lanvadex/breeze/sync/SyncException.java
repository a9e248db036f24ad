package com.lanvadex.breeze.sync;

/**
 * Base of the errors raised while synchronizing principals; SyncSourceException and
 * SyncTargetException tell which side failed.
 */
public class SyncException extends Exception
{
    /**
     * A serialVersionUID is not inherited, so each serialized subclass needs its own.
     */
    static final long serialVersionUID = 1L;

    public SyncException()
    {
        super();
    }

    public SyncException(String message)
    {
        super(message);
    }

    public SyncException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SyncException(Throwable cause)
    {
        super(cause);
    }
}
