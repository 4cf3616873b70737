/*
 * Retrofit description of three form-encoded POST calls: login and token send user and password
 * and get back a status and result, while post sends a token and text.
 */
package es.pelvovio.redprofesional.webservices;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WebServicesApi {

    @FormUrlEncoded
    @POST("login")
    Call<DataFromWebLogin> webLogin(@Field("user") String user, @Field("password") String password);

    @FormUrlEncoded
    @POST("token")
    Call<DataFromWebLogin> getAuthToken(@Field("user") String user, @Field("password") String password);

    @FormUrlEncoded
    @POST("post")
    Call<DataFromPostText> postText(@Field("token") String token, @Field("text") String text);
}
