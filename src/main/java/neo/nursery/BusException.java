package neo.nursery;

/**
 * Thrown when the Bus fails to perform an operation.
 */
public class BusException extends Exception {
    /**
     * Constructors mirror those of Exception.
     */
    public BusException() {
        super();
    }
    
    public BusException(String pMessage) {
        super(pMessage);
    }
    
    public BusException(Throwable pCause) {
        super(pCause);
    }
    
    public BusException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
