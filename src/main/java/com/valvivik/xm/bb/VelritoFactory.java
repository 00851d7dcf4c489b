package com.valvivik.xm.bb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.ui.VelritoFacebookShareActivity;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's bridge to the platform SDK; results go to the game through UnitySendMessage.
 */
public class VelritoFactory {
    static final String TAG = "VelritoFactory";

    private Context mContext;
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

    public void ChangeService() {
        // the server list screen is not in the SDK yet
        Log.i(TAG, "ChangeService: no server list yet");
    }

    public void BindGuestUser() {
        mPlatform.velritoBind(mContext, mPlatform.getUser(), currentServer, null, null, null, bindListener);
    }

    public void ServiceView(String roleName) {
        mPlatform.velritoCSCenter(mContext, mPlatform.getUser(), currentServer, roleName, bindListener);
    }

    public void ObvaNia(String roleName, String roleId) {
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
        VelritoUser user = mPlatform.getUser();
        return user != null && "1".equals(user.getState());
    }

    public void VelritoFBFunsView() {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VelritoConfig.FB_FANS_URL)));
    }

    public void VelritoSaveServerInfo(String serverId, String serverName) {
        currentServer = new VelritoServerInfo();
        currentServer.setServerid(serverId);
        currentServer.setName(serverName);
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
