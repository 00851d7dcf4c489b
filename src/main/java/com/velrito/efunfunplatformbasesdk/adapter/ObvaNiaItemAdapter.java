/*
 * Shows payment methods as list rows, each with a name label and a logo, and sizes the rows from
 * the height and width passed to the constructor. getView binds a row holder into the shared
 * viewHolder field, then sizes it with setVertical or setLandScape and loads its logo through
 * downloadLogo; these helpers must run after getView has assigned that field. A logo comes from
 * the cache directory in payLogoPath if its file exists. If not, ImgDownloaderTask runs
 * downloadImg and compressImg in the background, and these scale the image and write it to the
 * cache. Its onPostExecute then sets the image and refreshes the list.
 */
package com.velrito.efunfunplatformbasesdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrito.core.BaseAction;
import com.velrito.efunfunplatformbasesdk.dto.ObvaNiaEntry;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.efunfunplatformbasesdk.util.FileHelper;
import com.velrito.exception.SDNotEnouchSpaceException;
import com.velrito.exception.SDUnavailableException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;

public class ObvaNiaItemAdapter extends VelritoBaseAdapter {
    private List<ObvaNiaEntry> list;
    public String TAG = "ObvaNiaItemAdapter";
    /**
     * Holds the row being bound right now; getView replaces it on every call and the sizing and
     * logo helpers write into whatever it holds at that moment.
     */
    private ViewHolder viewHolder = new ViewHolder();
    /**
     * Cache directory for logos, ending in a slash so a file name can be appended; downloadLogo
     * recomputes it on each call from SD card availability.
     */
    private String payLogoPath;

