/*
 * Signals that expansion gave up after using up its nesting depth; the parser throws it, and every
 * constructor just forwards to BusException.
 */
package neo.nursery;

/**
 * A recursive {@link BusException}
 */
public class RecursiveBusException extends BusException
{

    public RecursiveBusException()
    {
        super();
    }


    public RecursiveBusException(String pMessage)
    {
        super(pMessage);
    }

    public RecursiveBusException(Throwable pCause)
    {
        super(pCause);
    }

    public RecursiveBusException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }

}
