// Stand-in for the Umeng social SDK, used because that sign-in/share service cannot be had here.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.ShareContent;

public class CircleShareContent extends ShareContent {
}
