// Stand-in for the EasyGifView library's EasyGifView: a plain View (the app only declares a field
// of this type); it plays nothing.
package com.medialablk.easygifview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class EasyGifView extends View {

    public EasyGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
