package com.telsaria.dovadobvsvdsdvhsd;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns from onBind; it hands the service itself to the bound client.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
