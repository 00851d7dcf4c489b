/*
 * Bridges game calls to the platform SDK and reports results back to Unity through
 * UnitySendMessage, on the callback object named in Unity3DAcitvity. Login and binding share one
 * path: both listeners hand the platform's user to sendUser. Choosing a server takes two requests,
 * both watched by serverObserver. The first fetches the server list, which is shown as a dialog.
 * The second fetches the picked server for the current user, which becomes currentServer and is
 * sent as OnChangeService. Binding, customer service and payment all pass currentServer along, and
 * ObvaNia reads its server id for a guest.
 */
package com.valvivik.xm.bb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoPopBindAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoServicesAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoUserServerAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.ui.VelritoFacebookShareActivity;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;
import com.velrito.efunfunplatformbasesdk.util.VelritoConstant;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's bridge to the platform SDK; results go to the game through UnitySendMessage.
 */
public class VelritoFactory {
    static final String TAG = "VelritoFactory";

    private Context mContext;
    /**
     * The shared SDK object; its getUser supplies the current user to every call here.
     */
    private VelritoBasePlatform mPlatform = VelritoBasePlatform.getInstance();
    // the server the game last chose (SetServerId)
    private VelritoServerInfo currentServer;

    // the logged-in user, or a guest's user after binding, goes to the game as OnLogin
    private VelritoBasePlatform.OnLoginListener loginListener = new VelritoBasePlatform.OnLoginListener() {
        @Override
        public void onLoginResult(VelritoUser user) {
            sendUser(user);
        }
    };
    /**
     * Passed to the bind, customer-service and payment calls, so any user it receives from them
     * reaches the game through the login callback.
     */
    private VelritoBasePlatform.OnBindListener bindListener = new VelritoBasePlatform.OnBindListener() {
        @Override
        public void onBindResult(VelritoUser user) {
            sendUser(user);
        }
    };

    public VelritoFactory(Context context) {
        mContext = context;
    }

    public void Login() {
        mPlatform.velritoLogin(mContext, loginListener);
    }

    // the player picks a server from the list; it is fetched for the user, kept as current and told to the game (OnChangeService)
    public void ChangeService() {
        // A new action is made on each call and is observed by serverObserver, which handles both
        // the list result and the single-server result.
        VelritoServicesAction action = new VelritoServicesAction(mContext);
        action.addObserver(serverObserver);
        action.getServices();
    }

