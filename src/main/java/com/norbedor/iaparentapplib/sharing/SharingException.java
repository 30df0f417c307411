/*
 * Checked exception for sharing failures, with the four standard constructor forms that pass a
 * message and a cause to Exception.
 */
package com.norbedor.iaparentapplib.sharing;

public class SharingException extends Exception
{
    private static final long serialVersionUID = -9186832147332413765L;

    public SharingException()
    {
        super();
    }

    public SharingException(String message)
    {
        super(message);
    }

    public SharingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SharingException(Throwable cause)
    {
        super(cause);
    }
}