    public ObvaNiaItemAdapter(Context context, List<ObvaNiaEntry> list, int height, int width) {
        super(context, height, width);
        this.list = list;
        this.payLogoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/velrito/BB" + "/";
        File file = new File(this.payLogoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public int getCount() {
        // A null list yields zero rows instead of failing.
        return this.list != null ? this.list.size() : 0;
    }

    public Object getItem(int position) {
        return this.list != null ? this.list.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Layout and view IDs are resolved by name at runtime, so these resources must exist
            // in the host application's package or inflation fails.
            convertView = LayoutInflater.from(this.context).inflate(this.context.getResources().getIdentifier("velrito_payitem_layout", "layout", this.context.getPackageName()), parent, false);
            this.viewHolder = new ViewHolder();
            this.viewHolder.rootLayout = (LinearLayout) convertView.findViewById(this.context.getResources().getIdentifier("eff_newpay_itemroot", "id", this.context.getPackageName()));
            this.viewHolder.payType = (TextView) convertView.findViewById(this.context.getResources().getIdentifier("eff_newpay_name", "id", this.context.getPackageName()));
            this.viewHolder.logo = (ImageView) convertView.findViewById(this.context.getResources().getIdentifier("eff_logo_newpay", "id", this.context.getPackageName()));
            convertView.setTag(this.viewHolder);
        } else {
            this.viewHolder = (ViewHolder) convertView.getTag();
        }
        // For example, 720x1280 (width x height) is treated as vertical, while 1280x720 or a
        // square size goes to the landscape branch.
        if (this.height > this.width) {
            setVertical(position);
        } else {
            setLandScape(position);
        }
        // Runs after sizing, so a type 1 cached logo's full-size layout params replace the height
        // set by the sizing helper.
        downloadLogo(position);
        return convertView;
    }

    protected void setLandScape(int position) {
        setPayTypeText(position);
        // Type 1 rows hide the label; other rows show it again, since the view may be recycled.
        if (this.list.get(position).getType() == 1) {
            this.viewHolder.payType.setVisibility(View.GONE);
        } else {
            this.viewHolder.payType.setVisibility(View.VISIBLE);
        }
        // With width 1280 and height 720: the row is 1228x102, the label 384x102 and the logo 102
        // high.
        setViewLayoutParams(this.viewHolder.rootLayout, (this.width * 96) / 100, (this.height * 1) / 7);
        setViewLayoutParams(this.viewHolder.payType, (this.width * 30) / 100, (this.height * 1) / 7);
        setViewLayoutByHeight(this.viewHolder.logo, (this.height * 1) / 7);
    }

    /**
     * Only type 0 entries get text, picked from the code in getGold_code; other types and
     * unmatched codes leave the label text as it was.
     */
    private void setPayTypeText(int position) {
        if (this.list.get(position).getType() == 0) {
            if ("card".equals(this.list.get(position).getGold_code())) {
                this.viewHolder.payType.setText(getVelritoResString("eff_paytype_card"));
            }
            if ("mpoint".equals(this.list.get(position).getGold_code())) {
                this.viewHolder.payType.setText(getVelritoResString("eff_paytype_mpoint"));
            }
            if ("online".equals(this.list.get(position).getGold_code())) {
                this.viewHolder.payType.setText(getVelritoResString("eff_paytype_online"));
            }
            if ("creditcard".equals(this.list.get(position).getGold_code())) {
                this.viewHolder.payType.setText(getVelritoResString("eff_paytype_creditcard"));
            }
            if ("atm".equals(this.list.get(position).getGold_code())) {
                this.viewHolder.payType.setText(getVelritoResString("eff_paytype_atm"));
            }
        }
    }

    public void setVertical(int position) {
        setPayTypeText(position);
        if (this.list.get(position).getType() == 1) {
            this.viewHolder.payType.setVisibility(View.GONE);
        } else {
            this.viewHolder.payType.setVisibility(View.VISIBLE);
        }
        // With width 720 and height 1280: the row is 691x104, the label 288x104 and the logo 104
        // high.
        setViewLayoutParams(this.viewHolder.rootLayout, (this.width * 96) / 100, (this.height * 104) / 1280);
        setViewLayoutParams(this.viewHolder.payType, (this.width * 40) / 100, (this.height * 104) / 1280);
        setViewLayoutByHeight(this.viewHolder.logo, (this.height * 104) / 1280);
    }

    /**
     * No-argument variants do nothing; rows are sized by the position-taking versions called from
     * getView.
     */
    protected void setVertical() {
    }

    protected void setLandScape() {
    }

    private Bitmap downloadImg(String imgUrl, int position) {
        Bitmap bitmap = null;
        // The cache name is the part of pic_url after its last slash, so "a/b/card.png" becomes
        // payLogoPath + "card.png", the same name downloadLogo checks for.
        String logoName = this.payLogoPath + this.list.get(position).getPic_url().substring(this.list.get(position).getPic_url().lastIndexOf("/") + 1, this.list.get(position).getPic_url().length());
        try {
            // Any exception while building the URL or loading the image is logged and null is
            // returned, so the row keeps no new image.
            bitmap = compressImg(new URL(BaseAction.serverUrl(imgUrl)), logoName, position);
        } catch (Exception e) {
            VelritoLog.e(this.TAG, "download image is exception" + e.toString());
        }
        return bitmap;
    }

    private Bitmap compressImg(URL url, String logoName, int position) {
        try {
            InputStream in = url.openStream();
            Bitmap img = BitmapFactory.decodeStream(in, null, null);
            in.close();
            int oldWidth = img.getWidth();
            int oldHeight = img.getHeight();
            int newWidth = 0;
            int newHeight = 0;
            // Scale so the shorter side is a sixth of the adapter height
            if (oldWidth > oldHeight) {
                // With height 720 and a 300x200 image, the height becomes 120 and the width
                // 300*120/200 = 180.
                newHeight = (this.height * 1) / 6;
                newWidth = (oldWidth * newHeight) / oldHeight;
            } else {
                newWidth = (this.height * 1) / 6;
                newHeight = (oldHeight * newWidth) / oldWidth;
            }
            Bitmap compressedImg = Bitmap.createScaledBitmap(img, newWidth, newHeight, true);
            byte[] bytes = VelritoSDKUtil.bitmapToBytes(compressedImg);
            try {
                File icon = new File(logoName);
                // An existing cache file is never overwritten; storage errors are only logged, and
                // the scaled bitmap is still returned for display.
                if (!FileHelper.isFileExist(icon)) {
                    FileHelper.writeFile(bytes, logoName);
                }
            } catch (SDUnavailableException e) {
                VelritoLog.e(this.TAG, "compressImg image is exception " + e.toString());
            } catch (SDNotEnouchSpaceException e) {
                VelritoLog.e(this.TAG, "compressImg image is exception " + e.toString());
            }
            return compressedImg;
        } catch (IOException e) {
            // A failure opening or reading the stream returns null, which onPostExecute ignores.
            VelritoLog.e("VelritoGameListAdapter", "compressImg image is exception " + e.toString());
            return null;
        }
    }

    private void downloadLogo(int position) {
        // The path is recomputed on every bind, so a change in SD card availability switches the
        // cache location for later rows.
        if (FileHelper.isSdCardAvailable()) {
            this.payLogoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/velrito/BB" + "/";
        } else {
            this.payLogoPath = "./data/data/com.velrito.app/files/velrito/BB/";
        }
        File file = new File(this.payLogoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // A blank pic_url leaves the logo view untouched and starts no download.
        if (!"".equals(this.list.get(position).getPic_url().trim())) {
            String icon_name = this.list.get(position).getPic_url().substring(this.list.get(position).getPic_url().lastIndexOf("/") + 1, this.list.get(position).getPic_url().length());
            File filepic = new File(this.payLogoPath, icon_name);
            // Cache hit: the decoded file becomes the background and the image bitmap is cleared,
            // so a recycled view shows no earlier foreground image. A file that fails to decode is
            // neither shown nor downloaded again.
            if (FileHelper.isFileExist(filepic)) {
                Bitmap bm = BitmapFactory.decodeFile(this.payLogoPath + "/" + icon_name);
                if (bm != null) {
                    this.viewHolder.logo.setImageBitmap(null);
                    this.viewHolder.logo.setBackgroundDrawable(new BitmapDrawable(this.context.getResources(), bm));
                    if (this.list.get(position).getType() == 1) {
                        // Type 1 rows, whose label is hidden, let the logo fill the whole row.
                        this.viewHolder.logo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        return;
                    }
                    return;
                }
                return;
            }
            // Cache miss: after this task stores the file, its notifyDataSetChanged makes getView
            // run again and take the cache-hit branch.
            new ImgDownloaderTask(this.viewHolder.logo, this.list.get(position).getPic_url().trim(), position).execute(new Object[0]);
        }
    }

    private class ViewHolder {
        public ImageView logo;
        public TextView payType;
        public LinearLayout rootLayout;

        private ViewHolder() {
        }
    }

    class ImgDownloaderTask extends AsyncTask<Object, Object, Bitmap> {
        private ImageView image;
        private WeakReference<ImageView> imageViewReference;
        private String path;
        private int position;

        public ImgDownloaderTask(ImageView image, String imagePath, int position) {
            // A weak reference lets a scrolled-away row's view be collected while the download is
            // still running.
            this.imageViewReference = new WeakReference<>(image);
            this.path = imagePath;
            this.position = position;
        }

        protected Bitmap doInBackground(Object... params) {
            // Resolved on the background thread; if the view was already collected this is null
            // and onPostExecute skips the update.
            this.image = this.imageViewReference.get();
            return ObvaNiaItemAdapter.this.downloadImg(this.path, this.position);
        }

        protected void onPostExecute(Bitmap result) {
            if (!(this.image == null || result == null)) {
                this.image.setImageBitmap(result);
                // Re-binds all rows so they read the logo from the cached file.
                ObvaNiaItemAdapter.this.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }
}
