package neo.nursery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Wraps an {@link InvocationHandler} together with the component
 * it belongs to, delegating all invocations to the wrapped handler.
 */
public class NurseryInvocationHandler implements InvocationHandler {
  /**
   * Calls are forwarded unchanged; the component is only kept so it can be retrieved from a proxy.
   */
  private InvocationHandler mInvocationHandler;
  private Object mComponent;

  public NurseryInvocationHandler(InvocationHandler pInvocationHandler, Object pComponent) {
    mInvocationHandler = pInvocationHandler;
    mComponent = pComponent;
  }
  
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    return mInvocationHandler.invoke(proxy, method, args);
  }

  public Object getComponent() {
    return mComponent;
  }
  
  public InvocationHandler getInvocationHandler() {
    return mInvocationHandler;
  }
  
}
