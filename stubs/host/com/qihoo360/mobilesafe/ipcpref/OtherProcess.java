// Host part (Robolectric runs the whole app in one process): stands for the app's processes other
// than SpreferenceProvider's. After enter(), the calling code runs as such a process: prefs go
// through the provider, and a binder it gets from the provider is reached the way the binder
// driver reaches it, parcelled, running on the provider's side (where isProviderProcess is true).
package com.qihoo360.mobilesafe.ipcpref;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;

public final class OtherProcess {

    /** The device creates the app's providers as its main process starts; Robolectric on first use. */
    public static void startProvider() {
        Robolectric.setupContentProvider(Provider.class, SpreferenceProvider.AUTHORITY);
    }

    public static void enter() {
        startProvider();
        SpreferenceProvider.isProviderProcess = false;
    }

    public static void leave() {
        SpreferenceProvider.isProviderProcess = true;
    }

    /** The provider as the other processes reach it. */
    public static class Provider extends SpreferenceProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = super.call(method, arg, extras);
            if (METHOD_GET_BINDER.equals(method)) {
                result.putBinder(KEY_BINDER, new Driver(result.getBinder(KEY_BINDER)));
            }
            return result;
        }
    }

    private static class Driver extends Binder {
        private final IBinder target;

        Driver(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean caller = SpreferenceProvider.isProviderProcess;
            SpreferenceProvider.isProviderProcess = true;
            try {
                // The call runs on the caller's thread, even with FLAG_ONEWAY, and
                // Binder.getCallingUid still gives this process; a device's driver runs it on a
                // provider binder thread with the caller's identity.
                return target.transact(code, data, reply, flags);
            } finally {
                SpreferenceProvider.isProviderProcess = caller;
            }
        }
    }
}
