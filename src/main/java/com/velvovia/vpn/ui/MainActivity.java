/*
 * Launch screen that keeps the VPN controls hidden until the user has given GDPR consent and the
 * app has finished its init. onCreate registers billing and then subscribes to AppContext's init,
 * either at once or from the agree button of a consent dialog. onAppInitialized then switches to
 * the UI thread and, once only, gets the VpnManager, builds the server list with its ad header,
 * and wires the connect and VIP buttons. After that, VpnListener callbacks update the state text
 * and the button label. A VPN permission intent goes through startActivityForResult and resumes
 * the connect in onActivityResult, and onDestroy removes the listeners that were added to the app
 * and the manager.
 */
package com.velvovia.vpn.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.config.VpnNotifier;
import co.mellevel.lib.model.ServerGroup;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.storage.UserSession;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.velvovia.vpn.R;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.billing.BillingAgent;
import com.velvovia.vpn.listener.AppStateListener;
import com.velvovia.vpn.view.ServerAdView;

/**
 * The launcher: asks for GDPR consent, waits for the app's init, then shows the VPN state with a
 * connect/disconnect control, the server list under its ad header and the VIP purchase.
 */
public class MainActivity extends FragmentActivity implements AppStateListener, VpnListener {
    /**
     * Matched in onActivityResult to recognise the VPN permission result.
     */
    private static final int REQUEST_VPN_PERMISSION = 1;

    private TextView stateView;
    private Button connectButton;
    private ArrayAdapter<String> serverAdapter;
    /**
     * Stays null until the init callback runs, so it also marks whether setup has already happened
     * and whether onDestroy has a listener to remove.
     */
    private VpnManager vpnManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        stateView = findViewById(R.id.vpn_state);
        connectButton = findViewById(R.id.connect_button);
        VpnNotifier.setActivityClass(MainActivity.class);
        BillingAgent.register(this);

        final AppContext app = (AppContext) getApplication();
        // With consent already given, the activity listens for init at once. Otherwise it listens
        // only after agree is tapped, and because the dialog cannot be cancelled, agreeing is the
        // only way to dismiss it.
        if (app.isGdprAgreed()) {
            app.addListener(this);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.gdpr_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.agreeToGdpr();
                            // Per AppStateListener, this can call onAppInitialized straight away
                            // when init has already finished.
                            app.addListener(MainActivity.this);
                        }
                    })
                    .show();
        }
    }

    /** Called on the init thread, or at once when init is done. */
    @Override
    public void onAppInitialized() {
        // The callback can come on the init thread, so every view change is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second call, or one that arrives while the activity is finishing, returns
                // here, so the header and click handlers are never added twice.
                if (isFinishing() || vpnManager != null) {
                    return;
                }
                vpnManager = VpnManager.getInstance(MainActivity.this);
                vpnManager.addListener(MainActivity.this);

                ObservableListView listView = findViewById(R.id.server_list);
                ServerAdView adView = new ServerAdView(MainActivity.this, getLifecycle());
                // The header is added before the adapter is set, an order that ListView required
                // on older platform versions.
                listView.addHeaderView(adView);
                serverAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1);
                listView.setAdapter(serverAdapter);
                adView.setListView(listView);
                // This fills the list from UserSession.serverList as it stands now; onPrepare
                // refreshes it later.
                showServers();

                connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vpnManager.isConnected()) {
                            vpnManager.disconnect();
                        } else {
                            vpnManager.connect();
                        }
                    }
                });
                findViewById(R.id.vip_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // startPurchase is called with the same "home" source that was just set as
                        // the page source.
                        BillingAgent agent = BillingAgent.getInstance(MainActivity.this);
                        agent.setPageSource("home");
                        agent.startPurchase("vpn_day_30", "home");
                    }
                });
                showState(vpnManager.isConnected() ? R.string.state_connected : R.string.state_disconnected);
            }
        });
    }

    private void showServers() {
        // Clearing first lets onPrepare call this again without the hosts appearing twice.
        serverAdapter.clear();
        for (ServerGroup group : UserSession.serverList) {
            serverAdapter.add(group.host);
        }
    }

    private void showState(int stateText) {
        stateView.setText(stateText);
        // Only the disconnected state offers connect. For example, state_connecting and
        // state_connected both label the button disconnect.
        connectButton.setText(stateText == R.string.state_disconnected ? R.string.connect : R.string.disconnect);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        ((AppContext) getApplication()).removeListener(this);
        if (vpnManager != null) {
            vpnManager.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted permission resumes the connect, and a denial leaves the state as it was.
        // The request comes from the manager's callback, so vpnManager is set by the time this
        // runs.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == Activity.RESULT_OK) {
            vpnManager.connect();
        }
    }

    @Override
    public void onPrepare() {
        showServers();
    }

    @Override
    public void onVpnPermission(Intent intent) {
        startActivityForResult(intent, REQUEST_VPN_PERMISSION);
    }

    @Override
    public void onConnecting(ServerGroup server) {
        showState(R.string.state_connecting);
    }

    @Override
    public void onConnected(ServerGroup server) {
        showState(R.string.state_connected);
    }

    @Override
    public void onDisconnected(ServerGroup server) {
        showState(R.string.state_disconnected);
    }

    @Override
    public void onError(int code, String message) {
        // An error shows the manager's message instead of a state string and resets the button to
        // connect.
        stateView.setText(message);
        connectButton.setText(R.string.connect);
    }

    @Override
    public void onTraffic(long sent, long received) {
    }

    @Override
    public boolean canConnectTo(ServerGroup server) {
        // Every server is accepted, and isServerAvailable below reports every server as available.
        return true;
    }

    @Override
    public boolean isServerAvailable(int id, String region) {
        return true;
    }
}
