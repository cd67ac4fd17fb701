package com.calvanor.null_.view;

import android.annotation.SuppressLint;
import android.content.Context;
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
        setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // The image is downloaded asynchronously and the view stays empty until it arrives.
        String str = holder.getAdsVO().bak_img_url;
        ImageLoadListener imageLoadListener = new ImageLoadListener(holder);
        HttpRequester.executeAsync(str, imageLoadListener);
    }

    private void setupImageView(byte[] bArr) {
        setImageBitmap(BitmapFactory.decodeByteArray(bArr, 0, bArr.length));
    }

    private final class ImageLoadListener implements HttpRequester.Listener {
        RequestHolder holder;

        public ImageLoadListener(RequestHolder holder) {
            this.holder = holder;
        }

        @Override
        public final void onGetDataSucceed(final byte[] bytes) {
            // The bitmap is set through the request handler's thread. Success is reported right
            // after posting, before decoding, and decodeByteArray yields null for bytes it cannot
            // decode.
            this.holder.getRequestHandler().post(new Runnable() {
                @Override
                public final void run() {
                    CTImageView.this.setupImageView(bytes);
                }
            });
            this.holder.sendAdMsg(CTMsgEnum.MSG_ID_RENDER_SUCCESSFUL);
        }

        @Override
        public final void onGetDataFailed(String str) {
            // A download failure is reported as a render failure.
            this.holder.sendAdMsg(CTMsgEnum.MSG_ID_RENDER_FAIL);
        }
    }
}
