package neo.nursery;

class PublicConstructorStrategy implements NewInstanceStrategy 
{
	/**
	 * Returns instance of pClass.
	 * Calls bus event aggregator {@link BusEventAggregator#constructorCalled(String, String)}
	 * prior to construction.
	 * <p>Restriction: oinly works on classes with public access level 
	 * for default constructor.
	 */
	public Object newInstance(String pName, BusEventAggregator pBusEventAggregator,
			Class pClass) throws Exception
	{
        // The aggregator is notified before construction, so it is told even when construction
        // then fails.
        pBusEventAggregator.constructorCalled(pName, pClass.getName());
		// Needs an accessible no-argument constructor; any exception the constructor throws passes
		// straight to the caller.
		return pClass.newInstance();
	}
}
