// Stand-in for the system's screen-capture consent token: the IMediaProjection binder that the
// consent result carries as MediaProjectionManager.EXTRA_MEDIA_PROJECTION. It can project audio,
// and its stop calls the registered callbacks.
package com.quaveno.wwv.phone;

import android.app.ActivityOptions;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ConsentToken extends Binder implements IMediaProjection {
    private final List<IMediaProjectionCallback> _callbacks = new ArrayList<>();

    public ConsentToken() {
        attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
    }

    @Override public IBinder asBinder() { return this; }
    @Override public void start(IMediaProjectionCallback callback) { registerCallback(callback); }
    @Override public void registerCallback(IMediaProjectionCallback callback) { _callbacks.add(callback); }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { _callbacks.remove(callback); }

    @Override
    public void stop() throws RemoteException {
        for (IMediaProjectionCallback callback : new ArrayList<>(_callbacks)) {
            callback.onStop();
        }
    }

    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    /**
     * Both setters drop their argument, so the cookie stays null and the task id stays -1; the
     * system's projection keeps the values it is given.
     */
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public int getTaskId() { return -1; }
    @Override public void setTaskId(int taskId) {}
    @Override public boolean isValid() { return true; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
