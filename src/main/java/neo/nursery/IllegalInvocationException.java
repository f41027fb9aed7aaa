package neo.nursery;

/**
 * Exception that signals an illegal invocation of a method.
 */
class IllegalInvocationException extends IllegalStateException {

	/**
	 * Constructs a IllegalInvocationException object with a detail message
	 * @param pMessage the detail message for this exception.
	 */
	public IllegalInvocationException(String pMessage) {
		super(pMessage);
	}
}
