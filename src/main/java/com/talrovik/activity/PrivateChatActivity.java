/*
 * Shows a one-to-one chat with the companion named by the "companionId" extra, reading messages
 * from the local database through PrivateChatDao. A sync to the server runs when the screen is
 * created, every three seconds while it is resumed, and on each new-message broadcast. After each
 * successful sync the list reloads from the database. The shared messages list is rebuilt on each
 * reload: merged, sorted, deduplicated, and extended with one synthetic greeting once the oldest
 * message is loaded. Sent messages are written to the database first with a temporary status and
 * removed again when an error broadcast names their local id. The isMessageLoading flag keeps the
 * timer, the receiver and onCreate from starting overlapping syncs.
 */
package com.talrovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.adapter.PrivateChatAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.LastMessageDao;
import com.talrovik.dao.PrivateChatDao;
import com.talrovik.dto.Message;
import com.talrovik.dto.User;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.MyFlurryAgent;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PrivateChatActivity extends DateInstActivity {
    private static final String TAG = TalrovikApp.getAppName() + "/" + PrivateChatActivity.class.toString();
    /**
     * Period of the sync timer started in onResume.
     */
    private static final int CHAT_SYNC_DELAY = 3000; //ms

    /**
     * Number of messages fetched per database page, both for the initial load and for each "show
     * more" tap.
     */
    private static final int LAZY_PORTION = 10; //msgs
    private long companionId;
    private ListView listView;
    private Button sendButton;
    private PrivateChatAdapter adapter;
    /**
     * Backs the adapter directly. Every change to it is followed by notifyDataSetChanged.
     */
    private List<Message> messages;
    private EditText editMessage;
    private BroadcastReceiver messageReceiver;
    private Timer syncTimer;
    /**
     * Volatile because it is read and written from the Timer thread as well as from callbacks and
     * the receiver.
     */
    private volatile boolean isMessageLoading = false;
    private Button showMore;
    /**
     * True for the support chat. It chooses which synthetic greeting is added and is passed to the
     * adapter.
     */
    private boolean isSupport;

    @Override
    protected void initNavBar() {
        // A support chat gets a down button, and any other chat gets a back button.
        if (!getIntent().getBooleanExtra("support", false)) {
            setUpBackButton();
        } else {
            setUpDownButton();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so it is already set for anything the superclass does during
        // creation.
        companionId = getIntent().getExtras().getLong("companionId");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_chat_activity);
        messages = new LinkedList<Message>();

        // Order matters here. initControls sets listView and isSupport, which setListHeader needs
        // to build the adapter. The adapter must exist before messages are loaded and the
        // synthetic greeting is decided.
        initControls();
        setListHeader();
        showOnlineStatus();
        registerMessageReceiver();
        showDBMessages();
        syncDBMessages();
        handleShowMoreButtonVisibility();
    }

    private void showOnlineStatus() {
        // Only the value 1 shows the online indicator; a missing extra counts as 0.
        int online = getIntent().getIntExtra("online", 0);
        findViewById(R.id.online_image).setVisibility(online == 1 ? View.VISIBLE : View.GONE);
    }

    private void handleShowMoreButtonVisibility() {
        // Compares the number of stored messages with the number of entries in the list. For
        // example, 25 stored with 10 loaded leaves the button visible. Once the list holds 25 or
        // more, the button is hidden and the oldest point has been reached.
        int messageLeftCount = PrivateChatDao.countMessages(companionId);
        if (messageLeftCount - messages.size() <= 0) {
            showMore.setVisibility(View.GONE);
            Message firstSupportMessage = createTemporaryMessage(getString(R.string.first_support_message), true);
            // The contains checks rely on Message equality, so repeated calls add each greeting at
            // most once. Support chats get the support greeting, and other chats get the
            // mutual-like message.
            if (!messages.contains(firstSupportMessage) && isSupport)
                messages.add(firstSupportMessage);

            Message mutualMessage = createMutualMessage();
            if (!messages.contains(mutualMessage) && !isSupport)
                messages.add(mutualMessage);
        }
    }

    private void setListHeader() {
        View header = getLayoutInflater().inflate(R.layout.show_more_messages_button, null, false);
        showMore = (Button) header.findViewById(R.id.showMore);
        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local id of the current last list entry is passed as the second argument,
                // while showDBMessages passes Integer.MAX_VALUE there and the id as the third.
                long fromID = getLastId();
                PrivateChatDao.getMessages(companionId, fromID, 0, LAZY_PORTION, new SimpleListener() {
                    @Override
                    public void perform(Object... params) {
                        List<Message> moreMessages = (List<Message>) params[0];
                        messages.addAll(moreMessages);
                        // Selects the row whose index equals the number of messages just loaded.
                        scrollListViewToPosition(moreMessages.size());
                        handleShowMoreButtonVisibility();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        adapter = new PrivateChatAdapter(this, companionId, R.layout.private_chat_list_item, messages, isSupport);
        adapter.setIsCompanionDeleted(getIntent().getBooleanExtra("isDeleted", false));
        adapter.setCompanionAvatar(getIntent().getExtras().getString("avatar"), getIntent().getExtras().getBoolean("isCompanionFemale"));
        adapter.setMyAvatar(TalrovikApp.getAccount().getAvatar(), TalrovikApp.getAccount().getSex() == User.FEMALE);

        // The header is added before setAdapter; older Android versions reject addHeaderView after
        // an adapter is set. It is selectable so its button can receive taps.
        listView.addHeaderView(header, null, true);
        View view = new View(this);
        // A blank, non-selectable footer adds 60dp of empty space below the last message.
        view.setLayoutParams(new AbsListView.LayoutParams(TalrovikApp.getDisplayWidth(), dp2px(60)));
        listView.addFooterView(view, null, false);

        listView.setAdapter(adapter);
    }

    private void initControls() {
        setNavBarTitle(getIntent().getExtras().getString("userName").toUpperCase());

        // Company id 1 is treated as support even without the "support" extra.
        isSupport = getIntent().getBooleanExtra("support", false) || companionId == 1L;

        listView = (ListView) findViewById(R.id.messages_chat_list);
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            listView.setBackground(getListViewBackground());
        } else {
            listView.setBackgroundDrawable(getListViewBackground());
        }

        editMessage = (EditText) findViewById(R.id.editChatMessage);
        // Keeps the keyboard from opening the full-screen extract editor, for example in
        // landscape.
        editMessage.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                checkSendButtonEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A message made only of whitespace is refused with a toast instead of being sent.
                if (editMessage.getText() != null && !editMessage.getText().toString().trim().equals("")) {
                    sendMessage(editMessage.getText().toString());
                } else {
                    Toast.makeText(PrivateChatActivity.this, R.string.empty_message_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Sets the button's starting state, because the watcher fires only on later edits.
        checkSendButtonEnabled();
    }

    private Drawable getListViewBackground() {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The gradient height comes from the list's current height rather than the height
                // argument, and REPEAT tiles it past that. The stops sit at 0, 40%, 80% and 100%.
                LinearGradient lg = new LinearGradient(0, 0, 0, listView.getHeight(),
                        new int[]{
                                Color.parseColor("#f1e0ea"),
                                Color.parseColor("#fff3e1"),
                                Color.parseColor("#f7e0e0"),
                                Color.parseColor("#f9e0d7")
                        },
                        new float[]{0, 0.4f, 0.8f, 1}, Shader.TileMode.REPEAT);
                return lg;
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        return p;
    }

    private void checkSendButtonEnabled() {
        // Only plain spaces are stripped before the length test, so "   " disables the button
        // while any other character enables it.
        if (editMessage.getText().length() > 0 && editMessage.getText().toString().replace(" ", "").length() > 0) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    private void showDBMessages() {
        PrivateChatDao.getMessages(companionId, Integer.MAX_VALUE, getFromId(), LAZY_PORTION, new SimpleListener() {
            @Override
            public void perform(Object... params) {
                // Must be computed before the list changes. Position 0 is the header and
                // messages.size()+1 is the footer, so this is true only when the footer is the
                // last visible row and the bottom child fits inside the list.
                final boolean scrollDown = listView.getLastVisiblePosition() == messages.size() + 1
                        && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight();

                List<Message> updated = (List<Message>) params[0];
                // Fetched messages replace equal entries already held, and the rest of the old
                // list is appended after them.
                messages.removeAll(updated);
                updated.addAll(messages);
                messages.clear();
                messages.addAll(updated);

                if (scrollDown)
                    scrollListViewToPosition(adapter.getCount() - 1);

                // Runs before sorting, so any greeting it appends is also placed by Message
                // ordering.
                handleShowMoreButtonVisibility();
                Collections.sort(messages);

                // A LinkedHashSet drops duplicates by Message equality while keeping the sorted
                // order.
                HashSet<Message> hs = new LinkedHashSet<Message>();
                hs.addAll(messages);
                messages.clear();
                messages.addAll(hs);

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Synchronized so the check and the set of the flag cannot interleave between the Timer thread
     * and the UI thread. A call made while a sync is in flight is dropped rather than queued.
     */
    public synchronized void syncDBMessages() {
        if (!isMessageLoading) {
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    // The flag is cleared only after the reload is started, so a new sync cannot
                    // start before it.
                    showDBMessages();
                    isMessageLoading = false;
                }

                @Override
                public void onError(MobbError error) {
                    isMessageLoading = false;
                    Log.e("Message Chat fragement loading messages", error.getMessage());
                }
            };
            // Set before the request starts, so calls arriving meanwhile skip their own request.
            isMessageLoading = true;
            PrivateChatDao.syncMessages(callback, companionId);
        }
    }

    private void sendMessage(String messageText) {
        checkConnection();
        editMessage.setText("");
        Message tmpMessage = createTemporaryMessage(messageText);
        // The message is stored locally first, and the returned local id is what an error
        // broadcast later uses to remove it.
        long messageLocalId = PrivateChatDao.createMessage(tmpMessage, companionId);
        tmpMessage.setLocalId(messageLocalId);
        LastMessageDao.updateMessage(tmpMessage);
        showDBMessages();
        // Tells other components that a message was queued.
        sendBroadcast(new Intent("com.talrovik.ON_SEND_MESSAGE_ACTION"));
        if (isSupport) {
            AnalyticsUtils.sendMessageToSupport();
        }
    }

    private void removeMessageFromUI(long messageId) {
        // Removes every entry with the given local id. A broadcast with no id passes -1.
        Iterator<Message> i = messages.iterator();
        while (i.hasNext()) {
            Message m = i.next();
            if (m.getLocalId() == messageId) {
                i.remove();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private Message createMutualMessage() {
        Message tmp = new Message();
        tmp.setMessage(getString(R.string.you_liked_each_other));
        tmp.setIncoming(true);
        // Fixed creation time and message id 0, so repeated instances compare equal in the
        // contains check.
        tmp.setCreated(-10000);
        tmp.setMessage_id(0L);
        return tmp;
    }

    /**
     * Only the first vararg is read. Calling with no flag, or with false, builds an outgoing
     * message stamped with the current time in seconds and status -1. With true it builds an
     * incoming message with id 0, stamped with a fixed calendar day.
     */
    private Message createTemporaryMessage(String messageText, final boolean... support) {
        boolean isMessageFromSupport = false;
        if (support.length > 0 && support[0]) {
            isMessageFromSupport = true;
        }
        Message tmp = new Message();
        tmp.setMessage(messageText);
        tmp.setIncoming(isMessageFromSupport);
        Calendar calendar = Calendar.getInstance();
        // Calendar.set(year, month, day) leaves the current time of day in place, and the result
        // is divided by 1000 to give seconds like other messages.
        calendar.set(2013, Calendar.APRIL, 29);
        tmp.setCreated(isMessageFromSupport ? calendar.getTimeInMillis() / 1000 : System.currentTimeMillis() / 1000);
        if (isMessageFromSupport) tmp.setMessage_id(0L);
        else tmp.setStatus(-1);
        tmp.setUser_id(companionId);
        return tmp;
    }

    private void scrollListViewToPosition(final int rowNumber) {
        // Posting defers the selection until the list has handled pending changes.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(rowNumber);
            }
        });
    }

    /**
     * The local id of the list's last entry, or 0 when the list is empty.
     */
    private long getLastId() {
        long lastID = 0;
        if (messages.size() > 0) {
            lastID = messages.get(messages.size() - 1).getLocalId();
        }
        return lastID;
    }

    /**
     * Same result as getLastId: the last entry's local id, or 0 for an empty list.
     */
    private long getFromId() {
        long fromID = 0;
        if (messages.size() > 0) {
            fromID = messages.get(messages.size() - 1).getLocalId();
        }
        return fromID;
    }

    private void registerMessageReceiver() {
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new-message broadcast starts a sync unless one is already loading.
                if (intent.getAction().equals("com.talrovik.ON_NEW_MESSAGE_ACTION") && !isMessageLoading) {
                    syncDBMessages();
                }
                if (intent.getAction().equals("com.talrovik.ON_ERROR_MESSAGES_ACTION")) {
                    removeMessageFromUI(intent.getLongExtra("localMessageId", -1));
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talrovik.ON_NEW_MESSAGE_ACTION");
        intentFilter.addAction("com.talrovik.ON_ERROR_MESSAGES_ACTION");
        // Registered once in onCreate and unregistered in onDestroy, so broadcasts are handled
        // even while the screen is paused.
        registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        createTimer();
    }

    private void createTimer() {
        // A new Timer is made on every resume and cancelled in onPause. The first run is
        // immediate, then one runs every CHAT_SYNC_DELAY ms on the Timer's own thread.
        syncTimer = new Timer();
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                syncDBMessages();
            }
        }, 0, CHAT_SYNC_DELAY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // companionId takes the new intent's value before the comparison, which is made against
        // getIntent().
        companionId = intent.getExtras().getLong("companionId");
        super.onNewIntent(intent);
        if (companionId != getIntent().getExtras().getLong("companionId")) {
            // the screen is built for one companion: another one's chat opens anew
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        syncTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
    }

    @Override
    public String getAnalyticsName() {
        return "Private Chat Screen";
    }

    @Override
    public void trackOnStart() {
        Map<String, String> params = new HashMap<String, String>();
        if (!isSupport) {
            params.put("Section", AnalyticsUtils.getInfoByParam(AnalyticsUtils.Param.SCREEN));

            final SharedPreferences sharedPreferences = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
            if (!sharedPreferences.getBoolean("DID_USER_EVER_TALKED_TO_SOMEBODY", false)) {
                // Written once, on the first non-support chat opening, so "Time in app" is
                // reported only for that first chat.
                sharedPreferences.edit().putBoolean("DID_USER_EVER_TALKED_TO_SOMEBODY", true).commit();
                params.put("Time in app", AnalyticsUtils.getInfoByParam(AnalyticsUtils.Param.TIME_IN_APP));
            }

            // Logged as a timed event and closed in trackOnStop. Support chats log nothing here.
            MyFlurryAgent.logEvent("Matching - Chat", params, true);
        }
    }

    @Override
    public void trackOnStop() {
        MyFlurryAgent.endTimedEvent("Matching - Chat");
    }

}
