/*
 * Static helpers for the spark service: createChannel builds a low-importance channel with a fixed
 * id, which a caller must still register with NotificationManager.
 */
package app.chat.session;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.galderix.dyxhh.service.SparkService;

/**
 * 通知帮助类
 */
public abstract class NotificationHelper {

    public static NotificationChannel createChannel() {
        return new NotificationChannel(
                "spark_service_channel",
                "续火花服务",
                NotificationManager.IMPORTANCE_LOW
        );
    }

    public static void startForegroundService(SparkService service, Intent intent) {
        service.startForegroundService(intent);
    }

}
