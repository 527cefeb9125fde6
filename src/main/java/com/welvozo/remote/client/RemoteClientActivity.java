/*
 * Android remote-control client screen that finds an agent on the local network, connects to it
 * over TCP and hosts five tab fragments that use that link. Connectivity broadcasts and new
 * intents both lead into restartAll, which clears dialogs and threads and then starts either a UDP
 * search or, for an NFC tag, a search filtered to the tag's box ID. A UDP search pairs broadcast
 * CLIENT_INFO requests with a listener for AGENT_INFO answers. Once an agent is chosen, a TCP
 * connection thread hands its socket to a send thread, whose receive listener turns '|'-separated
 * agent commands into broadcasts, a video launch or a notification. Network callbacks run on
 * background threads, so their dialog changes are posted through mHandler, and sendMsgThread is
 * guarded by the activity's lock.
 */
package com.welvozo.remote.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InterfaceAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements RecvActionListener so ConnActionReceiver can call onRecvAction on connectivity
 * changes, and OnClickListener for the tab images.
 */
public class RemoteClientActivity extends Activity
    implements ConnActionReceiver.RecvActionListener, View.OnClickListener {
    
    /**
     * Screen-off timeout in milliseconds (600*1000 = 10 minutes), written to system settings while
     * this screen is in the foreground.
     */
    protected static final int SCREEN_OFF_TIMEOUT_DEFAULT = 600*1000;
    /**
     * Holds the user's system screen-off timeout, read in onResume and written back in onPause;
     * starts at 2*60*1000 = 2 minutes, the same fallback used when the setting is missing.
     */
    protected int screenOffTimeout = 2*60*1000;
    
    protected static final int MENU_SETTINGS = Menu.FIRST;
    protected static final int MENU_ABOUT = Menu.FIRST+1;
    
    /**
     * Pause in milliseconds between broadcast rounds in sendConnReqStart; with three rounds the
     * requests span about 9 seconds.
     */
    protected static final int SEND_CONN_REQ_SLEEP = 3000;
    /** The discovery answers that are read: AGENT_INFO!protVer*devID*ip, all three fields given. */
    protected static final String AGENT_INFO_FORM = "AGENT_INFO[^!]*![^!*]*[*][^!*]*[*][^!*].*";
    
    /**
     * Index i in tabBtn, tabUL, fragmentClassName and fragment all refers to the same tab, so
     * these arrays must keep the same length and order.
     */
    protected int[] tabBtn = new int[]{ R.id.tabGyroMouse, R.id.tabTouchPad,
            R.id.tabKeyboard, R.id.tabVoiceControl, R.id.tabChannelList };
    /**
     * Underline images under the tabs; the switching code leaves only the selected tab's underline
     * VISIBLE.
     */
    protected int[] tabUL = new int[]{ R.id.tabULGyroMouse, R.id.tabULTouchPad,
            R.id.tabULKeyboard, R.id.tabULVoiceControl, R.id.tabULChannelList };
    
    protected FragmentManager ftm = null;
    /**
     * One fragment instance per tab, created once in onCreate and reused on every tab switch, so a
     * fragment is not rebuilt when its tab is shown again.
     */
    protected Fragment[] fragment = null;
    protected String[] fragmentClassName = new String[]{
            GyroMouseFragment.class.getName(), TouchPadFragment.class.getName(),
            KeyboardFragment.class.getName(), VoiceControlFragment.class.getName(),
            ChannelListFragment.class.getName() };
    
    /**
     * Created with the activity on the UI thread, so Runnables posted here from network threads
     * run on the UI thread, where the dialogs and the agent list are changed.
     */
    protected Handler mHandler = new Handler();
    
    protected ConnectivityManager cm = null;
    protected NotificationManager barManager = null;
    protected ConnActionReceiver receiver = null;
    
    /**
     * Connectivity seen at the last restartAll; null until the first check, so the first call
     * always runs a full restart.
     */
    protected Boolean isConnectedPrev = null;

    /**
     * UDP listener for agent answers; getServerConnRespStart stops the old one before storing a
     * new one, so at most one is kept.
     */
    protected RecvUDPThread getServerConnRespThread = null;
    /**
     * Thread that broadcasts connection requests; stopped before it is replaced or cleared.
     */
    protected LoopThread sendConnReqThread = null;
    
    /**
     * IPs of agents found in the current search; recreated by each searchAgents and read by the
     * item-click and timeout listeners.
     */
    ArrayAdapter<String> agentListAdapter = null;
    
    /**
     * The last dialogs shown are kept in fields so restartAll can dismiss any that are still on
     * screen.
     */
    AlertDialog errorDialog = null;
    AlertDialog agentListDialog = null;
    ProgressDialog waitingDialog = null;
    AlertDialog aboutDialog = null;
    
    /**
     * Agent chosen from the list or matched from an NFC tag; the TCP connection goes to this
     * address on COMMAND_PORT.
     */
    protected String agentIp = null;
    /**
     * Connection thread to the agent; read and replaced only inside synchronized(this) blocks.
     */
    protected SendTCPPacketThread sendMsgThread = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        ftm = getFragmentManager();
        // Sized from tabBtn, so adding a tab means adding an entry to tabBtn, tabUL and
        // fragmentClassName together.
        fragment = new Fragment[tabBtn.length];
        for(int i = 0; i < tabBtn.length; i++) {
            ImageView iv = (ImageView)this.findViewById(tabBtn[i]);
            iv.setOnClickListener(this);
            fragment[i] = Fragment.instantiate(this, fragmentClassName[i]);
        }
        ftm.beginTransaction().replace(R.id.MainFrame, fragment[0]).commit();
        ImageView iv = (ImageView)this.findViewById(tabUL[0]);
        iv.setVisibility(View.VISIBLE);
        
        cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        barManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        receiver = new ConnActionReceiver(this);
        // The receiver calls back onRecvAction, which drives restartAll; it is unregistered in
        // onDestroy.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
    }
    
    @Override
    public void onResume() {
        // Saves the user's screen-off timeout, then raises it to SCREEN_OFF_TIMEOUT_DEFAULT while
        // the remote is visible.
        super.onResume();
        Log.d("TTTTT", "TTTTT: onResume()");
        
        // If the setting is absent the saved value falls back to 2 minutes, and onPause later
        // writes that value back.
        screenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 2*60*1000);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                SCREEN_OFF_TIMEOUT_DEFAULT);
        
        Log.d("TTTTT", "TTTTT: screenOffTimeout: " + screenOffTimeout);
        
    }
    
    @Override
    public void onPause() {
        // Restores the timeout saved in onResume; without this pairing the 10-minute value would
        // stay in system settings after the screen is left.
        super.onPause();
        Log.d("TTTTT", "TTTTT: onPause()");   
        
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                screenOffTimeout);
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TTTTT", "TTTTT: onDestroy()");

        // Unregisters the receiver and stops the broadcast, listener and connection threads so
        // none of them keeps running after the activity is gone.
        unregisterReceiver(receiver);
        sendConnReqStop();
        getServerConnRespStop();
        destroySendMsgThread();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("TTTTT", "TTTTT: onNewIntent()");
        
        // setIntent must come before restartAll, because restartAll reads getIntent() to see
        // whether an NDEF_DISCOVERED tag caused this restart.
        setIntent(intent);
        restartAll();
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.action_settings)
            .setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.action_about)
            .setIcon(android.R.drawable.ic_menu_help);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SETTINGS:
            Intent i = new Intent(RemoteClientActivity.this, PreferenceActivity.class);
            startActivity(i);
            break;
        case MENU_ABOUT:
            // Stored so that restartAll can dismiss the about dialog if connectivity changes while
            // it is open.
            aboutDialog = showAboutDialog(RemoteClientActivity.this);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onRecvAction() {
        // Called by ConnActionReceiver on each connectivity broadcast; restartAll decides whether
        // anything has actually changed.
        Log.d("TTTTT", "TTTTT: RemoteClientActivity: onRecvAction()");
        
        restartAll();
    }
    
    @Override
    public void onClick(View v) {
        // Replaces the main frame with the tapped tab's fragment and leaves only that tab's
        // underline visible.
        for(int index = 0; index < tabBtn.length; index++) {
            if(v.getId() == tabBtn[index]) {
                ftm.beginTransaction().replace(R.id.MainFrame, fragment[index]).commit();
                ((ImageView)this.findViewById(tabUL[index])).setVisibility(View.VISIBLE);
            }
            else {
                ((ImageView)this.findViewById(tabUL[index])).setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Restarts discovery on the first call, when the Wi-Fi/Ethernet state differs from the last
     * call, or when the current intent is an NFC tag. A repeated broadcast with the same state
     * leaves the running search or connection alone.
     */
    protected void restartAll() {
        // Only Wi-Fi or Ethernet count as connected, so mobile data alone shows the no-network
        // error; discovery relies on local subnet broadcasts.
        boolean isConnectedNow = isNetworkAvailable(ConnectivityManager.TYPE_WIFI) || isNetworkAvailable(ConnectivityManager.TYPE_ETHERNET);
        Intent intent = getIntent();
        // The constant is on the left of equals, so an intent with a null action simply fails the
        // NFC check.
        if(isConnectedPrev == null || isConnectedPrev.booleanValue() != isConnectedNow
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) { // If isConnectedNow != isConnectedPrev, restart all!
            isConnectedPrev = Boolean.valueOf(isConnectedNow);
            if(agentListDialog != null && agentListDialog.isShowing()) { // Let's have a new start
                agentListDialog.dismiss();
            }
            if(waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            if(errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            if(aboutDialog != null && aboutDialog.isShowing()) {
                aboutDialog.dismiss();
            }
            // All three threads are stopped before anything new starts, so a new search or NFC
            // connection does not run beside an old one.
            sendConnReqStop();
            getServerConnRespStop();
            destroySendMsgThread();
            if(isConnectedNow) { // Just connected
                if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                    // An NFC tag connects straight to the agent named on the tag instead of
                    // showing the agent list.
                    processNFCIntent(intent);
                }
                else {
                    searchAgents();
                }
            }
            else { // Disconnected
                // The null listener leaves the message text non-clickable, so no new search is
                // offered until a connectivity change calls restartAll again.
                errorDialog = showErrorDialog(RemoteClientActivity.this,
                        R.string.alert_dialog_title_no_network,
                        R.string.alert_dialog_msg_no_network,
                        null);
            }
        }
    }
    
    /**
     * Answers only for TYPE_WIFI and TYPE_ETHERNET; any other type returns false without a query.
     * A null NetworkInfo, as for a network type the device lacks, also gives false.
     */
    protected boolean isNetworkAvailable(int netType) {
        boolean ret = false;
        
        switch(netType) {
        case ConnectivityManager.TYPE_ETHERNET:
        case ConnectivityManager.TYPE_WIFI:
            NetworkInfo ni = cm.getNetworkInfo(netType);
            ret = (ni==null)?(false):(ni.isConnected() && ni.isAvailable());
            break;
        }
        return ret;
    }
    
    protected void processNFCIntent(Intent intent) {
        // Wraps each NdefMessage from the intent extra in MyNDEFMessage and hands the list to
        // digestNDEFMessage; an intent without the extra is only logged.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            List<MyNDEFMessage> mNDEFMessage = new ArrayList<MyNDEFMessage>();
            for (int i = 0; i < rawMsgs.length; i++) {
                Log.d("TTTTT", "TTTTT: Msg #"+ i + ": " + ((NdefMessage)rawMsgs[i]).toString());
                mNDEFMessage.add(new MyNDEFMessage((NdefMessage)rawMsgs[i]));
            }
            digestNDEFMessage(mNDEFMessage);
        }
        else { // Unknown tag type
            Log.d("TTTTT", "TTTTT: Unsupported tag type, ignore it.");
        }
    }
    
    /**
     * Returns after the first record it reaches. For an unrecognised type nothing starts, so after
     * restartAll has cleared everything the screen shows no search and no dialog.
     */
    protected void digestNDEFMessage(List<MyNDEFMessage> msgs) {
        int indexChList;
        
        Log.d("TTTTT", "TTTTT: digestNDEFMessage enter");
        
        final int msgSize = msgs.size();
        
        for(int i = 0; i < msgSize; i++) {
            MyNDEFMessage msg = msgs.get(i);
            List<MyNDEFRecord> records = msg.getRecords();
            final int recordSize = records.size();
            int j = 0;
            if(j >= recordSize) {
                continue;
            }
            // Only the first record of the first non-empty message is handled
            MyNDEFRecord record = records.get(j);
            String type = record.getType();
            Log.d("TTTTT", "TTTTT: Record #"+ j + ": " + record.dump());
            // The record is later cast to WatchCurrentChannel, so the type string and the record's
            // class must agree or the cast throws.
            if(type.equals("WatchCurrentChannel")) {
                Log.d("TTTTT", "TTTTT: Good we come to do WatchCurrentChannel!");
                // indexChList picks the tab whose fragment is shown and whose underline is made
                // visible in the loop below.
                indexChList = Arrays.binarySearch(tabBtn, R.id.tabChannelList);
                Log.d("TTTTT", "TTTTT: indexChList: " + indexChList);
                for(int index = 0; index < tabBtn.length; index++) {
                    if(index == indexChList) {
                        ftm.beginTransaction().replace(R.id.MainFrame, fragment[index]).commit();
                        ((ImageView)this.findViewById(tabUL[index])).setVisibility(View.VISIBLE);
                    }
                    else {
                        ((ImageView)this.findViewById(tabUL[index])).setVisibility(View.INVISIBLE);
                    }
                }
                // Stays up until the connection succeeds or a timeout replaces it with an error.
                waitingDialog = buildWaitingDialog(RemoteClientActivity.this);
                waitingDialog.show();
                // Sent to the agent right after the TCP connection opens, through
                // getCreateMsgSocketListener; it ends with '|' like the client heartbeat, the same
                // separator the receive listener splits on.
                String[] initMsgs = new String[]{
                    "CLIENT_WATCH_CURRENT_CHANNEL|"
                };
                // The listener starts before the broadcasts so that answers to the first round are
                // not missed; it accepts only the agent whose device ID equals the tag's box ID.
                getServerConnRespStart(getNFCConnRespListener(((WatchCurrentChannel)record).getBoxID(), initMsgs));
                sendConnReqStart();
                return;
            }
            else if(type.equals("DefaultBehavior")) {
                Log.d("TTTTT", "TTTTT: Good we come to do DefaultBehavior!");
                waitingDialog = buildWaitingDialog(RemoteClientActivity.this);
                waitingDialog.show();
                // DefaultBehavior connects the same way but keeps the current tab and sends no
                // initial message.
                getServerConnRespStart(getNFCConnRespListener(((DefaultBehavior)record).getBoxID(), null));
                sendConnReqStart();
            }
            return;
        }
    }
    
    protected void getServerConnRespStart(RecvUDPThread.RecvUDPListener listener) {
        // Stops any earlier listener before creating the new one, so two listeners never compete
        // for the client port.
        if(getServerConnRespThread != null) {
            getServerConnRespThread.stopLoop();
        }
        // The second argument is false and CLIENT_CONN_TIMEOUT bounds the wait; when it passes,
        // the listener's onSocketTimeout reports the failed search.
        getServerConnRespThread = new RecvUDPThread(Remote.CLIENT_CONN_PORT, false, Remote.CLIENT_CONN_TIMEOUT, listener);
        getServerConnRespThread.start(); // listen on port 8881
    }
    
    protected void getServerConnRespStop() {
        // Does nothing when no listener is running; clearing the field lets the next start create
        // a fresh thread.
        if(getServerConnRespThread != null) {
            getServerConnRespThread.stopLoop();
            getServerConnRespThread = null;
        }
    }
    
    protected void sendConnReqStart() {
        if(sendConnReqThread != null)
            sendConnReqThread.stopLoop();
        sendConnReqThread = new LoopThread() {
            @Override
            public void run() {
                // If no local addresses are returned the thread ends at once, and only the
                // listener's timeout reports that no agent answered.
                List<InterfaceAddress> intfAddr = Util.getLocalIpAddress();
                if(intfAddr != null) {
                    final int countMax = 3;
                    for(int c = 0; c < countMax; c++) {
                        // stopLoop is noticed only here, at the start of a round; a round already
                        // under way finishes its sends.
                        if(!isLoop()) break;
                        for(int i = 0; i < intfAddr.size(); i++) {
                            if(intfAddr.get(i).getNetworkPrefixLength() < 32) { // Only addresses on a subnet with a broadcast address
                                String clientIp = intfAddr.get(i).getAddress().getHostAddress();
                                String broadcastIp = intfAddr.get(i).getBroadcast().getHostAddress();
                                String clientProtVer = Util.getProtocolVersion(RemoteClientActivity.this);
                                String clientDevID = Util.getDeviceID(RemoteClientActivity.this);
                                String msg = "CLIENT_INFO!" + clientProtVer + "*" + clientDevID + "*" + clientIp;
                                Util.sendUDP(broadcastIp, Remote.SERVER_CONN_PORT, msg, true);
                            }
                        }
                        try {
                            Thread.sleep(SEND_CONN_REQ_SLEEP);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        sendConnReqThread.start();
    }
    
    protected void sendConnReqStop() {
        if(sendConnReqThread != null) {
            sendConnReqThread.stopLoop();
            sendConnReqThread = null;
        }
    }
    
    protected void searchAgents() {
        // A new adapter starts each search with an empty list. The dialog is shown before the
        // threads start so answers have a list to go into, and the listener starts before the
        // first broadcast.
        agentListAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1);
        agentListDialog = showAgentListDialog(RemoteClientActivity.this,
                agentListAdapter, getConnRespSelectAgentListener());

        getServerConnRespStart(getConnRespListener());
        sendConnReqStart();
    }
    
    protected View.OnClickListener searchAgentsListener() {
        // Used as the click action on error-dialog text: it dismisses the current error dialog and
        // runs a whole new search with a fresh list.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                // Just search again
                searchAgents();
            }
        };
    }
    
    /**
     * Called on the connection thread, while sendMsg and destroySendMsgThread run on receive or UI
     * threads; the shared lock means a send never goes to a thread that another call has just
     * stopped and replaced.
     */
    public void createSendMsgThread(Socket socket, int recvTimeout, RecvTCPPacketThread.RecvTCPPacketListener listener) {
        synchronized (this) { // Ensure a correct thread to be stopped
            if(sendMsgThread != null) {
                sendMsgThread.stopLoop();
            }
            sendMsgThread = new SendTCPPacketThread(socket, recvTimeout, listener);
            sendMsgThread.start();
        }
    }
    /**
     * Drops the message without error when no connection thread exists, as after a timeout or
     * disconnect.
     */
    public void sendMsg(String msg) {
        synchronized (this) { // Ensure a correct thread to be stopped
            if(sendMsgThread != null) {
                sendMsgThread.send(msg);
            }
        }
    }
    /**
     * Called from the UI thread through onDestroy and restartAll, and from the receive listener
     * when the connection is lost.
     */
    public void destroySendMsgThread() {
        synchronized (this) { // Ensure a correct thread to be stopped
            if(sendMsgThread != null) {
                sendMsgThread.stopLoop();
                sendMsgThread = null;
            }
        }
    }
    
    /**
     * Linear scan for an exact string match, used to keep each IP only once in the list; it is
     * called from a Runnable posted to the UI thread, where the adapter is filled.
     */
    protected boolean isAgentIpExistent(String ip) {
        boolean ret = false;
        for(int i = 0; i < agentListAdapter.getCount(); i++) {
            if(agentListAdapter.getItem(i).equals(ip)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * onRecvUDP runs on the listener thread, where it parses and filters, and then posts the list
     * update to the UI thread. Answers whose protocol version differs from this client's are
     * ignored and never appear in the list.
     */
    protected RecvUDPThread.RecvUDPListener getConnRespListener() {
        return new RecvUDPThread.RecvUDPListener() {

            @Override
            public void onRecvUDP(String data) {
                if(data != null && data.matches(AGENT_INFO_FORM)) {
                    String s = data.split("!")[1];
                    final String protVer = s.split("[*]")[0];
                    final String devID = s.split("[*]")[1];
                    final String ip = s.split("[*]")[2];
                    Log.d("TTTTT",
                            "TTTTT: onRecvUDP()!! agentProtVer: " + protVer +
                            ", agentDevID: " + devID +
                            ", agentIp: " + ip);
                    String clientProtVer = Util.getProtocolVersion(RemoteClientActivity.this);
                    if(protVer.equals(clientProtVer)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Repeated answers from one agent, one per broadcast round, add
                                // its IP only once; an added IP also sets the dialog title to ask
                                // for a choice.
                                if(!isAgentIpExistent(ip)) {
                                    agentListAdapter.add(ip);
                                    ((TextView)agentListDialog.findViewById(R.id.title))
                                            .setText(R.string.alert_dialog_title_choose_one_agent);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onSocketTimeout() {
                // On timeout with at least one agent listed nothing happens and the list stays
                // open for a choice; only an empty list turns into the search-again error.
                if(agentListAdapter.getCount() <= 0) {
                    final Activity that = RemoteClientActivity.this; // Let's just capture it!
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            agentListDialog.dismiss();
                            errorDialog = showErrorDialog(that,
                                    R.string.alert_dialog_title_no_agent,
                                    R.string.alert_dialog_msg_search_again,
                                    searchAgentsListener());
                        }
                    });
                }
            }
        };
    }
    
    protected AdapterView.OnItemClickListener getConnRespSelectAgentListener() {
        // Stops broadcasting and listening before connecting, so late answers no longer change the
        // list. It then swaps the list for a waiting dialog while SendTCPConnThread connects to
        // COMMAND_PORT, passing no initial messages.
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long arg) {
                
                agentIp = agentListAdapter.getItem(position);
                Log.d("TTTTT", "TTTTT: onItemClick()!! agentIp: " + agentIp);
                
                sendConnReqStop();
                getServerConnRespStop();
                
                agentListDialog.dismiss();
                waitingDialog = buildWaitingDialog(RemoteClientActivity.this);
                waitingDialog.show();
                SendTCPConnThread th = new SendTCPConnThread(
                        agentIp, Remote.COMMAND_PORT, Remote.CLIENT_TCPCONN_TIMEOUT, getCreateMsgSocketListener(null));
                th.start();
            }
        };
    }
    
    /**
     * Unlike getConnRespListener, an answer must match both the protocol version and
     * reqAgentDevID, the box ID from the tag, and the first match connects at once without a list.
     * initMsgs is passed through to the connection listener and may be null.
     */
    protected RecvUDPThread.RecvUDPListener getNFCConnRespListener(final String reqAgentDevID, final String[] initMsgs) {
        return new RecvUDPThread.RecvUDPListener() {
            @Override
            public void onRecvUDP(String data) {
                if(data != null && data.matches(AGENT_INFO_FORM)) {
                    String s = data.split("!")[1];
                    String protVer = s.split("[*]")[0];
                    String devID = s.split("[*]")[1];
                    String ip = s.split("[*]")[2];
                    Log.d("TTTTT",
                            "TTTTT: onRecvUDP()!! agentProtVer: " + protVer +
                            ", agentDevID: " + devID +
                            ", agentIp: " + ip);
                    String clientProtVer = Util.getProtocolVersion(RemoteClientActivity.this);
                    if(protVer.equals(clientProtVer) && devID.equals(reqAgentDevID)) {
                        agentIp = ip;
                        Log.d("TTTTT", "TTTTT: onItemClick()!! agentIp: " + agentIp);
                        
                        sendConnReqStop();
                        // Broadcasting and listening end once the tag's agent is found, so later
                        // answers cannot start a second connection.
                        getServerConnRespStop();

                        SendTCPConnThread th = new SendTCPConnThread(
                                agentIp, Remote.COMMAND_PORT, Remote.CLIENT_TCPCONN_TIMEOUT, getCreateMsgSocketListener(initMsgs));
                        th.start();
                    }
                }
            }
            @Override
            public void onSocketTimeout() {
                final Activity that = RemoteClientActivity.this; // Let's just capture it!
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismiss();
                        errorDialog = showErrorDialog(that,
                                R.string.alert_dialog_title_no_nfc_agent,
                                R.string.alert_dialog_msg_search_other_agents,
                                searchAgentsListener());
                    }
                });
            }
        };
    }
    
    /**
     * Shared by both connect paths; initMsgs is null for a list choice and holds the commands to
     * send for a WatchCurrentChannel tag.
     */
    protected SendTCPConnThread.SendTCPConnListener getCreateMsgSocketListener(final String[] initMsgs) {
        return new SendTCPConnThread.SendTCPConnListener() {
            @Override
            public void onSendTCPConn(Socket socket) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismiss();
                    }
                });
                
                // CLIENT_HB_TIMEOUT is the receive timeout, so a link that stays silent that long
                // ends in onRecvTCPTimeout.
                createSendMsgThread(socket, Remote.CLIENT_HB_TIMEOUT, getRecvMsgListener());
                sendBroadcast(new Intent("CAST_CONNECTED"));
                if(initMsgs != null)
                    for(String msg : initMsgs) {
                        sendMsg(msg);
                    }
            }

            @Override
            public void onConnTimeout() {
                final Activity that = RemoteClientActivity.this; // Let's just capture it!
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismiss();
                        errorDialog = showErrorDialog(that,
                                R.string.alert_dialog_title_cannot_connect,
                                R.string.alert_dialog_msg_reconnect,
                                searchAgentsListener());
                    }
                });
            }
        };
    }
    
    /**
     * Each packet may hold several commands separated by '|', each as CMD!data.
     * "AGENT_HEARTBEAT|AGENT_CHANNEL_LIST!a`b|" yields AGENT_HEARTBEAT with empty data, answered
     * with CLIENT_HEARTBEAT|, and AGENT_CHANNEL_LIST with data a`b, broadcast as
     * CAST_CHANNEL_LIST; unknown commands are skipped.
     */
    protected RecvTCPPacketThread.RecvTCPPacketListener getRecvMsgListener() {
        return new RecvTCPPacketThread.RecvTCPPacketListener() {
            @Override
            public void onRecvTCPPacket(String dataStr) {
                String cmd, data;
                if(dataStr != null) {
                    String[] dataArray = dataStr.split("[|]");
                    for(int i = 0; i < dataArray.length; i++) {
                        cmd = dataArray[i].split("!")[0];
                        // data is the text between the first and second '!', or empty when there
                        // is no '!' or nothing after it; for "CMD!" the split has one element, so
                        // data is "".
                        if(dataArray[i].split("!").length >= 2)
                            data = dataArray[i].split("!")[1];
                        else
                            data = "";
                        if(cmd.equals("AGENT_HEARTBEAT")) {
                            sendMsg("CLIENT_HEARTBEAT|");
                        }
                        else if(cmd.equals("AGENT_CHANNEL_LIST")) {
                            // Channel data is passed on unparsed in the EXTRA_CHANNEL_LIST extra;
                            // whoever receives CAST_CHANNEL_LIST has to parse it.
                            Intent intent = new Intent("CAST_CHANNEL_LIST");
                            intent.putExtra("EXTRA_CHANNEL_LIST", data);
                            sendBroadcast(intent);
                        }
                        else if(cmd.equals("AGENT_CURRENT_CHANNEL_INFO")) {
                            Intent intent = new Intent("CAST_CURRENT_CHANNEL_INFO");
                            intent.putExtra("EXTRA_CURRENT_CHANNEL_INFO", data);
                            sendBroadcast(intent);
                        }
                        else if(cmd.equals("AGENT_WATCH_CURRENT_CHANNEL")) {
                            // data holds channel fields separated by '`'; only channelUrl is used,
                            // opened through ACTION_VIEW by an app that handles video/mp4.
                            ChannelInfo channelInfo = ChannelInfo.string2ChannelInfo(data, "[`]");

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // This runs on the receive thread, and the activity is started with
                            // NEW_TASK and SINGLE_TOP flags.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setDataAndType(Uri.parse(channelInfo.channelUrl), "video/mp4");
                            startActivity(intent);
                        }
                        else if(cmd.equals("AGENT_AD")) {
                            // data carries three '`'-separated Base64 fields: title, text and URL.
                            String adTitleBase64 = data.split("[`]")[0];
                            String adTextBase64 = data.split("[`]")[1];
                            String adUrlBase64 = data.split("[`]")[2];
                            // new String(bytes) decodes with the platform default charset.
                            String adTitle = new String(Base64.decode(adTitleBase64, Base64.DEFAULT));
                            String adText = new String(Base64.decode(adTextBase64, Base64.DEFAULT));
                            String adUrl = new String(Base64.decode(adUrlBase64, Base64.DEFAULT));
                            
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setData(Uri.parse(adUrl));
                            PendingIntent pIntent = PendingIntent.getActivity(RemoteClientActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
                            Notification barMsg = new Notification.Builder(RemoteClientActivity.this)
                                .setSmallIcon(R.drawable.ic_launcher_24x24)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_48x48))
                                .setContentIntent(pIntent)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setTicker(getResources().getString(R.string.notify_ticker_ad))
                                .setContentTitle(adTitle)
                                .setContentText(adText).getNotification();
                            // Notification id 0 means each new ad replaces the previous one in the
                            // status bar instead of stacking; tapping it opens the ad URL.
                            barManager.notify(0, barMsg);
                            
                        }
                    } // for(i)
                }
            }
            @Override
            public void onRecvTCPTimeout() {
                // Drops the connection thread first so later sendMsg calls do nothing, then shows
                // the lost-connection error whose text starts a new search.
                destroySendMsgThread(); // Lost connection
                final Activity that = RemoteClientActivity.this; // Let's just capture it!
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorDialog = showErrorDialog(that,
                                R.string.alert_dialog_title_lose_connection,
                                R.string.alert_dialog_msg_reconnect,
                                searchAgentsListener());
                    }
                });
            }
            @Override
            public void onSocketDisconnect() {
                // Same handling as a receive timeout, with a disconnected title.
                destroySendMsgThread(); // Disconnected
                final Activity that = RemoteClientActivity.this; // Let's just capture it!
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorDialog = showErrorDialog(that,
                                R.string.alert_dialog_title_disconnected,
                                R.string.alert_dialog_msg_reconnect,
                                searchAgentsListener());
                    }
                });
            }
        };
    }
    
    /**
     * Builds and shows a non-cancelable error dialog from the dialog_error layout. Back and the
     * neutral button both finish the whole activity, and onKey returns true for every key, so no
     * key reaches the dialog's default handling.
     */
    protected AlertDialog showErrorDialog(final Activity context, int titleResId, int textResId,
            View.OnClickListener listener) {

        AlertDialog.Builder mDialogBuilder;
        AlertDialog mDialog;
        Button btn;

        mDialogBuilder = new AlertDialog.Builder(context);
        View customView = getLayoutInflater().inflate(R.layout.dialog_error, null);
        mDialogBuilder.setView(customView);
        
        mDialogBuilder.setCancelable(false);
        mDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    context.finish();
                }
                return true;
            }
        });
        
        mDialogBuilder.setNeutralButton(R.string.alert_dialog_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Just finish the activity!
                context.finish();
            }
        });
        
        ((TextView)customView.findViewById(R.id.title)).setText(titleResId);
        ((TextView)customView.findViewById(R.id.text)).setText(textResId);
        // With a listener, the message text becomes a clickable retry area; with null it stays
        // plain text.
        if(listener != null) {
            TextView tv = ((TextView)customView.findViewById(R.id.text));
            tv.setClickable(true);
            tv.setBackgroundResource(R.drawable.dialog_bg);
            tv.setOnClickListener(listener);
        }
        
        mDialog = mDialogBuilder.create();
        mDialog.show();
        
        // The neutral button is fetched only after show(), when the dialog has created it, so the
        // styling has to follow show().
        btn = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btn.setTextColor(getResources().getColor(R.color.dialog_text));
        btn.setBackgroundResource(R.drawable.dialog_bg);
        
        return mDialog;
    }
    
    /**
     * The ListView is bound to the given adapter, so IPs added to it later appear in the open
     * dialog, and a tap goes to listener. Back and the neutral button finish the activity, as in
     * showErrorDialog.
     */
    protected AlertDialog showAgentListDialog(final Activity context,
            ArrayAdapter<String> adapter, AdapterView.OnItemClickListener listener) {

        AlertDialog.Builder mDialogBuilder;
        AlertDialog mDialog;
        Button btn;

        mDialogBuilder = new AlertDialog.Builder(context);
        View customView = getLayoutInflater().inflate(R.layout.dialog_search, null);
        mDialogBuilder.setView(customView);
        
        mDialogBuilder.setCancelable(false);
        mDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    context.finish();
                }
                return true;
            }
        });
        
        ListView agentList = (ListView)customView.findViewById(R.id.lv);
        agentList.setOnItemClickListener(listener);
        agentList.setAdapter(adapter);
        
        mDialogBuilder.setNeutralButton(R.string.alert_dialog_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.finish();
            }
        });
        
        mDialog = mDialogBuilder.create();
        mDialog.show();
        
        btn = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btn.setTextColor(getResources().getColor(R.color.dialog_text));
        btn.setBackgroundResource(R.drawable.dialog_bg);
        
        return mDialog;
    }
    
    /**
     * Returned unshown; callers show it and keep it in waitingDialog so it can be dismissed on
     * connect, on failure or in restartAll.
     */
    protected ProgressDialog buildWaitingDialog(Activity context) {
        ProgressDialog mDialog = new ProgressDialog(context);
        mDialog.setMessage(getString(R.string.progress_dialog_msg));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        return mDialog;
    }
    
    /**
     * Lists the app version, protocol version and every local address, one per line. Unlike the
     * other dialogs it is cancelable, and its OK button only closes it.
     */
    protected AlertDialog showAboutDialog(final Activity context) {
        String localIp = "";
        List<InterfaceAddress> intfAddr = Util.getLocalIpAddress();
        // With no addresses returned, the IP section stays empty and the dialog still shows both
        // versions.
        if(intfAddr != null) {
            for(int i = 0; i < intfAddr.size(); i++) {
                String ip = intfAddr.get(i).getAddress().getHostAddress();
                localIp += ip + "\n";
            }
        }
        String msg_about = getResources().getString(R.string.alert_dialog_msg_about_ver) + " " +
                Util.getVersion(context) + "\n" +
                getResources().getString(R.string.alert_dialog_msg_about_prot_ver) + " " +
                Util.getProtocolVersion(context) + "\n" +
                getResources().getString(R.string.alert_dialog_msg_about_ip_address) + "\n" +
                localIp;
        
        AlertDialog.Builder mDialogBuilder;
        AlertDialog mDialog;
        Button btn;
        
        mDialogBuilder = new AlertDialog.Builder(context);
        View customView = getLayoutInflater().inflate(R.layout.dialog_about, null);
        mDialogBuilder.setView(customView);
        
        mDialogBuilder.setCancelable(true);
        
        mDialogBuilder.setNeutralButton(R.string.alert_dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        ((TextView)customView.findViewById(R.id.title)).setText(getResources().getString(R.string.alert_dialog_title_about));
        ((TextView)customView.findViewById(R.id.text)).setText(msg_about);
        
        mDialog = mDialogBuilder.create();
        mDialog.show();
        
        btn = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btn.setTextColor(getResources().getColor(R.color.dialog_text));
        btn.setBackgroundResource(R.drawable.dialog_bg);
        
        return mDialog;
    }
}
