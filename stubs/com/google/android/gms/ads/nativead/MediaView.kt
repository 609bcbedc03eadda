// Stand-in for AdMob's MediaView (not served here): a FrameLayout, inflatable from a layout, that
// fills itself with a solid box with the word "Ad" once given media content.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.AdPlaceholder

class MediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    fun setMediaContent(content: MediaContent?) {
        removeAllViews()
        if (content != null) {
            addView(AdPlaceholder.view(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }
}
