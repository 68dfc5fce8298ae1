package br.com.pelretra.videogate.controller;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.main.VideoGateActivity;

/**
 * Posts the main notification under one fixed id and remembers the last text per instance, so an
 * unchanged address is not posted again.
 */
public class NotificationController {

    //id de controle da notificação principal
    public static final int MAIN_NOTIF_ID = 1;

    //texto da notificação
    private String textNotification = "";

    public NotificationController() {
    }

    public NotificationController(Context context) {
    }

    /**
     * Exibe uma mensagem em toast
     * @param text sequencia de caracteres
     */
    public void showToastMessage(String text) {
        VideoGateActivity.instance().displayCustomToast(text, Toast.LENGTH_LONG);
    }

    /**
     * Mensagem de alerta
     * @param context contexto de execução
     * @param message mensagem a ser exibida
     */
    
    public void showAlertDialog(Context context, String message) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle(R.string.app_name);
        builderSingle.setMessage(message);

        // A null listener still lets the OK button close the dialog.
        builderSingle.setNeutralButton("OK", null);
        builderSingle.create();
        builderSingle.show();
    }

    /**
     * Se o texto for 0, mostra o endereço atual como texto da notificação.
     */
    public void setMainNotification(Context context, int text) {

        //nome do aplicativo
        String title = context.getString(R.string.app_name);

        String textApp;
        if (text == 0) {
            //obtem o endereço sem o sufixo da porta SIP
            textApp = VideoIPMobileController.getInstance().getCurrentAddressWithoutPort();
        } else {
            //se houver texto define o texto atual da notifica
            textApp = context.getString(text);
        }

        //nada a fazer se o endereço exibido não mudou
        if ((getMainNotificationText() != null) && (text == 0) && (getMainNotificationText().equals(textApp))) {
            // Only the address case is skipped; resource texts are posted again even when
            // unchanged.
            return;
        }

        // Skips one post after a connection change. Returning here leaves the stored text
        // unchanged, so the next call with the same address still posts.
        if (VideoIPMobileController.getInstance().isConnectionChanged()) {
            VideoIPMobileController.getInstance().setConnectionChanged(false);
            return;
        }
        // Stored before posting so a repeated address returns early next time.
        setMainNotificationText(textApp);

        // Request code and flags are 0, so every post reuses one PendingIntent that opens the main
        // activity.
        final Intent intent = new Intent(context, VideoGateActivity.class);

        //icone grande da notificação
        final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.video_launcher_icon);

        //abre o aplicativo ao tocar na notificação
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        //serviço de onotificado do android
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        NotificationCompat.Builder compatBuilder;
        //criação de canais de notificação para a versão API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Runs on every post; Android keeps one channel per id, so repeats only refresh its
            // name and description.
            NotificationChannel channel = new NotificationChannel(
                    //obtem o canal (id) do canal
                    VideoIPMobileController.getVideoIPMobileService().getChannelID(),
                    VideoIPMobileController.getVideoIPMobileService().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableLights(true);
            channel.setDescription(textApp);

            //cria o canal de notificação, responsavel por gerar as notificações
            nm.createNotificationChannel(channel);

            //gerador das notificações do canal para apis superiores a 26
            builder = new Notification.Builder(context, VideoIPMobileController.getVideoIPMobileService().getChannelID());
            builder.setSmallIcon(R.drawable.status_bar_icon)
                    .setContentTitle(title)
                    .setContentText(textApp)
                    .setContentIntent(contentIntent)
                    //setStyle é respnsavel por fazer a barra de noticicação expandir mostrando melhor a mesagem
                    .setStyle(new Notification.BigTextStyle().bigText(textApp))
                    .setLargeIcon(largeIcon);

            //atualiza total da notificação
            nm.notify(MAIN_NOTIF_ID, builder.build());
        } else {
            // Below API 26 there are no channels, so the compat builder is used without one.
            compatBuilder = new NotificationCompat.Builder(context);
            compatBuilder.setSmallIcon(R.drawable.status_bar_icon)
                    .setContentTitle(title)
                    .setContentText(textApp)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(textApp))
                    .setLargeIcon(largeIcon);

            // In both branches the fixed id replaces the earlier main notification instead of
            // adding another.
            nm.notify(MAIN_NOTIF_ID, compatBuilder.build());
        }
    }

    /**
     * Altera o texto atual da notificação
     * @param textNotification sequencia de caracteres
     */
    public void setMainNotificationText(final String textNotification) {
        this.textNotification = textNotification;
    }

    /**
     * Obtem o texto atual da notificação
     * @return sequencia de caracteres
     */
    public String getMainNotificationText() {
        return textNotification;
    }

    /**
     * Cancela a notificação
     * @param context contexto de execução atual
     * @param notifID id
     */
    
    public void cancelNotification(Context context, int notifID) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not shown does nothing.
        notificationManager.cancel(notifID);
    }
}
