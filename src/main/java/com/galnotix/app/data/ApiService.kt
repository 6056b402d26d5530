/*
 * Declares the Retrofit suspend endpoints for home, tags, modules, drama lists and details,
 * search, feed, comments, reactions, news and the app version check. Most responses arrive wrapped
 * in Envelope, while comments returns CommentPage directly. Paging defaults to page 1, and
 * nullable query or field arguments left null are omitted from the request.
 */
package com.galnotix.app.data

import com.galnotix.app.stats.Stats
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @GET("api/v1/home")
    suspend fun home(): Envelope<Home>

    @GET("api/v1/tags")
    suspend fun tags(): Envelope<List<TagFull>>

    @GET("api/v1/modules/{slug}")
    suspend fun module(@Path("slug") slug: String, @Query("mode") mode: String? = null, @Query("page") page: Int = 1): Envelope<List<DramaCard>>

    @GET("api/v1/dramas")
    suspend fun dramas(
        @Query("tag") tag: String? = null,
        @Query("mode") mode: String? = null,
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 24,
    ): Envelope<List<DramaCard>>

    @GET("api/v1/dramas/{slug}")
    suspend fun drama(@Path("slug") slug: String): Envelope<DramaDetail>

    /**
     * preload=1 is fixed in the path string, so every call sends it along with the slug.
     */
    @GET("api/v1/dramas/{slug}?preload=1")
    suspend fun preloadDrama(@Path("slug") slug: String): Envelope<DramaDetail>

    @GET("api/v1/search")
    suspend fun search(@Query("keyword") keyword: String, @Query("page") page: Int = 1): Envelope<List<DramaCard>>

    @GET("api/v1/search/hot")
    suspend fun hot(): Envelope<List<HotKeyword>>

    /**
     * seed has no default and must always be given; feed pages default to 10 items, while dramas
     * default to 24.
     */
    @GET("api/v1/feed")
    suspend fun feed(@Query("seed") seed: Int, @Query("page") page: Int = 1, @Query("per_page") perPage: Int = 10): Envelope<List<FeedItem>>

    @GET("api/v1/dramas/{slug}/comments")
    suspend fun comments(@Path("slug") slug: String, @Query("page") page: Int = 1): CommentPage

    @FormUrlEncoded
    @POST("api/v1/dramas/{slug}/comments")
    suspend fun postComment(
        @Path("slug") slug: String,
        @Field("body") body: String,
        @Field("nickname") nickname: String?,
        @Field("ep") ep: Int?,
    ): Envelope<CommentPosted>

    /**
     * on is sent as an integer form field rather than a boolean; the reply is a Toggle envelope.
     */
    @FormUrlEncoded
    @POST("api/v1/dramas/{slug}/like")
    suspend fun like(@Path("slug") slug: String, @Field("on") on: Int): Envelope<Toggle>

    @FormUrlEncoded
    @POST("api/v1/dramas/{slug}/favorite")
    suspend fun favorite(@Path("slug") slug: String, @Field("on") on: Int): Envelope<Toggle>

    /**
     * Unlike like and favorite, this POST is not form-encoded and sends no body fields, only the
     * slug.
     */
    @POST("api/v1/dramas/{slug}/urge")
    suspend fun urge(@Path("slug") slug: String): Envelope<UrgeCount>

    @GET("api/v1/news")
    suspend fun news(@Query("page") page: Int = 1): Envelope<List<NewsItem>>

    @GET("api/v1/news/{slug}")
    suspend fun newsDetail(@Path("slug") slug: String): Envelope<NewsBody>

    /**
     * The channel default calls Stats.channelCode() each time it is omitted; if that returns null,
     * the parameter is left out.
     */
    @GET("api/v1/app/version")
    suspend fun version(@Query("platform") platform: String = "android", @Query("channel") channel: String? = Stats.channelCode()): Envelope<AppVersion>
}
