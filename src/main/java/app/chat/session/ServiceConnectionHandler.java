/*
 * Reacts to bind callbacks on behalf of an owning service chosen by serviceType: 0 means a
 * DaemonService, and any other value means a SparkService. On connect, only the daemon case sets
 * running. On disconnect, the daemon clears running, and both cases post a ServiceRestartTask to
 * the owner's handler one second later.
 */
package app.chat.session;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galderix.dyxhh.service.DaemonService;
import com.galderix.dyxhh.service.SparkService;

/**
 * 服务连接处理器
 */
public final class ServiceConnectionHandler implements ServiceConnection {
    public final int serviceType;
    public final Service service;

    /**
     * serviceType must match the runtime class of service, because both callbacks cast without
     * checking and a mismatch throws ClassCastException.
     */
    public ServiceConnectionHandler(Service service, int serviceType) {
        this.serviceType = serviceType;
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        switch (serviceType) {
            case 0:
                ((DaemonService) service).running = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // 连接断开后延迟 1 秒重新处理
        switch (serviceType) {
            case 0:
                DaemonService daemon = (DaemonService) service;
                daemon.running = false;
                daemon.handler.postDelayed(new ServiceRestartTask(13, this), 1000);
                break;
            default:
                SparkService sparkService = (SparkService) service;
                sparkService.mainHandler.postDelayed(new ServiceRestartTask(14, this), 1000);
                break;
        }
    }
}
