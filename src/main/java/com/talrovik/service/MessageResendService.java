/*
 * Resends chat messages that are still pending, one at a time, from a background service. A Timer
 * fires every 30 seconds, and a broadcast can also start a pass; both post resendSomeMessages to a
 * Handler made in onCreate. Each pass takes one pending message from PrivateChatDao and posts it.
 * The request callback then starts the next pass, so the chain runs until the DAO has nothing left
 * or an error ends it. The shared isBusy flag stops a second chain from starting while one is
 * running.
 */
package com.talrovik.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.PrivateChatDao;
import com.talrovik.dto.Message;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class MessageResendService extends Service {
    private static final String TAG = TalrovikApp.getAppName() + "/" + MessageResendService.class.toString();
    private Timer timer = new Timer();
    /**
     * True from the start of a pass until the DAO returns no message or a send fails with a code
     * other than 403/404; the timer and the receiver both skip their work while it is set.
     */
    private boolean isBusy;

    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler() binds to the looper of the thread running onCreate, so resends run there and
        // not on the Timer's own thread.
        handler = new Handler();
        // First tick at delay 0, then every 30000 ms; a tick that finds isBusy set posts nothing.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isBusy) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            resendSomeMessages();
                        }
                    });
                }
            }
        }, 0, 30000);
        initReceiver();
    }

    private void resendSomeMessages() {
        isBusy = true;
       // Fetches only one pending message per call; the request callbacks carry the loop forward.
       Message message = PrivateChatDao.getPendingMessageForResend();
        if (message != null) {
            sendMessage(message);
        } else {
            isBusy = false;
        }
    }

    private void sendMessage(final Message message) {
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // Status 0 and the server's message_id are stored on the local copy before
                    // saving it for the message's user.
                    long messageId = response.getJsonResult().getLong("message_id");
                    message.setStatus(0);
                    message.setMessage_id(messageId);
                    PrivateChatDao.updateMessage(message, message.getUser_id());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                // Recursion through the callback picks up the next pending message, and it also
                // runs after a JSONException.
                resendSomeMessages();
                Log.e(TAG, "successfully resend message with text " + message.getMessage());
            }

            @Override
            public void onError(MobbError error) {
                // 403 and 404 are handled as final: the message is deleted locally and the chat's
                // last-message entry is rebuilt before the chain moves on.
                if(error.getErrorCode()==403||error.getErrorCode()==404) {  //This user has blocked you
                    PrivateChatDao.deleteMessage(message.getLocalId());
                    PrivateChatDao.updateLastMessageDaoWithPrivateChat(message.getUser_id());
                    // The toast and the ON_ERROR_MESSAGES_ACTION broadcast carrying the local id
                    // are sent only while the app is open.
                    if (TalrovikApp.isAppOpened()) {
                        Toast.makeText(TalrovikApp.getContext(), R.string.user_blocked_you, 2000).show();
                        Intent intent = new Intent("com.talrovik.ON_ERROR_MESSAGES_ACTION");
                        intent.putExtra("localMessageId", message.getLocalId());
                        sendBroadcast(intent);
                    }
                    resendSomeMessages();

                } else {
                    // Any other error ends the chain, and the message waits for the next tick or
                    // broadcast.
                    isBusy = false;
                }
                Log.e(TAG, "problems with sending message with text " + message.getMessage());
            }
        };

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message.getMessage());
        Request.postResource("v3/pm/" + message.getUser_id() + "/", params, callback);
    }

    private BroadcastReceiver commandReceiver;

    private void initReceiver() {
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A send request that arrives while a chain is running is dropped, because that
                // chain will reach the new message anyway.
                if (intent.getAction().equals("com.talrovik.ON_SEND_MESSAGE_ACTION") && !isBusy) {
                    resendSomeMessages();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talrovik.ON_SEND_MESSAGE_ACTION");
        registerReceiver(commandReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer and unregistering the receiver stop ticks and broadcasts from
        // reaching a destroyed service.
        timer.cancel();
        unregisterReceiver(commandReceiver);
    }

}
