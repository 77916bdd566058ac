/*
 * Retrofit 1 interface declaring the server's endpoints; Retrofit generates the implementation
 * that getRestService returns. Methods with a Callback run asynchronously and hand either the
 * parsed body or a RetrofitError to it. fetchPolls has no callback, so it runs on the calling
 * thread and returns the parsed body directly.
 */
package com.ralrirex.app.qbrick;

import com.ralrirex.app.qbrick.model.Category;
import com.ralrirex.app.qbrick.model.ClipStatus;
import com.ralrirex.app.qbrick.model.DeviceToken;
import com.ralrirex.app.qbrick.model.DeviceTokenDetail;
import com.ralrirex.app.qbrick.model.Image;
import com.ralrirex.app.qbrick.model.LoginUser;
import com.ralrirex.app.qbrick.model.Messages;
import com.ralrirex.app.qbrick.model.Polls;
import com.ralrirex.app.qbrick.model.SignupUser;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface QbrickRestApi {

    @POST("/users/sign_in")
    public void login(@Body LoginUser user, Callback<Response> callback);

    @POST("/users")
    public void signup(@Body SignupUser user, Callback<Response> callback);

    @Headers("Content-Type: application/json")
    @DELETE("/users/sign_out")
    public void logout(Callback<Response> callback);


    @Headers("Content-Type: application/json")
    @POST("/devices")
    public void registerDeviceToken(@Body DeviceToken token, Callback<Response> callback);


    @Headers("Content-Type: application/json")
    @GET("/devices.json")
    public void getDeviceTokens(Callback<List<DeviceTokenDetail>> callback);


    /**
     * The token id fills the path, so 7 requests "/devices/7.json".
     */
    @Headers("Content-Type: application/json")
    @DELETE("/devices/{tokenId}.json")
    public void deleteDeviceToken(@Path("tokenId") int tokenId, Callback<Response> callback);


    @Headers("Content-Type: application/json")
    @GET("/messages.json")
    public void getNotificationMessages(Callback<Messages> callback);


    @Headers("Content-Type: application/json")
    @GET("/categories.json")
    public void getCategoriesList(Callback<List<Category>> callback);



    /**
     * The token is sent as the access_token query parameter.
     */
    @GET("/auth/facebook.json")
    @Headers("Content-Type: application/json")
    public void loginFacebook(@Query("access_token") String accessToken, Callback<Response> callback);


    @GET("/auth/kakao.json")
    @Headers("Content-Type: application/json")
    public void loginKakao(@Query("access_token") String accessToken, Callback<Response> callback);



    /**
     * Multipart PATCH with parts named "user[avatar_type]" and "user[avatar]"; the base activity
     * sends "upload" as the type.
     */
    @Multipart
    @PATCH("/profiles/me")
    public void updateProfileImage(
            @Part("user[avatar_type]") String avatarType,
            @Part("user[avatar]") TypedFile avatar,
            Callback<Response> callback);



    @GET("/profiles/me")
    public void getProfilePage(Callback<Response> callback);



    /**
     * The response JSON is parsed into an Image, which the base activity passes to
     * callPostImageUpload.
     */
    @Multipart
    @POST("/post_images.json")
    void uploadPostImage (@Part("img") TypedFile image, Callback<Image> callback);


    /**
     * Synchronous, so it blocks whatever thread calls it until the response is parsed.
     */
    @GET("/posts.json")
    @Headers("Content-Type: application/json")
    Polls fetchPolls();

    /**
     * The poll id fills the path, and the response is parsed into a ClipStatus.
     */
    @Headers("Content-Type: application/json")
    @POST("/posts/{id}/clip.json")
    void toggleClipStatus(@Path("id") int pollId, Callback<ClipStatus> callback);
}
