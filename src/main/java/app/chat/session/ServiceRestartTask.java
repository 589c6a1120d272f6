/*
 * Delayed reconnect step shared by both sides of the DaemonService–SparkService pair.
 * connection.service is cast by kind to the service that owns the handler, so kind must match the
 * side that created it. Each case starts the other service, then binds the same connection object
 * again, so that connection receives the new callbacks.
 */
package app.chat.session;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galderix.dyxhh.service.DaemonService;
import com.galderix.dyxhh.service.SparkService;

/**
 * Posted one second after a ServiceConnectionHandler lost its service. kind 13: the daemon lost
 * SparkService, so it starts and binds it again unless it reconnected meanwhile. kind 14:
 * SparkService lost the daemon, so it starts and binds the daemon again.
 */
public final class ServiceRestartTask implements Runnable {
    public final int kind;
    public final ServiceConnectionHandler connection;

    public ServiceRestartTask(int kind, ServiceConnectionHandler connection) {
        this.kind = kind;
        this.connection = connection;
    }

    @Override
    public void run() {
        switch (kind) {
            case 13: {
                DaemonService daemon = (DaemonService) connection.service;
                // running true means the binding came back during the one-second wait, so nothing
                // is restarted.
                if (daemon.running) {
                    return;
                }
                Log.e("DaemonService", "SparkService 已断开，重新拉起并绑定");
                SparkService.startSparkService(daemon);
                try {
                    daemon.bindService(new Intent(daemon, SparkService.class), connection, Context.BIND_AUTO_CREATE);
                } catch (Exception ignore) {}
                return;
            }
            case 14: {
                SparkService sparkService = (SparkService) connection.service;
                Log.e("SparkService", "DaemonService 已断开，重新拉起并绑定");
                // DaemonService.start catches a refused start itself and schedules a one-shot job
                // instead, so only the bind needs a try here.
                DaemonService.start(sparkService);
                try {
                    sparkService.bindService(new Intent(sparkService, DaemonService.class), connection, Context.BIND_AUTO_CREATE);
                } catch (Exception ignore) {}
                return;
            }
        }
    }
}
