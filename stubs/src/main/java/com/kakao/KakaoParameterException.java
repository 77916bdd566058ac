/*
 * Stand-in for the Kakao SDK's KakaoParameterException, which no registry serves: thrown when a
 * KakaoLink or a KakaoTalk link message is given a missing or bad part.
 */
package com.kakao;

public class KakaoParameterException extends Exception {

    public KakaoParameterException(String message) {
        super(message);
    }
}
