/*
 * Stand-in for the Kakao SDK's KakaoLink, which no registry serves: builds KakaoTalk link messages
 * and hands a built message to KakaoTalk (package "com.kakao.talk") with an ACTION_VIEW intent for
 * "kakaolink://send?" + message.
 */
package com.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {

    private static final String TALK_PACKAGE = "com.kakao.talk";
    private static final String SEND_URI_PREFIX = "kakaolink://send?";

    private KakaoLink() {
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        if (context == null) {
            throw new KakaoParameterException("context is null");
        }
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(String message, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SEND_URI_PREFIX + message));
        intent.setPackage(TALK_PACKAGE);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