    private Observer serverObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Form form = (Form) data;
            // The list success code is compared as the String "2000", but the server success code
            // as the Integer 9001. A code of the other type falls through to the toast.
            if (form.getRequestType() == VelritoConfig.VELRITO_SERVER_TYPE && "2000".equals(form.getData().get("code"))) {
                showServers((List<VelritoServerInfo>) form.getData().get("serverInfos"));
            } else if (form.getRequestType() == VelritoConfig.VELRITO_LOGIN_SERVER_TYPE && Integer.valueOf(9001).equals(form.getData().get("code"))) {
                currentServer = (VelritoServerInfo) form.getData().get("serverinfo");
                sendServer(currentServer);
            } else {
                // Any other outcome, including a failed request, shows the request-failed toast.
                Toast.makeText(mContext, R.string.velrito_request_faile, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void showServers(final List<VelritoServerInfo> servers) {
        // Names keep the list order, so the clicked index which selects the same server.
        String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = servers.get(i).getName();
        }
        new AlertDialog.Builder(mContext).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This action is also observed by serverObserver, so its 9001 result sets
                // currentServer and notifies the game.
                VelritoUserServerAction action = new VelritoUserServerAction(mContext);
                action.addObserver(serverObserver);
                action.getServer(mPlatform.getUser().getLoginId(), servers.get(which).getServerid());
            }
        }).show();
    }

    public void BindGuestUser() {
        // currentServer is passed as it stands; it is null until a server is chosen or saved.
        mPlatform.velritoBind(mContext, mPlatform.getUser(), currentServer, null, null, null, bindListener);
    }

    // a guest binds first; binding goes on to customer service
    public void ServiceView(String roleName) {
        if (IsVisitor()) {
            // A guest is sent to binding with the customer-service bind type instead of opening
            // customer service directly.
            mPlatform.velritoBind(mContext, mPlatform.getUser(), currentServer, roleName, null, VelritoConstant.CS_BIND_TYPE, bindListener);
        } else {
            mPlatform.velritoCSCenter(mContext, mPlatform.getUser(), currentServer, roleName, bindListener);
        }
    }

    // a guest is first asked to bind when the platform says so (status 1); binding goes on to the pay list
    public void ObvaNia(final String roleName, final String roleId) {
        if (!IsVisitor()) {
            payList(roleName, roleId);
            return;
        }
        VelritoPopBindAction action = new VelritoPopBindAction(mContext);
        action.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Form form = (Form) data;
                // Anything other than a successful answer with the Integer status 1 skips the
                // prompt, so a failed request still opens the pay list.
                if (!form.isSuccess() || !Integer.valueOf(1).equals(form.getData().get("status"))) {
                    payList(roleName, roleId);
                    return;
                }
                new AlertDialog.Builder(mContext).setTitle(R.string.eff_bind_title_text).setMessage(R.string.eff_pay_bind_message)
                        .setPositiveButton(R.string.eff_bind_submit_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPlatform.velritoBind(mContext, mPlatform.getUser(), currentServer, roleName, roleId,
                                        VelritoConstant.PAY_BIND_TYPE, bindListener);
                            }
                        }).setNegativeButton(R.string.eff_pay_bind_skip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                payList(roleName, roleId);
                            }
                        }).show();
            }
        });
        // currentServer must already be set here, since its server id is read directly.
        action.getPopUpBind(mPlatform.getUser().getLoginId(), currentServer.getServerid(), "BB");
    }

    private void payList(String roleName, String roleId) {
        mPlatform.obvaNia(mContext, mPlatform.getUser(), currentServer, roleName, roleId, bindListener, null);
    }

    public void VelritoFBShare(String title, String caption, String description, String link, String pictureUrl) {
        Intent intent = new Intent(mContext, VelritoFacebookShareActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("caption", caption);
        intent.putExtra("description", description);
        intent.putExtra("link", link);
        intent.putExtra("picture", pictureUrl);
        mContext.startActivity(intent);
    }

    // a guest account that is not bound yet has state "1"
    public boolean IsVisitor() {
        // Returns false when there is no user yet.
        VelritoUser user = mPlatform.getUser();
        return user != null && "1".equals(user.getState());
    }

    public void VelritoFBFunsView() {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VelritoConfig.FB_FANS_URL)));
    }

    public void VelritoSaveServerInfo(String serverId, String serverName) {
        // Builds a new server record with only an id and a name, replacing any server chosen
        // through ChangeService; address and port stay null.
        currentServer = new VelritoServerInfo();
        currentServer.setServerid(serverId);
        currentServer.setName(serverName);
    }

    private void sendServer(VelritoServerInfo server) {
        try {
            JSONObject json = new JSONObject();
            json.put("serverid", server.getServerid());
            json.put("name", server.getName());
            json.put("address", server.getAddress());
            // The port is held as a String, so the game receives it as a JSON string.
            json.put("port", server.getPort());
            UnityPlayer.UnitySendMessage(Unity3DAcitvity._callbackObjectName, "OnChangeService", json.toString());
        } catch (JSONException e) {
            Log.i(TAG, "sendServer failed: " + e.getMessage());
        }
    }

    private void sendUser(VelritoUser user) {
        try {
            JSONObject json = new JSONObject();
            json.put(VelritoConfig.RES_USERID, user.getLoginId());
            json.put(VelritoConfig.RES_SESSIONID, user.getSessionid());
            json.put(VelritoConfig.RES_USERTYPE, user.getUserType());
            UnityPlayer.UnitySendMessage(Unity3DAcitvity._callbackObjectName, Unity3DAcitvity._callbackLoginMethodName, json.toString());
        } catch (JSONException e) {
            Log.i(TAG, "sendUser failed: " + e.getMessage());
        }
    }
}
