package neo.nursery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Enables you to configure the Bus using multiple
 * configurators.
 * 
 * The final result of the configuration for a component will
 * support full override, so if a property is in multiple
 * configurators, the one from the most dominant configurator
 * will override the previous ones.
 */
public class MultipleConfigurator implements Configurator, AcceptsBusEventAggregator {
  /**
   * Ordered from inferior (index 0) to dominant (last); getPropertiesFor depends on this order.
   */
  private List<Configurator> configs = new ArrayList<>();
  private BusEventAggregator mBusEventAggregator;

  /**
   * Creates a {@linkplain MultipleConfigurator} with no properties.
   * You need to add {@link Configurator}s
   */
  public MultipleConfigurator() {
    super();
  }

  /**
   * Creates a {@linkplain MultipleConfigurator} with an 
   * initial {@linkplain Configurator}.
   * 
   * @param configurator the initial dominant configurator.
   */
  public MultipleConfigurator(Configurator configurator) {
    addDominantConfigurator(configurator);
  }
  
  /**
   * Adds another {@linkplain Configurator}, which is now
   * the dominant one.
   */
  public void addDominantConfigurator(Configurator config) {
    configs.add(config);
    propagateBusEventAggregator();
  }

  /**
   * Adds another {@linkplain Configurator}, which is now
   * the inferior configurator in the chain.
   */
  public void addInferiorConfigurator(Configurator config) {
    configs.add(0, config);
    propagateBusEventAggregator();
  }

  /**
   * Each call pushes the aggregator to every configurator, including ones that already had it.
   */
  private void propagateBusEventAggregator() {
    if (mBusEventAggregator == null) {
      return;
    }
    for (Object config : configs) {
      if (config instanceof AcceptsBusEventAggregator) {
        AcceptsBusEventAggregator aggregator = (AcceptsBusEventAggregator) config;
        aggregator.setBusEventAggregator(mBusEventAggregator);
      }
    }
  }
  
  @Override
  public Properties getPropertiesFor(String name) throws BusException {
    Properties result = new Properties();
    // Later configurators overwrite earlier ones, so the last added dominant one wins. Example:
    // inferior a=1, dominant a=2 gives a=2.
    for (Configurator config : configs) {
      Properties p = config.getPropertiesFor(name);
      result.putAll(p);
    }
    return result;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (isEmpty()) {
      sb.append("MultipleConfigurator: no configurations configured (empty)");
    } else {
      sb.append("MultipleConfigurator (first one is dominant):\n");
      // Walks backwards so the dominant configurator is printed first.
      for (int i = configs.size() - 1; i >= 0; i--) {
        Configurator configurator = configs.get(i);
        sb.append(configurator.toString());
        if (i != 0) {
          sb.append("\n"); // don't add trailing newline
        }
      }
    }
    return sb.toString();
  }

  public boolean isEmpty() {
    return configs.size() == 0;
  }

  @Override
  public void setBusEventAggregator(BusEventAggregator pBusEventAggregator) {
    mBusEventAggregator = pBusEventAggregator;
    propagateBusEventAggregator();
  }
  
  protected List<Configurator> getConfigs() {
    return Collections.unmodifiableList(configs);
  }

}
