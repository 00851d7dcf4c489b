/*
 * Shares text, images and web pages to WeChat through one static IWXAPI, which registerApp must
 * create first. Each public send method shows a toast and sends nothing if that API is missing or
 * WeChat is not installed. Text shares and resource-based shares build a SendMessageToWX.Req, send
 * it at once and return the SDK's result. URL-based shares store the URL, title, description and
 * scene in static fields, then download the image on a new thread and shrink it to a 150 by 150
 * JPEG thumbnail. The bytes go in a Message to a static Handler, whose handleMessage calls the
 * matching private sender, and that sender reads those fields back. These two paths return
 * nothing, so the caller cannot see whether the request went out.
 */
package com.velrito.efunfunplatformbasesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 微信分享工具类
 */
public class WxShareUtil {
    /**
     * Bundle keys that carry the thumbnail bytes and the share kind from the download thread to
     * the handler.
     */
    private static final String IMG_BYTE = "imgbyte";
    private static final String SEND_TYPE = "sendtype";
    /**
     * Thumbnails are scaled to exactly this width and height in pixels, without keeping the aspect
     * ratio.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Values of SEND_TYPE that handleMessage uses to pick sendImg(byte[]) or sendWebpage(byte[]).
     */
    private static final int SEND_IMG = 1;
    private static final int SEND_WEBPAGE = 2;
    private static final String tag = "WxShareUtil";


    /**
     * The URL-based public methods write these fields, and the handler's thread reads them later.
     * A second URL share started before the first download finishes replaces the values used for
     * both.
     */
    private static String title, description, webpageUrl;
    private static int wxscene;
    // IWXAPI 是第三方app和微信通信的openapi接口
    // 微信分享
    private static IWXAPI api;

    private WxShareUtil() {
    }

