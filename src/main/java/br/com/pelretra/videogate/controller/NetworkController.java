package br.com.pelretra.videogate.controller;

import android.content.Context;

import br.com.pelretra.videogate.integration.VideoIPMobileService;

/**
 * Keeps no state; every answer comes from the shared controller.
 */
public class NetworkController {

    /**
     * Verifica se a rede está ativa.
     */
    public boolean isNetworkReachable() {

        //obtem a instancia atual do video ip mobile
        VideoIPMobileService service = VideoIPMobileController.getVideoIPMobileServiceNotDestroyedOrNull();

        //verifica se existe a instancia
        return service != null && service.isNetworkReachable();
    }

    /**
     * Verifica se a conexão ativa é Wi-Fi e está disponível.
     */
    public boolean isWiFiConnectionAvailable(Context context) {
        // True only for an active Wi-Fi connection; an active mobile link gives false.
        return VideoIPMobileController.getInstance().isConnectionActive() && VideoIPMobileController.getInstance().getConnectionType() == VideoIPMobileController.ConnectionType.WIFI;
    }
}
