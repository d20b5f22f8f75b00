package com.example.desarrollo.proyecto_visor.control;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.example.desarrollo.proyecto_visor.Utilities;

/**
 * Servicio que bloquea la barra de estado y la de navegación con las vistas superpuestas.
 */
public class LockService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utilities.disableBar(getApplicationContext(), "top");
        Utilities.disableBar(getApplicationContext(), "bottom");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