    /**
     * 将该app注册到微信
     */
    public static void registerApp(Context context, String wxappid) {
        // Only the first call creates and registers the API; later calls, even with another app
        // id, keep the existing instance.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, wxappid, true);
            // 将应用的appid注册到微信
            api.registerApp(wxappid);
        }
    }

    /**
     * 发送微信文本
     *
     * @param wxstate 分享到微信会话或朋友圈 SendMessageToWX.Req.WXSceneSession
     *                SendMessageToWX.Req.WXSceneTimeline
     * @param text    文本
     * @return
     */
    public static boolean sendText(Context context, String text, int wxstate) {
        boolean sent = false;
        if (api == null) {
            // The toast text comes from a string resource looked up by name. Every public send
            // method uses the same two messages, one for not registered and one for not installed.
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_register_weixin", "string",
                                    context.getPackageName())));
        } else if (api.isWXAppInstalled()) {
            // 初始化一个WXTextObject对象
            WXTextObject textObj = new WXTextObject();
            // For a text message the same string goes into both the text object and the
            // description.
            textObj.text = text;

            // 用WXTextObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            // 发送文本类型的消息时，title字段不起作用
            msg.description = text;

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The id is "text" plus the current millisecond count, for example "text1234", so
            // requests made in different milliseconds get distinct ids.
            req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
            req.message = msg;
            req.scene = wxstate/*
                                 * SendMessageToWX.Req.WXSceneSession
								 * 分享到微信会话 SendMessageToWX.Req.WXSceneTimeline
								 * 分享到微信朋友圈
								 */;
            // 调用api接口发送数据到微信
            sent = api.sendReq(req);
            VelritoLog.i(tag,"sent =============== "+sent);
        } else {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_not_weixin", "string",
                                    context.getPackageName())));
        }
        // Stays false unless sendReq itself reported success.
        return sent;
    }

    /**
     * 微信图片分享
     *
     * @param wxstate 分享到微信会话或朋友圈 SendMessageToWX.Req.WXSceneSession
     *                SendMessageToWX.Req.WXSceneTimeline
     * @param url     图片资源url
     */
    public static void sendImg(Context context, String url, int wxstate) {
        if (api == null) {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_register_weixin", "string",
                                    context.getPackageName())));
        } else if (api.isWXAppInstalled()) {
            // The URL is kept in webpageUrl, which sendImg(byte[]) later uses as the image
            // address; the same URL is also downloaded for the thumbnail.
            webpageUrl = url;
            wxscene = wxstate;
            // Returns at once. The request is sent from the handler once the download finishes, or
            // not at all if it fails.
            getImgByte(url, SEND_IMG);
        } else {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_not_weixin", "string",
                                    context.getPackageName())));
        }
    }

    /*
     * 微信图片分享
     */
    private static void sendImg(byte[] bytes) {
        // Runs on the handler's thread and reads the URL and scene stored by the public sendImg.
        // The bytes become only the thumbnail, and the full image is given by its URL.
        try {
            WXImageObject imgObj = new WXImageObject();
            imgObj.imageUrl = webpageUrl;// 图片url地址

            WXMediaMessage msgMedia = new WXMediaMessage();
            msgMedia.mediaObject = imgObj;
            msgMedia.thumbData = bytes;

            // 构造一个Req
            SendMessageToWX.Req request = new SendMessageToWX.Req();
            request.transaction = buildTransaction("img");
            request.message = msgMedia;
            request.scene = wxscene;
            // 调用api接口发送数据到微信
            boolean sent = api.sendReq(request);
            VelritoLog.i(tag,"sent =============== "+sent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 图片分享到微信好友
     *
     * @param wxstate 分享到微信会话或朋友圈 SendMessageToWX.Req.WXSceneSession
     *                SendMessageToWX.Req.WXSceneTimeline
     * @param resId   图片资源id
     * @return true：分享成功
     */
    public static boolean sendImg(Context context, int resId, int wxstate) {
        boolean sent = false;
        if (api == null) {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_register_weixin", "string",
                                    context.getPackageName())));
        } else if (api.isWXAppInstalled()) {
            Bitmap bmp = null;
            try {
                // If the resource is not a decodable bitmap, decodeResource gives null and a later
                // step throws; the catch below then leaves sent false.
                bmp = BitmapFactory.decodeResource(context.getResources(),
                        resId);
                WXImageObject imgObj = new WXImageObject(bmp);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                // The full bitmap is recycled only after both the image object and the thumbnail
                // have been made from it.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
                        THUMB_SIZE, true);
                bmp.recycle();
                // bmpToByteArray also recycles the thumbnail once it is compressed.
                msg.thumbData = bmpToByteArray(thumbBmp, true); // 设置缩略图

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("img");
                req.message = msg;
                req.scene = wxstate;
                sent = api.sendReq(req);
                VelritoLog.i(tag,"sent =============== "+sent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_not_weixin", "string",
                                    context.getPackageName())));
        }
        return sent;
    }

    /**
     * 分享网页到微信
     *
     * @param wxstate     分享到微信会话或朋友圈 SendMessageToWX.Req.WXSceneSession
     *                    SendMessageToWX.Req.WXSceneTimeline
     * @param url         网页地址
     * @param title       标题
     * @param description 描述
     * @param thumb       缩略图资源id
     */
    public static boolean sendWebpage(Context context, String url,
                                      String title, String description, int thumb, int wxstate) {
        boolean sent = false;
        if (api == null) {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_register_weixin", "string",
                                    context.getPackageName())));
        } else if (api.isWXAppInstalled()) {
            try {
                WXWebpageObject webpageObj = new WXWebpageObject();
                webpageObj.webpageUrl = url;

                WXMediaMessage msg = new WXMediaMessage(webpageObj);
                msg.title = title;
                msg.description = description;

                // Unlike the other paths, this thumbnail is the whole decoded resource, compressed
                // without scaling.
                Bitmap bmp = BitmapFactory.decodeResource(
                        context.getResources(), thumb);
                msg.thumbData = bmpToByteArray(bmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = wxstate /*
                                     * SendMessageToWX.Req.WXSceneSession
									 * SendMessageToWX.Req.WXSceneTimeline
									 */;
                sent = api.sendReq(req);
                VelritoLog.i(tag,"sent =============== "+sent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_not_weixin", "string",
                                    context.getPackageName())));
        }
        return sent;
    }

    /**
     * 分享网页到微信
     *
     * @param wxstate     分享到微信会话或朋友圈 SendMessageToWX.Req.WXSceneSession
     *                    SendMessageToWX.Req.WXSceneTimeline
     * @param url         网页地址
     * @param title       标题
     * @param description 描述
     * @param thumb       缩略图url
     */
    public static void sendWebpage(Context context, String url, String title,
                                   String description, String thumb, int wxstate) {
        if (api == null) {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_register_weixin", "string",
                                    context.getPackageName())));
        } else if (api.isWXAppInstalled()) {
            // sendWebpage(byte[]) reads these fields back when the downloaded thumbnail arrives.
            // Here the thumb argument is a URL to download, not a resource id.
            webpageUrl = url;
            WxShareUtil.title = title;
            WxShareUtil.description = description;

            wxscene = wxstate;

            getImgByte(thumb, SEND_WEBPAGE);
        } else {
            VelritoSDKUtil.showToast(
                    context,
                    context.getString(context
                            .getResources()
                            .getIdentifier("velrito_not_weixin", "string",
                                    context.getPackageName())));
        }
    }

    /*
     * 分享网页到微信
     */
    private static void sendWebpage(byte[] imgByte) {
        // Checks registration and installation again because this runs later than the public call;
        // if either check fails, the share is dropped without a toast.
        if (api == null) {
            return;
        }
        if (api.isWXAppInstalled()) {
            WXWebpageObject webpageObj = new WXWebpageObject();
            webpageObj.webpageUrl = webpageUrl;

            WXMediaMessage msg = new WXMediaMessage(webpageObj);
            msg.title = title;
            msg.description = description;

            msg.thumbData = imgByte;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = wxscene;

            boolean sent = api.sendReq(req);
            VelritoLog.i(tag,"sent......."+sent);
        }
    }

    /**
     * Built with the no-argument constructor, so it delivers messages on the Looper of the thread
     * that first loads this class, and the senders it calls run there.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            byte[] imgByte = msg.getData().getByteArray(IMG_BYTE);

            int sendType = msg.getData().getInt(SEND_TYPE);
            // Any other type value is ignored.
            switch (sendType) {
                case SEND_IMG:
                    sendImg(imgByte);
                    break;
                case SEND_WEBPAGE:
                    sendWebpage(imgByte);
                    break;
                default:
                    break;
            }
        }
    };

    // 在子线程中下载图片并生成缩略图，再交给handler发送
    private static void getImgByte(final String url, final int sendType) {
        // Each call downloads on its own new thread, and each successful download ends in exactly
        // one handler message.
        Runnable downloadTask = new Runnable() {

            @Override
            public void run() {
                // URL and IO errors, and content that is no image (such as an error page), are
                // caught here; nothing is sent then.
                try {
                    URL imgUrl = new URL(url);
                    InputStream is = imgUrl.openStream();
                    Bitmap webImg = BitmapFactory.decodeStream(is);
                    is.close();
                    // decodeStream returns null for data it cannot decode, so that case becomes an
                    // IOException and takes the same catch path as network errors.
                    if (webImg == null) {
                        throw new IOException("not an image: " + url);
                    }
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(webImg,
                            THUMB_SIZE, THUMB_SIZE, true);
                    webImg.recycle();
                    byte[] imgByte = bmpToByteArray(thumbBmp, true);
                    VelritoLog.i(tag,"imgByte:" + imgByte);
                    // Message.obtain reuses a pooled message; the bytes travel in its Bundle
                    // rather than in obj.
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putByteArray(IMG_BYTE, imgByte);
                    bundle.putInt(SEND_TYPE, sendType);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        Thread thread = new Thread(downloadTask);
        thread.start();

    }

    /**
     * Compresses to JPEG at quality 100 in memory. Every caller passes needRecycle true, so the
     * bitmap cannot be used afterwards.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp,
                                         final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are copied out before closing, and closing a ByteArrayOutputStream does not
        // affect them.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Puts the type in front of the current time in milliseconds; a null type gives only the
     * number.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

}
