/*
 * Declares a Retrofit 1 interface whose annotated methods map to JSON endpoints of a help-desk
 * REST API. The endpoints cover user search and creation, listing the tickets a user requested,
 * ticket creation and update, and file upload. Retrofit generates the implementation, and the
 * Gson-annotated DTO and result classes wrap the object or list each endpoint sends or returns.
 */
package pro.bradazo.carmonitor.api.zendesk;

import pro.bradazo.carmonitor.api.zendesk.dto.TicketDTO;
import pro.bradazo.carmonitor.api.zendesk.dto.UserDTO;
import pro.bradazo.carmonitor.api.zendesk.result.TicketsResult;
import pro.bradazo.carmonitor.api.zendesk.result.UploadResult;
import pro.bradazo.carmonitor.api.zendesk.result.UsersResult;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

interface ZendeskService {

    String API_ROOT = "https://helpdesk.example/api/v2";

    @GET("/users.json")
    UsersResult getUsers(@Query("query") String email);

    @POST("/users.json")
    UserDTO createUser(@Body UserDTO userDTO);

    @GET("/users/{id}/tickets/requested.json")
    TicketsResult getTickets(@Path("id") long userId);

    @POST("/tickets.json")
    TicketDTO createTicket(@Body TicketDTO ticket);

    @PUT("/tickets/{id}.json")
    TicketDTO updateTicket(@Path("id") long ticketId, @Body TicketDTO ticket);

    @POST("/uploads.json")
    UploadResult uploadFile(@Body TypedFile file, @Query("filename") String filename);

    /**
     * Same endpoint with an added token parameter; a token of this kind is what
     * UploadResult.getToken reads from an earlier upload response.
     */
    @POST("/uploads.json")
    UploadResult uploadFile(@Body TypedFile file, @Query("filename") String filename, @Query("token") String token);

}
