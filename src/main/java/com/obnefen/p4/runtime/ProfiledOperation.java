/*
 * Adapts a ProfiledMethod to the Operation API. enter takes the method's own call state and wraps
 * it. The wrapper forwards enter and exit events to a CallHandler that is created from the method
 * on first use and then reused. Both exit paths close the wrapped state in a finally block, even
 * when the handler throws, so timing stays balanced.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.CallHandler;
import com.obnefen.p4.CallState;
import com.obnefen.p4.Operation;

public class ProfiledOperation extends Operation {
  ProfiledMethod wrapped;
  private CallHandler handler;

  public ProfiledOperation(ProfiledMethod method) {
    this.wrapped = method;
  }

  class ProfiledCallState extends CallState {
    final CallState wrappedState;

    ProfiledCallState(CallState wrappedState) {
      this.wrappedState = wrappedState;
    }

    public void exit() {
      wrappedState.exit();
    }

    public void handleExit(Object result) {
      try {
        getHandler().handleExit(result);
      } finally {
        exit();
      }
    }

    public void handleExceptionExit(Throwable t) {
      try {
        getHandler().handleExceptionExit(t);
      } finally {
        exit();
      }
    }
  }
  
  
  public CallState enter() {
    return new ProfiledCallState(wrapped.enter());
  }

  public CallState handleEnter(Object target, Object[] args) {
    CallState state = enter();
    getHandler().handleEnter(target, args);
    return state;
  }

  CallHandler getHandler() {
    if (handler == null) {
      handler = wrapped.createHandler();
    }

    return handler;
  }
}
