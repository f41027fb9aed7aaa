package neo.nursery;

/**
 * A Bus may be told to use a certain {@link BusEventAggregator}.
 *
 */
public interface AcceptsBusEventAggregator {
    /**
     * Replaces the aggregator the bus records its events into.
     */
    void setBusEventAggregator(BusEventAggregator pAggregator);
}
