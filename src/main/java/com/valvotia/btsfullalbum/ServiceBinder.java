/*
 * A Binder that holds nothing but a weak reference to its service.
 */
package com.valvotia.btsfullalbum;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients: a weak reference to
 * the service itself, so a bound screen never keeps a stopped service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
  /**
   * get() returns null once the service has been collected, so clients must check the result every
   * time they use it.
   */
  public final WeakReference<T> service;

  public ServiceBinder(final T theService) {
    service = new WeakReference<T>(theService);
  }
}
