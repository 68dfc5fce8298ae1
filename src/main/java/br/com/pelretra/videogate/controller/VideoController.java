package br.com.pelretra.videogate.controller;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.view.call.InCallActivity;

/**
 * Switches an ongoing call between audio and video views, doing the UI work through a posted
 * runnable.
 */
public class VideoController {

    /**
     * Bound to the looper of the thread that creates this controller; posted runnables run there.
     */
    private Handler mHandler = new Handler();
    private SwitchVideoRunnable runnable = null;

    /**
     * Chamada de troca de controle em Audio/video
     *
     * @param displayVideo exibição de video
     * @param initiator    indicando se é um iniciador da chamada
     * @param context      contexto atual
     */
    public void switchVideoControl(boolean displayVideo, boolean initiator, Context context) {
        Call call = VideoIPMobileController.getVideoIPMobileService().getCall();

        //se nao há chamada
        if (call == null) {
            // Without a call the video flag is untouched and nothing is posted.
            return;
        }

        //ativa ou desativa o video da chamada
        VideoIPMobileController.getVideoIPMobileService().getCall().setVideoEnabled(displayVideo);

        //chama o execultar (comportamento multi-tarefa)
        runnable = new SwitchVideoRunnable();

        //armazena os parametros executado pelo runnable
        runnable.setCall(call);
        // Each switch fills a fresh runnable, so one already posted keeps its own parameters.
        runnable.setContext(context);
        runnable.setDisplayVideo(displayVideo);
        runnable.setInitiator(initiator);

        //executa as funções determinadas pelo runnable
        mHandler.post(runnable);
    }

    /**
     * Realiza o run() com a função de seu comportamento definido
     */
    private class SwitchVideoRunnable implements Runnable {
        private Call call;
        private boolean displayVideo, isInitiator;
        private Context context;

        /**
         * Audio: only the initiating side updates the call before the audio view shows. Video: on
         * low bandwidth the call stays flagged video-enabled but no video is added; only a toast
         * shows.
         */
        @Override
        public void run() {
            /**
             * se o video estiver desativado
             * exibe o componente de audio da chamada (tela)
             */
            if (!displayVideo) {

                //se está ligando (enviando uma chamada)
                if (isInitiator) {
                    //atualiza a chamada
                    VideoIPMobileController.getInstance().updateCall(call);
                }

                InCallActivity.instance().showAudioView();
            }
            //se o video foi ativado
            else {
                if (!call.isLowBand()) {
                    VideoIPMobileController.getInstance().addVideo();
                    InCallActivity.instance().showVideoView();
                } else {
                    InCallActivity.instance().displayCustomToast(context.getString(R.string.error_low_bandwidth), Toast.LENGTH_LONG);
                }
            }
        }

        public void setDisplayVideo(boolean value) {
            displayVideo = value;
        }

        public void setInitiator(boolean value) {
            isInitiator = value;
        }

        public void setContext(Context value) {
            context = value;
        }

        public void setCall(Call value) {
            call = value;
        }
    }

}
