/*
 * Image ad view that downloads the holder's bak_img_url through HttpRequester and shows the
 * decoded bitmap. It sends a render success only when decoding produces a bitmap, and a render
 * failure when decoding or the download fails.
 */
package com.calvanor.null_.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.HttpRequester;

@SuppressLint("AppCompatCustomView")
public class CTImageView extends ImageView {
    public CTImageView(Context context) {
        super(context);
    }

    public CTImageView(RequestHolder holder) {
        super(ContextHolder.getGlobalAppContext());
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The download starts as soon as the view is built, and its result arrives in
        // ImageLoadListener.
        HttpRequester.executeAsync(holder.getAdsVO().bak_img_url, new ImageLoadListener(holder));
    }

    /**
     * decodeByteArray returns null for bytes it cannot decode; setImageBitmap(null) then leaves no
     * image, and false is returned.
     */
    private boolean setupImageView(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        setImageBitmap(bitmap);
        return bitmap != null;
    }

    private final class ImageLoadListener implements HttpRequester.Listener {
        RequestHolder holder;

        public ImageLoadListener(RequestHolder holder) {
            this.holder = holder;
        }

        @Override
        public final void onGetDataSucceed(final byte[] bytes) {
            // The bitmap is set through the request handler's thread, and the render succeeds only
            // when decodeByteArray made a bitmap of the bytes.
            this.holder.getRequestHandler().post(new Runnable() {
                @Override
                public final void run() {
                    holder.sendAdMsg(CTImageView.this.setupImageView(bytes)
                            ? CTMsgEnum.MSG_ID_RENDER_SUCCESSFUL : CTMsgEnum.MSG_ID_RENDER_FAIL);
                }
            });
        }

        /**
         * Unlike the success path, this sends the message directly, without posting to the request
         * handler.
         */
        @Override
        public final void onGetDataFailed(String error) {
            this.holder.sendAdMsg(CTMsgEnum.MSG_ID_RENDER_FAIL);
        }
    }
}
