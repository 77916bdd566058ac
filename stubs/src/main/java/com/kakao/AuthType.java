/*
 * Stand-in for the Kakao SDK's AuthType, which no registry serves: the ways a Kakao session can
 * sign in. Only KakaoTalk sign-in is used by the app.
 */
package com.kakao;

public enum AuthType {
    KAKAO_TALK
}
